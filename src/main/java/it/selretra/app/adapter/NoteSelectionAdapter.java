/*
 * Backs a photo grid of notes with square cells, which can be selected one at a time or in ranges.
 * getView loads each note's image through Universal Image Loader, shows a deck bar in the
 * three-column layout and shows an indicator on selected positions. toggleSelection, selectRange,
 * clearSelection and enterSelectionMode change the static selection state and report to the
 * SelectionListener when one is set. getSelectedNotes maps the stored positions back to notes, and
 * setNotes remaps them when the list is replaced.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Note;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Note selection Grid Adapter
 * 
 */
public final class NoteSelectionAdapter extends BaseAdapter {
    /**
     * Grid of notes with multi-selection. Selection state is static: it is shared by all instances
     * and survives adapter recreation until clearSelection. It stores positions, not notes; a
     * reloaded list comes in through setNotes, which moves them to the same notes.
     */
    public ArrayList<Note> notes = new ArrayList<Note>();
    private ContentResolver resolver;
    private Activity activity;
    /**
     * Static, so each new adapter overwrites it with its own cell size.
     */
    private static int itemSize;
    private RelativeLayout.LayoutParams itemParams;
    private AbsListView.LayoutParams gridParams;
    private SelectionListener listener;
    /**
     * Holds positions in the order they were selected, which is also the order getSelectedNotes
     * returns them in.
     */
    private static ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Anchor for selectRange; -1 when nothing is selected. After toggleSelection it is the last
     * entry still in the list.
     */
    private static int lastSelected = -1;
    /**
     * Can be true with no positions selected, after enterSelectionMode.
     */
    private static boolean hasSelection = false;
    /**
     * Only the value 3 turns on the deck bar in getView.
     */
    private int columns = 3;
    int sampleSize = 1;
    /** Default Universal image loader options */
    private DisplayImageOptions displayOptions;

    /**
     * The cell side is the screen width minus the gaps between columns, split evenly: 3 columns on
     * a 1080 px screen with 4 px spacing give (1080 - 8) / 3 = 357. The same size backs the grid
     * cell and the image and indicator params, so all three stay square and aligned. noteData is
     * kept by reference.
     */
    public NoteSelectionAdapter(Activity activity, ArrayList<Note> noteData, SelectionListener listener, int columnCount) {
        super();
        this.activity = activity;
        this.notes = noteData;
        int spacing = activity == null || activity.isFinishing() ? 1 : activity.getResources().getDimensionPixelSize(R.dimen.gallery_view_item_spacing);
        itemSize = (ScreenUtils.getScreenWidth(activity) - (spacing * (columnCount - 1))) / columnCount;
        this.listener = listener;
        gridParams = new AbsListView.LayoutParams(itemSize, itemSize);
        itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        // Prepare default display options used by Image Loader
        displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.columns = columnCount;
        resolver = this.activity.getContentResolver();
        if (columnCount > 5) {
            sampleSize = 3;
        } else {
            sampleSize = 1;
            Logger.logDebug("FG", "columnWidth >>> " + itemSize);
        }
    }

