/*
 * Callback that receives the new name string when a name changes.
 */
package it.selretra.app.callback;

public interface NameListener {
    void onNameChanged(String newName);
}
