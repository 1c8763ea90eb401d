/*
 * Shows standard long or short toasts from a string resource or from text. Each method creates and
 * shows a new Toast through makeText, and this object only holds the context.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.widget.Toast;

public final class CustomToast extends Toast {

    private Context context;

    public CustomToast(Context context) {
        super(context);
        this.context = context;
    }

    public final void showLong(final int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    public final void showShortText(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public final void showShort(final int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }
}
