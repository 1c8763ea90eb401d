/*
 * Shows deck colour swatches, one per entry of the array DeckColorPalette.getDeckColors() returns,
 * in that order. getView draws each swatch as an oval GradientDrawable tinted with that colour's
 * resource, and puts a check icon over the entry at selectedIndex. Rows are reused through a
 * ColorViewHolder kept in the row view's tag. Their height comes from itemHeight, so setItemHeight
 * has to run before the first rows are built.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.db.DeckColorPalette;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.util.Logger;

@SuppressLint("InflateParams")
public final class DeckColorAdapter extends BaseAdapter {
    private Context context;
    private DeckColorPalette deckRepository = null;
    /**
     * Read once in the constructor. getItem and getView index straight into this array, so a
     * position outside 0..length-1 throws.
     */
    private DeckColor[] colors = null;
    /**
     * Read on every getView call, so a new value shows only once rows are bound again. It starts
     * at 0, which checks the first colour by default.
     */
    public int selectedIndex = 0;
    /**
     * Applied only when a row is inflated, so recycled rows keep the height they were created
     * with. It stays 0 until setItemHeight runs.
     */
    private int itemHeight = 0;
    public DeckColorAdapter(Context context) {
        super();
        this.context = context;
        deckRepository = DeckColorPalette.getInstance();
        colors = DeckColorPalette.getDeckColors();
        Logger.logDebug("DeckColorAdapter", "mContext::" + this.context);
    }
    public final int getCount() {
        return colors.length;
    }

    public final Object getItem(int position) {
        return colors[position];
    }

    public final long getItemId(int position) {
        return position;
    }

    public final void setItemHeight(int height) {
        this.itemHeight = height;
    }
    
    public final View getView(int position, View cvv, ViewGroup parent) {
        View mView = cvv;
        ColorViewHolder mHolder = null;
        if (cvv == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            mView = mInflater.inflate(R.layout.item_deck_color, null);
            mView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    this.itemHeight));
            mHolder = new ColorViewHolder();
            mHolder.colorCircle = (ImageView)mView.findViewById(R.id.iv_deck_color_circle) ;
            mView.setTag(mHolder);
        } else {
            mHolder = (ColorViewHolder)mView.getTag();
        }
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setBounds(0, 0, 46, 46);
        circleDrawable.setShape(GradientDrawable.OVAL);
        // The image layer holds either the check icon or a transparent resource, and the colour
        // sits in the background drawable, so the icon draws over the circle.
        if (this.selectedIndex == position) {
            mHolder.colorCircle.setImageResource(R.drawable.ic_edit_ok);
        } else {
            mHolder.colorCircle.setImageResource(R.color.transparent);
        }
        DeckColor color = colors[position];
        circleDrawable.setColor(context.getResources().getColor(
                DeckColor.getColorRes(color)));
        mHolder.colorCircle.setBackgroundDrawable(circleDrawable);
        return mView;
    }

    final class ColorViewHolder {
        public ImageView colorCircle;
    }
}
