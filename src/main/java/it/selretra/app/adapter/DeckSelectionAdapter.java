/*
 * Backs a multi-select list of decks. One of three constructors loads decks from
 * DatabaseController: with none checked, with one deck left out, or with the decks a note already
 * belongs to checked. Each DeckItem carries a 0/1 selected flag. Every change re-sorts the list so
 * checked items come first, and selectedIndex is kept as the checked count minus one. This lets
 * getView, click handling and getSelectedDeckIds treat positions 0..selectedIndex as the checked
 * block. Clicking a row toggles its flag, re-sorts and refreshes, and addDeck inserts a new deck
 * already checked.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeckSelectionAdapter extends BaseAdapter
{
    private Context             context        = null;
    /**
     * Index of the last checked item, or -1 when none is checked. It is only meaningful while the
     * list is sorted, because only then are the checked items the ones at 0..selectedIndex.
     */
    private int                 selectedIndex  = -1;
    private List<DeckItem>      decks          = new ArrayList<DeckItem>();
    
    public List<String> getSelectedDeckIds()
    {
        // Returns null, not an empty list, when nothing is checked. Otherwise it collects the deck
        // ids of the first selectedIndex + 1 items, skipping null items and empty ids. For
        // example, with [C(checked), A, B], selectedIndex is 0 and the result is [C's id].
        List<String> ids = new ArrayList<String>();
        if (selectedIndex < 0)
        {
            ids = null;
        }
        else
        {
            DeckItem item;
            for (int i = 0; i <= selectedIndex; i++)
            {
                item = decks.get(i);
                if (null != item && null != item.deck 
                        && !TextUtils.isEmpty(item.deck.deckId))
                {
                    ids.add(item.deck.deckId);
                }
            }
        }
        
        return ids;
    }

    public DeckSelectionAdapter(Context context)
    {
        this.context = context;
        /*
         * 获取全部deck
         */
        loadDecks();
    }
    
    public DeckSelectionAdapter(Context context, Deck excluded)
    {
        this.context = context;
        /*
         * 排除掉指定的deck
         */
        loadDecksExcluding(excluded);
    }
    
    public DeckSelectionAdapter(Context context, String noteId)
    {
        this.context = context;
        /*
         * 勾选出来照片已经加入的分组排在前面
         */
        loadSelectedDecks(noteId);
    }
    
    /**
     * 创建一个新的deck要将之放到已勾选之中
     * @param deck 所创建的deck
     */
    public final void addDeck(Deck deck)
    {
        // The new deck is added checked and counted in selectedIndex before sorting, so the sort
        // moves it into the checked block and the index still matches.
        decks.add(new DeckItem(deck, 1));
        ++selectedIndex;
        Collections.sort(decks);
        notifyDataSetChanged();
    }
    
    /**
     * 载入系统中已备存deck，按照名称排序
     */
    private void loadDecks()
    {
        // Decks that are null or have an empty id or name are dropped, so every item has a name
        // for compareTo and for the row text.
        List<Deck> tmps = DatabaseController.getDecks(context);
        if (null != tmps && tmps.size() > 0)
        {
            for (Deck deck : tmps)
            {
                if (null != deck
                        && !TextUtils.isEmpty(deck.deckId)
                        && !TextUtils.isEmpty(deck.deckName))
                {
                    decks.add(new DeckItem(deck, 0));
                }
            }
        }
        Collections.sort(decks);
    }
    
    /**
     * 载入系统中已备存deck并勾选照片已加入的分组(前），按照名称排序
     */
    private void loadSelectedDecks(String noteId)
    {
        // Each deck whose id appears in ids starts checked, and selectedIndex goes up once for
        // each such deck. A null or empty ids list leaves every deck unchecked.
        List<String> ids = it.selretra.app.data.DatabaseController.getDeckIds(
                context, noteId);
        List<Deck> tmps = DatabaseController.getDecks(context);
        if (null != tmps && !tmps.isEmpty())
        {
            for (Deck deck : tmps)
            {
                if (null != deck
                        && !TextUtils.isEmpty(deck.deckId)
                        && !TextUtils.isEmpty(deck.deckName))
                {
                    // 照片已经加入
                    if (null != ids && !ids.isEmpty() && ids.contains(deck.deckId))
                    {
                        decks.add(new DeckItem(deck, 1));
                        ++selectedIndex;
                    }
                    else
                    {
                        decks.add(new DeckItem(deck, 0));
                    }
                }
            }
        }
        
        // Sorting after loading groups the checked decks first, so the count kept in selectedIndex
        // matches their positions.
        Collections.sort(decks);
    }
    
    /**
     * 排除出指定的deck，按照名称排序
     * @param excluded 要排除的deck
     */
    private void loadDecksExcluding(Deck excluded)
    {
        List<Deck> tmps = DatabaseController.getDecks(context);
        if (null != tmps && tmps.size() > 0)
        {
            for (Deck deck : tmps)
            {
                // excluded must be non-null whenever any deck passes the earlier checks, because
                // its deckId is read for each such deck. The match is by id, not by object.
                if (null != deck
                        && !TextUtils.isEmpty(deck.deckId)
                        && !TextUtils.isEmpty(deck.deckName)
                        && !deck.deckId.equals(excluded.deckId))
                {
                    decks.add(new DeckItem(deck, 0));
                }
            }
        }
        Collections.sort(decks);
    }

    @Override
    public int getCount()
    {
        return decks.size();
    }

    @Override
    public Object getItem(int position)
    {
        return decks.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (null == convertView)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_multiple_deck, null);
            holder = new ViewHolder();
            holder.nameView = (SelretraTextView) convertView.findViewById(
                    R.id.tv_deck_name);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final DeckItem item = decks.get(position);
        
        // A new 18dp circle is built on each bind with its bounds set explicitly, because
        // setCompoundDrawables draws with the drawable's own bounds.
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setBounds(0, 
                0, 
                ScreenUtils.dpToPx(context, 18), 
                ScreenUtils.dpToPx(context, 18));
        shapeDrawable.setShape(GradientDrawable.OVAL);
        
        if (position <= selectedIndex)
        {
            // deck.color must hold the name of a DeckColor constant, because Enum.valueOf
            // throws for anything else.
            DeckColor deckColor = DeckColor.valueOf(
                    item.deck.color);
            // The same resolved colour fills the circle and colours the deck name.
            shapeDrawable.setColor(context
                    .getResources()
                    .getColor((DeckColor.getColorRes(deckColor))));
            holder.nameView.setTextColor(context
                    .getResources()
                    .getColor((DeckColor.getColorRes(deckColor))));
            // 选中的最后一个deck item
            if (position == selectedIndex 
                    && selectedIndex != getCount() - 1)
            {
                // Only the last checked row gets bg_multiple_selected_deck, and only when
                // unchecked rows follow it. With three rows and selectedIndex 2, every row stays
                // white.
                convertView.setBackgroundResource(
                        R.drawable.bg_multiple_selected_deck);
            }
            else
            {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
        else
        {
            // Unchecked rows show a hollow circle: a 2px black stroke, a transparent fill and a
            // black name.
            shapeDrawable.setStroke(2, 0xFF000000);
            shapeDrawable.setColor(Color.TRANSPARENT);
            holder.nameView.setTextColor(0xFF000000);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        
        holder.nameView.setCompoundDrawables(shapeDrawable, null, null, null);
        holder.nameView.setText(item.deck.deckName);
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is rebuilt on every bind and reads the list at the bound position.
                // The range check skips a position no longer in the list.
                if (position >= 0 && position < getCount())
                {
                    DeckItem selected = decks.get(position);
                    Logger.logDebug("SD", 
                            "selected deck is " + selected.toString() 
                                    + " @" + position);
                    // An unchecked row after the checked block becomes checked, and a checked row
                    // inside the block becomes unchecked; any other case changes nothing. Example:
                    // with [A, B, C] and nothing checked, clicking C at position 2 sets
                    // selectedIndex to 0, and the sort gives [C, A, B].
                    if (position > selectedIndex && selected.selected == 0)
                    {
                        ++selectedIndex;
                        selected.selected = 1;
                    }
                    else if (position <= selectedIndex && selected.selected == 1)
                    {
                        --selectedIndex;
                        selected.selected = 0;
                    }
                    // Sorting after each toggle brings back the checked-first order that
                    // selectedIndex depends on. Collections.sort is stable, so items that compare
                    // equal keep their relative order.
                    Collections.sort(decks);
                    notifyDataSetChanged();
                }
            }
        });
        
        return convertView;
    }
    
    final class DeckItem implements Comparable<DeckItem>
    {
        public int    selected  = 0;
        public Deck   deck      = null;
        
        public DeckItem(Deck deck, int selected)
        {
            this.deck       = deck;
            this.selected   = selected;
        }

        /**
         * Orders checked items (selected 1) before unchecked ones, then by deckName using
         * case-sensitive String.compareTo. If either side has a null deck or an empty name, the
         * pair compares equal.
         */
        @Override
        public int compareTo(DeckItem another)
        {
            int cmp = 0;

            if (null == another
                    || null == another.deck
                    || TextUtils.isEmpty(another.deck.deckName)
                    || null == deck
                    || TextUtils.isEmpty(deck.deckName))
            {
                cmp = 0;
            }
            else if (selected > another.selected)
            {
                cmp = -1;
            }
            else if (selected < another.selected)
            {
                cmp = 1;
            }
            else
            {
                cmp = deck.deckName.compareTo(another.deck.deckName);
            }

            return cmp;
        }
    }
    
    /**
     * Keeps the name view in the row's tag so recycled rows skip findViewById.
     */
    final class ViewHolder
    {
        public SelretraTextView nameView = null;
    }
}