    @Override
    public int getCount() {
        return notes == null ? 0 : notes.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list yields null; otherwise an out-of-range position throws from ArrayList.get.
        final Note note;
        if (notes == null) {
            note = null;
        } else {
            note = notes.get(position);
        }
        return note;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final View view;
        if (v == null) {
            // Inflated without a parent, so the grid params are set by hand to size the cell.
            view = LayoutInflater.from(activity).inflate(R.layout.item_gallery_layout, null);
            view.setLayoutParams(gridParams);
        } else {
            view = v;
        }
        Note note = notes.get(position);
        ImageView image = findChildView(view, R.id.iv_picture);
        RelativeLayout deckInfo = findChildView(view, R.id.rl_deck_info);
        // These are the deck bar's own params and are changed in place below, so the height set
        // there carries over to a recycled cell.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deckInfo.getLayoutParams();

        ImageView indicator = findChildView(view, R.id.iv_selector_indicator);
        SelretraTextView tv_deck = findChildView(view, R.id.tv_deck_color_indicator);
        ImageView noteIcon = findChildView(view, R.id.iv_note);

        // Both views share one params object sized to the cell, so the indicator covers the whole
        // image.
        image.setLayoutParams(itemParams);
        indicator.setLayoutParams(itemParams);
        // UIL
        com.nostra13.universalimageloader.core.imageaware.ImageViewAware loadBitmapStringAdapter = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(image, false);
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(note.imagePath), loadBitmapStringAdapter, displayOptions);
        // The deck bar appears only in the 3-column layout, and only when the note has a deck count
        // above zero or text.
        if ( columns == 3 && (note.deckCount > 0 || !TextUtils.isEmpty(note.text))) {
            deckInfo.setVisibility(View.VISIBLE);
            if (note.deckCount > 0) {
                tv_deck.setVisibility(View.VISIBLE);
                tv_deck.setText(String.valueOf(note.deckCount));
            } else {
                tv_deck.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(note.text)) {
                noteIcon.setVisibility(View.VISIBLE);
            } else {
                noteIcon.setVisibility(View.GONE);
            }
            // The bar is 24 dp high, converted to pixels for this display.
            params.height = ScreenUtils.dpToPx(activity, 24);

            tv_deck.setTextSize(12);
            tv_deck.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_deck_three), null);
        } else {
            deckInfo.setVisibility(View.GONE);
        }
        // Handle selection indicator ui
        if (selectedPositions.contains(position)) {
            indicator.setVisibility(View.VISIBLE);
            Logger.logDebug(getClass().getSimpleName(), "select position===>" + position);
        } else {
            if (indicator.getVisibility() == View.VISIBLE) {
                indicator.setVisibility(View.GONE);
                Logger.logDebug(getClass().getSimpleName(), "unSelect position:::" + position);
            }
        }
        return view;
    }

    /**
     * Caches child lookups in a SparseArray held as the cell's tag, so each id is searched for
     * once per cell; the tag must hold nothing else.
     */
    private static <T extends View> T findChildView(View root, int id) {
        @SuppressWarnings("unchecked")
        SparseArray<T> views = (SparseArray<T>) root.getTag();
        if (views == null) {
            views = new SparseArray<T>();
            root.setTag(views);
        }
        T view = views.get(id);
        if (view == null) {
            view = (T) root.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    /**
     * Toggles selection of clicked note item
     */
    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            AnalyticsTracker.logEvent(activity, "Click_GridView_UnselectPhoto");
            // Removes by Integer value; remove(int) would drop the entry at that index instead.
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            AnalyticsTracker.logEvent(activity, "Click_GridView_SelectPhoto");
            selectedPositions.add(position);
        }
        // lastSelected becomes the newest remaining entry: after selecting 2 and then 5,
        // unselecting 5 leaves it at 2. hasSelection follows the list, so unselecting the last
        // item ends a mode started by enterSelectionMode.
        lastSelected = selectedPositions != null && !selectedPositions.isEmpty() ? selectedPositions.get(selectedPositions.size() - 1) : -1;
        hasSelection = selectedPositions != null && selectedPositions.size() > 0;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionActiveChanged(hasSelection);
            listener.onSelectedCountChanged(selectedPositions.size());
        }
    }

    /**
     * Selects range between clicked item and last selected item
     */
    public void selectRange(int position) {

        // Walks from the clicked position toward lastSelected, excluding it, and stops early at
        // the first position already selected. With lastSelected 3, a click on 7 adds 7, 6, 5 and
        // 4; if 5 was already selected, it adds only 7 and 6. With nothing selected, lastSelected
        // is -1, so a click on 4 adds 4 down to 0. Clicking lastSelected itself adds nothing.
        if (position < lastSelected) {
            for (int i = position; i < lastSelected; i++) {
                if (!selectedPositions.contains(i)) {
                    selectedPositions.add(i);
                } else {
                    break;
                }
            }
        } else {
            for (int i = position; i > lastSelected; i--) {
                if (!selectedPositions.contains(i)) {
                    selectedPositions.add(i);
                } else {
                    break;
                }
            }

        }
        // The clicked position becomes the next anchor whether or not anything was added.
        lastSelected = position;
        int size = selectedPositions != null ? selectedPositions.size() : 0;
        hasSelection = size > 0 ? true : false;
        // The analytics event carries the total selected count, not the number this range added.
        if (hasSelection) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("select_count", String.valueOf(size));
            Logger.logDebug("FlurryAgent", ">>> select count : " + size);
            AnalyticsTracker.logEvent(activity, "DoubleClick_GridView_SelectMultiplePhotos", data);
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionActiveChanged(hasSelection);
            listener.onSelectedCountChanged(selectedPositions.size());
        }
    }

    public static boolean isSelectionActive() {
        return hasSelection;
    }

    /**
     * Clears all selected items and notify views
     */
    public void clearSelection() {
        if (selectedPositions != null) {
            selectedPositions.clear();
        }
        lastSelected = -1;
        // Always false here because the list was just emptied, so listeners hear inactive and a
        // count of zero.
        hasSelection = selectedPositions != null && selectedPositions.size() > 0;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionActiveChanged(hasSelection);
            listener.onSelectedCountChanged(selectedPositions.size());
        }
    }

    /**
     * Enables selection mode and notifies listener
     */
    public void enterSelectionMode() {
        // Turns selection mode on with nothing selected; the listener hears that selection is
        // active but gets no count.
        hasSelection = true;
        if (listener != null) {
            listener.onSelectionActiveChanged(hasSelection);
        }
    }

    /**
     * Return list of selected notes
     */
    public ArrayList<Note> getSelectedNotes() {
        ArrayList<Note> selected = new ArrayList<Note>();
        // Each stored position must lie inside notes; the notes come back in selection order.
        for (int i = 0; i < selectedPositions.size(); i++) {
            selected.add(notes.get(selectedPositions.get(i)));
        }
        return selected;
    }

    /**
     * Takes a reloaded list (the caller notifies the views): the selection moves to the positions of
     * the same notes in it, a selected note that is gone drops out, and the listener hears the new
     * count.
     */
    public void setNotes(ArrayList<Note> newNotes) {
        ArrayList<Note> selected = getSelectedNotes();
        // The anchor is remembered as a note, not a position, so it can be found again in the new
        // list; an out-of-range anchor is dropped.
        Note last = lastSelected >= 0 && lastSelected < notes.size() ? notes.get(lastSelected) : null;
        notes = newNotes;
        selectedPositions.clear();
        for (Note note : selected) {
            // indexOf matches by Note.equals and takes the first match, so a note that appears
            // twice maps to its first index.
            int index = notes.indexOf(note);
            if (index >= 0) {
                selectedPositions.add(index);
            }
        }
        lastSelected = last == null ? -1 : notes.indexOf(last);
        // The count is reported only when some selected notes were not found; hasSelection is left
        // unchanged.
        if (listener != null && selected.size() != selectedPositions.size()) {
            listener.onSelectedCountChanged(selectedPositions.size());
        }
    }

    public static int getSelectedCount() {
        return selectedPositions == null ? 0 : selectedPositions.size();

    }

    /**
     * Listener interface for notifying selection changes
     */
    public interface SelectionListener {
        /**
         * Gets the selection list's size after each change; setNotes calls it only when remapping
         * dropped notes.
         */
        void onSelectedCountChanged(int count);

        /**
         * Gets hasSelection after every change except setNotes.
         */
        void onSelectionActiveChanged(boolean isActive);
    }
}
