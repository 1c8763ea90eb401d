/*
 * Shows a modal dialog with a title, a message and an OK button over a dimmed background. The
 * constructor inflates the layout once and keeps the two text views. showMessage fills them and
 * shows the dialog, and OK dismisses it, so one instance can be reused for several messages.
 */
package it.selretra.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import it.selretra.app.R;

public final class BadgeDialog extends Dialog implements View.OnClickListener {
    private SelretraTextView titleView;
    private SelretraTextView messageView;

    public BadgeDialog(Context context) {
        super(context, R.style.BadgeDialog);
        // The window background is black at alpha 0x84, which is 132 of 255 or about 52% opacity,
        // so the screen behind stays partly visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0x84, 0, 0, 0)));
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_badge, null);
        titleView = (SelretraTextView) dialogView.findViewById(R.id.tv_title);
        messageView = (SelretraTextView) dialogView.findViewById(R.id.tv_message);
        // Only the OK view gets this listener, so onClick dismisses the dialog only for that id.
        dialogView.findViewById(R.id.tv_ok).setOnClickListener(this);
        setContentView(dialogView);
    }
    
    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_ok:
                dismiss();
                break;
            
            default:
                break;
        }
    }

    public final void showMessage(String title, String message) {
        titleView.setText(title);
        messageView.setText(message);
        show();
    }
}
