/*
 * Feeds an expandable list with a single group, titled from the decks string, whose children are
 * the decks read from DatabaseController. childrenByGroup maps each group title to its child list,
 * and getChildrenCount, getChild and getChildView all read through that map by position. reload
 * fetches the decks again and puts a synthetic all-decks entry at position 0. getChildView
 * recognises that entry by its name and gives it a fixed icon, while other decks get a coloured
 * dot and a hidden marker. setSelectedDeck stores the deck id whose row is drawn highlighted.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint("InflateParams")
public final class PhotosAndNotesAdapter extends BaseExpandableListAdapter {
    private static String logTag = "PhotosAndNotesAdapter";
    private List<String> groupTitles = new ArrayList<String>();
    /**
     * Keyed by group title; the only key is groupTitles.get(0).
     */
    private Map<String, ArrayList> childrenByGroup = new HashMap<String, ArrayList>();
    /**
     * Scratch reference overwritten by getChildrenCount and getChild; it carries no state between
     * calls.
     */
    private List currentChildren = null;
    private volatile ArrayList<Deck> decks = null;
    private String selectedDeck = null;
    private Resources resources;
    private Context context;

    public PhotosAndNotesAdapter(Context context) {
        this.context = context;
        resources = this.context.getResources();
        // The constructor loads decks without the synthetic all-decks entry; only reload adds it.
        decks = DatabaseController.getDecks(this.context);
        groupTitles.add(resources.getString(R.string.decks));

        if (decks != null) {
            childrenByGroup.put(groupTitles.get(0), decks);
        }
    }

    public final void reload() {
        if (decks != null) {
            // decks is the same list object stored in childrenByGroup, so clearing it also empties
            // the mapped list. If the fresh query below returns null or no decks, the map keeps
            // that emptied list and the group shows no children.
            decks.clear();
        }

        decks = DatabaseController.getDecks(context);
        if (decks != null && decks.size() > 0) {
            String allDecks = resources.getString(R.string.all_decks);
            Deck allDecksDeck = new Deck();
            // Passing this id to setSelectedDeck highlights the all-decks row.
            allDecksDeck.deckId = "--TEMP--";
            allDecksDeck.deckName = allDecks;
            // Inserting at 0 shifts every real deck down one child position.
            decks.add(0, allDecksDeck);
            childrenByGroup.put(groupTitles.get(0), decks);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        currentChildren = childrenByGroup.get(groupTitles.get(groupPosition));
        return currentChildren != null ? currentChildren.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        currentChildren = childrenByGroup.get(groupTitles.get(groupPosition));
        return currentChildren != null ? currentChildren.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves: group 0 has id 0, and the third child has id 2.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpand, View convertView, ViewGroup viewGroup) {
        GroupViewHolder holder = null;
        // A fresh row is inflated and its holder cached in the view tag. A recycled row reuses
        // that holder, and a recycled row without one gets a new holder built from its own child
        // views.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_photo_nodes, null);
            holder = new GroupViewHolder();
            holder.title = (SelretraTextView) convertView.findViewById(R.id.tv_display_name);
            holder.arrow = (ImageView) convertView.findViewById(R.id.iv_operation);
            convertView.setTag(holder);
        } else {
            if (convertView != null) {
                holder = (GroupViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new GroupViewHolder();
                    holder.title = (SelretraTextView) convertView.findViewById(R.id.tv_display_name);
                    holder.arrow = (ImageView) convertView.findViewById(R.id.iv_operation);
                    convertView.setTag(holder);
                }
            }
        }

        holder.title.setText(groupTitles.get(groupPosition));
        // The arrow is set from the expanded state each time the row is bound.
        if (isExpand) {
            holder.arrow.setImageResource(R.drawable.ic_dl_arrow_up);
        } else {
            holder.arrow.setImageResource(R.drawable.ic_dl_arrow_down);
        }

        return convertView;
    }

    @SuppressLint("NewApi")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        DeckViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_photo_nodes_child, null);
            holder = new DeckViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.name = (SelretraTextView) convertView.findViewById(R.id.tv_display_name);
            holder.count = (SelretraTextView) convertView.findViewById(R.id.tv_count);
            holder.hideIcon = (ImageView) convertView.findViewById(R.id.iv_deck_hide);
            convertView.setTag(holder);
        } else {
            // Recycled child rows are expected to carry the DeckViewHolder set in the inflate
            // branch above.
            holder = (DeckViewHolder) convertView.getTag();
        }

        // A new 18 dp oval is built on every bind, so rows never share one drawable's colour.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setBounds(0, 0, ScreenUtils.dpToPx(context, 18), ScreenUtils.dpToPx(context, 18));
        drawable.setShape(GradientDrawable.OVAL);
        List<Deck> list = childrenByGroup.get(groupTitles.get(groupPosition));

        // With a null or empty list, the recycled row is returned unchanged and keeps whatever it
        // last showed.
        if (list != null && list.size() > 0) {
            Deck deck = list.get(childPosition);
            String color = deck.color;
            holder.name.setText(deck.deckName);
            // The all-decks entry is found by comparing its name with the all_decks string, so a
            // real deck with exactly that name is drawn the same way.
            if (deck.deckName.equals(resources.getString(R.string.all_decks))) {
                holder.icon.setImageResource(R.drawable.ic_dl_all_notes);
                holder.hideIcon.setVisibility(View.INVISIBLE);
            } else {
                // color must hold the name of a DeckColor constant, or valueOf throws
                // IllegalArgumentException.
                if (!TextUtils.isEmpty(color)) {
                    int resId = DeckColor.getColorRes(DeckColor.valueOf(color));
                    drawable.setColor(context.getResources().getColor(resId));
                    holder.icon.setImageDrawable(drawable);
                } else {
                    // Decks without a colour get a random RGB dot, with each channel from 0 to
                    // 254; a new colour is picked on every bind.
                    Random random = new Random();
                    drawable.setColor(Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255)));
                    holder.icon.setImageDrawable(drawable);
                }

                // Only a hideStatus of 1 shows the hidden marker; any other value hides it.
                if (deck.hideStatus == 1) {
                    holder.hideIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.hideIcon.setVisibility(View.INVISIBLE);
                }
            }

            // The row is highlighted when its deckId equals the stored selection; a null or empty
            // selection highlights nothing.
            if (!TextUtils.isEmpty(selectedDeck) && selectedDeck.equals(deck.deckId)) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.tools_bar_background));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

        }

        return convertView;
    }

    /**
     * Does not notify the list, so rows already drawn keep their old background until they are
     * bound again.
     */
    public void setSelectedDeck(String id) {
        this.selectedDeck = id;
    }

    public String getSelectedDeck() {
        return this.selectedDeck;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    final class GroupViewHolder {
        public SelretraTextView title;
        public ImageView arrow;
    }

    final class DeckViewHolder {
        public SelretraTextView name;
        public ImageView icon;
        public SelretraTextView count;
        public ImageView hideIcon;
    }

}
