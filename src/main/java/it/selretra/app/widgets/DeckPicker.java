/*
 * Hosts a deck-choosing dialog in a RelativeLayout and receives DeckCallback events for it. Both
 * constructors only keep the context; the dialog, list, anchor, listener and pending flag start
 * empty. dismissDialog closes the dialog only while it is showing and keeps the reference.
 * onDeckCreated also clears the reference, so a later dialog has to be assigned again.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import it.selretra.app.bean.Deck;
import it.selretra.app.callback.DeckCallback;
import it.selretra.app.util.Logger;

import java.util.ArrayList;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "DefaultLocale" })
public class DeckPicker extends RelativeLayout implements DeckCallback {
    protected Context context = null;
    protected Dialog dialog = null;
    protected ArrayList<String> deckNames = new ArrayList<String>();

    protected ExpandableListView deckList = null;
    protected View anchorView = null;
    private DeckSelectionListener listener = null;
    private DialogInterface.OnDismissListener dismissListener = null;

    private boolean pending = false;

    public DeckPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DeckPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public interface DeckSelectionListener {

    }

    @Override
    public final void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public final void onDeckCreated(Deck deck) {
        Logger.logDebug("DeckPicker", ">>> on create deck finished ...");

        // Unlike dismissDialog, this also nulls the dialog field after closing it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        // Both a non-null deck with a non-empty deckId and a set listener are needed before the id
        // is read.
        if (deck != null && !TextUtils.isEmpty(deck.deckId)) {
            if (listener != null) {
                @SuppressWarnings("unused")
				String deckId = deck.deckId;
            }
        }
    }
}
