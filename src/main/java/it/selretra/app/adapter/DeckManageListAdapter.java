/*
 * Shows the decks in the public decks list as rows, each with a colour circle, the deck name and a
 * delete icon. getView fills each row from the Deck at its position. It gives all three children
 * the same click listener and stores the Deck in each child's tag, so the listener can find the
 * deck that was touched. Child lookups go through findCachedView, which keeps a per-row
 * SparseArray in the row view's own tag, so that tag must not be used for anything else.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public final class DeckManageListAdapter extends BaseAdapter {
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Changes show only after the adapter is told to redraw. getCount treats null the same as an
     * empty list.
     */
    public ArrayList<Deck> decks = new ArrayList<Deck>();

    public DeckManageListAdapter(Context context, View.OnClickListener clickListener) {
        super();
        this.context = context;
        this.clickListener = clickListener;
    }

    public final int getCount() {
        int deckCount = 0;
        if (decks != null && !decks.isEmpty()) {
            deckCount = decks.size();
        }
        return deckCount;
    }

    /**
     * An index outside the list does not throw here. The stack trace is printed and a new, empty
     * Deck is returned instead, unlike getView, which calls decks.get directly.
     */
    public final Object getItem(int position) {
        Deck item = new Deck();
        try {
            item = decks.get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return item;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.item_deck_manage, null);

        }
        Deck deck = decks.get(position);
        ImageView deckColorIV = findCachedView(view, R.id.iv_color);
        ImageView deleteTV = findCachedView(view, R.id.iv_delete);
        SelretraTextView nameTV = findCachedView(view, R.id.tv_deck_name);
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setBounds(0, 0, ScreenUtils.dpToPx(context, 46), ScreenUtils.dpToPx(context, 46));
        circleDrawable.setShape(GradientDrawable.OVAL);
        // deck.color must name a DeckColor constant. valueOf throws on any other value or on
        // null.
        circleDrawable.setColor(context.getResources().getColor(DeckColor.getColorRes(DeckColor.valueOf(deck.color))));
        deckColorIV.setImageDrawable(circleDrawable);
        nameTV.setText(deck.deckName);

        // The three children share one listener, and the Deck in each child's tag ties a click
        // back to this row. The tag is set again on every bind, so a recycled row reports the deck
        // it now shows.
        deckColorIV.setOnClickListener(clickListener);
        deckColorIV.setTag(deck);

        deleteTV.setOnClickListener(clickListener);
        deleteTV.setTag(deck);

        nameTV.setOnClickListener(clickListener);
        nameTV.setTag(deck);

        Logger.logDebug("DeckManageListAdapter", "view is ready");
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findCachedView(View parentView, int childResId) {
        SparseArray<View> childList = (SparseArray<View>)parentView.getTag();
        if (childList == null) {
            childList = new SparseArray<View>();
            parentView.setTag(childList);
        }
        View childView = childList.get(childResId);
        if (childView == null) {
            childView = parentView.findViewById(childResId);
            childList.put(childResId, childView);
        }
        return (T)childView;
    }
}
