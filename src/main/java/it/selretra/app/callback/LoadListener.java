package it.selretra.app.callback;

/**
 * Two calls that mark the start and the end of a load.
 */
public interface LoadListener {
    void onStart();
    void onFinish();
}
