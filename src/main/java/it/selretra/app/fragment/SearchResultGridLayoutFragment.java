package it.selretra.app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.callback.LoadListener;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid over SearchResultService's results: the same grid, selection and select-mode actions as
 * GridLayoutFragment; a tap opens the detail with data_source 1. With the "header" argument (PhotoLytics
 * results) the grid carries a cover header: share_cover_color behind share_cover_drawable, the
 * share_cover_title (or the term) and the number of photos.
 */
public class SearchResultGridLayoutFragment extends GridLayoutFragment {

    private View coverHeader;

    @Override
    protected void addHeader(LayoutInflater inflater) {
        Bundle args = getArguments();
        if (args == null || !args.containsKey("header")) {
            return;
        }
        coverHeader = inflater.inflate(R.layout.header_grid_search_result, null);
        coverHeader.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        coverHeader.setBackgroundColor(args.getInt("share_cover_color"));
        int drawable = args.getInt("share_cover_drawable");
        if (drawable != 0) {
            ((ImageView) coverHeader.findViewById(R.id.iv_cover)).setImageResource(drawable);
        }
        String title = args.getString("share_cover_title");
        ((SelretraTextView) coverHeader.findViewById(R.id.tv_cover_title))
                .setText(TextUtils.isEmpty(title) ? args.getString("term") : title);
        gridView.setHeaderView(coverHeader);
    }

    @Override
    protected void onNotesShown(List<Note> notes) {
        if (coverHeader != null) {
            ((SelretraTextView) coverHeader.findViewById(R.id.tv_cover_count))
                    .setText(getString(R.string.cover_photo_count, notes.size()));
        }
    }

    @Override
    protected void addLoadListener(LoadListener listener) {
        SearchResultService.addListener(listener);
    }

    @Override
    protected void removeLoadListener(LoadListener listener) {
        SearchResultService.removeListener(listener);
    }

    @Override
    protected ArrayList<Note> loadNotes() {
        return SearchResultService.getResults();
    }

    /** DetailLayoutActivity pages through SearchResultService's results. */
    @Override
    protected int dataSource() {
        return 1;
    }

    /** The quick note of a result screen: text on the selected photos, filed in the decks picked. */
    public void addNote(String text, List<String> deckIds) {
        new AddNoteTask(text, deckIds, false).execute();
    }
}
