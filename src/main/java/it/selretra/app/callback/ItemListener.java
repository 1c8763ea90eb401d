/*
 * Callback reporting an item change by uri, message and two integer codes.
 */
package it.selretra.app.callback;

public interface ItemListener {
    void onItemChanged(String uri, String message, int typeChange, int countChange);
}
