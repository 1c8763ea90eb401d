/*
 * Replaces the spinner's built-in drop-down with a PopupWindow anchored under it. The popup holds
 * a ListView of the spinner adapter's drop-down rows plus a footer text view. Tapping a row calls
 * setSelection, which updates the spinner and closes the popup. The popup field is set on each
 * click and read by setSelection to dismiss it.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import it.selretra.app.R;

@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class SelretraSpinner extends Spinner implements AdapterView.OnItemClickListener {
    private View.OnClickListener footerClickListener = null;
    // Holds the most recent popup so setSelection can close it.
    private PopupWindow popupWindow = null;
    private Context context = null;

    public SelretraSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean performClick() {
        // A new wrapper is built on every click, so the list always reflects the spinner's current
        // adapter.
        SpinnerAdapterWrapper spinnerAdapterWrapper = new SpinnerAdapterWrapper(getAdapter());

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View popupView = layoutInflater.inflate(R.layout.layout_selretra_spinner, null);

        TextView textView = (TextView) layoutInflater.inflate(
                R.layout.layout_spinner_footer, null);
        textView.setOnClickListener(footerClickListener);
        ListView listView = (ListView) popupView.findViewById(R.id.list);
        // The footer is added before setAdapter, as ListView requires on older platform versions.
        listView.addFooterView(textView);
        listView.setAdapter(spinnerAdapterWrapper);
        listView.setSelection(getSelectedItemPosition());
        listView.setOnItemClickListener(this);

        popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets the PopupWindow handle the back key and dismiss itself on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(false);
        // Focusable lets the list take key input and lets back close the popup.
        popupWindow.setFocusable(true);
        popupWindow.setContentView(popupView);
        popupWindow.showAsDropDown(this, 0, 0);

        listView.setSelection(0);
        ((InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

        // Returning true without calling super means the spinner's own drop-down or dialog is
        // never opened.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // invoked when click one item of popupwindow
        setSelection(position);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Any call to setSelection closes an open popup, including calls made from code rather
        // than a tap.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * Wraps a SpinnerAdapter so it can back the popup's ListView.
     */
    private static final class SpinnerAdapterWrapper implements
            ListAdapter, SpinnerAdapter {
        private SpinnerAdapter adapter;

        public SpinnerAdapterWrapper(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final int getCount() {
            return adapter == null ? 0 : adapter.getCount();
        }

        @Override
        public final Object getItem(int position) {
            return adapter == null ? null : adapter.getItem(position);
        }

        @Override
        public final long getItemId(int position) {
            return adapter == null ? -1 : adapter.getItemId(position);
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            // Both the list rows and the drop-down rows come from the wrapped adapter's drop-down
            // views, so the popup looks like a normal spinner drop-down.
            return getDropDownView(position, convertView, parent);
        }

        @Override
        public final View getDropDownView(int position, View convertView,
                                          ViewGroup parent) {
            return adapter == null ? null : adapter.getDropDownView(position,
                    convertView, parent);
        }

        @Override
        public final boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public final void registerDataSetObserver(DataSetObserver observer) {
            if (adapter != null)
                adapter.registerDataSetObserver(observer);
        }

        @Override
        public final void unregisterDataSetObserver(DataSetObserver observer) {
            if (adapter != null)
                adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // Every row is enabled whatever the wrapped adapter reports, so any item can be
            // tapped.
            return true;
        }

        @Override
        public final boolean isEnabled(int position) {
            return true;
        }

        @Override
        public final int getItemViewType(int position) {
            // A single view type lets the ListView reuse any recycled row for any position.
            return 0;
        }

        @Override
        public final int getViewTypeCount() {
            return 1;
        }

        @Override
        public final boolean isEmpty() {
            return getCount() == 0;
        }
    }
}
