package it.selretra.app.callback;

/**
 * Two calls: the loaded data set has changed, and a (re)load has finished.
 */
public interface LoadListener {
    void onDataSetChanged();
    void onFinish();
}
