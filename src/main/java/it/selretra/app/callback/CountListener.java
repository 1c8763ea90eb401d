/*
 * Callback that receives a new due count as an int.
 */
package it.selretra.app.callback;

public interface CountListener {
    void onCountChanged(int dueCount);
}
