/*
 * Stand-in for Etsy's StaggeredGridView (com.etsy.android.grid), which no registry serves.
 * Written for this project from its callers: a vertically scrolling grid of two columns with header
 * views on top. It is a ListView whose rows each hold COLUMN_COUNT cells of the given adapter side by
 * side, so scrolling, headers, getChildAt and the AbsListView scroll listener work as in a list.
 * Cells keep their own heights; a row is as tall as its tallest cell.
 */
package com.etsy.android.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StaggeredGridView extends ListView {

    private static final int COLUMN_COUNT = 2;

    public StaggeredGridView(Context context) {
        super(context);
        init();
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDivider(null);
        setDividerHeight(0);
    }

    /**
     * Shows the cells of adapter COLUMN_COUNT to a row.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    /** Groups the cells of the wrapped adapter into rows. */
    private final class RowAdapter extends BaseAdapter {
        private final ListAdapter cells;

        RowAdapter(ListAdapter cells) {
            this.cells = cells;
            cells.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return (cells.getCount() + COLUMN_COUNT - 1) / COLUMN_COUNT;
        }

        @Override
        public Object getItem(int row) {
            return cells.getItem(row * COLUMN_COUNT);
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            LinearLayout rowView = convertView instanceof LinearLayout ? (LinearLayout) convertView
                    : new LinearLayout(parent.getContext());
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < COLUMN_COUNT; column++) {
                int position = row * COLUMN_COUNT + column;
                View old = column < rowView.getChildCount() ? rowView.getChildAt(column) : null;
                View cell;
                if (position < cells.getCount()) {
                    cell = cells.getView(position, old instanceof Filler ? null : old, rowView);
                } else {
                    cell = old instanceof Filler ? old : new Filler(parent.getContext());
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (cell != old) {
                    if (old != null) {
                        rowView.removeViewAt(column);
                    }
                    if (cell.getParent() instanceof ViewGroup) {
                        ((ViewGroup) cell.getParent()).removeView(cell);
                    }
                    rowView.addView(cell, column, params);
                } else {
                    cell.setLayoutParams(params);
                }
            }
            return rowView;
        }
    }

    /** Empty cell filling the end of the last row. */
    private static final class Filler extends View {
        Filler(Context context) {
            super(context);
        }
    }
}
