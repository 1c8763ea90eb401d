/*
 * Callback with one method and no arguments, invoked to request a refresh.
 */
package it.selretra.app.callback;

public interface RefreshListener {
    void onRefresh();
}
