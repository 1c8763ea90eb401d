package it.selretra.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import it.selretra.app.R;
import it.selretra.app.activity.DetailLayoutActivity;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.adapter.NoteSelectionAdapter;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.callback.LoadListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.widgets.MultipleDeckPicker;
import it.selretra.app.widgets.SelretraGridView;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home photo grid: the notes DataLoadingService holds, shown through NoteSelectionAdapter in 3, 5 or 7
 * columns. Outside select mode a tap opens the note in DetailLayoutActivity; in select mode a tap toggles
 * the photo and a long press selects the range from the last selected one. With deck info (arguments
 * deck_name / deck_color_res_id, or setDeckInfo) the grid carries a header in the deck's colour and
 * reports its collapse progress. SearchResultGridLayoutFragment is the same grid over search results.
 */
public class GridLayoutFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MultipleDeckPicker.SubmitListener {

    protected SelretraGridView gridView;
    protected NoteSelectionAdapter adapter;
    protected int rows = 3;
    private String deckName;
    private int deckColorResId;
    private View deckHeader;
    private NoteSelectionAdapter.SelectionListener selectionListener;
    private SelretraGridView.ToolbarListener toolbarListener;
    private SelretraGridView.ProgressListener progressListener;

    /** Both load callbacks come on a worker thread; the grid is refreshed on the UI thread. */
    private final LoadListener loadListener = new LoadListener() {
        @Override
        public void onDataSetChanged() {
            refresh();
        }

        @Override
        public void onFinish() {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            rows = args.getInt("rows", 3);
            deckName = args.getString("deck_name");
            deckColorResId = args.getInt("deck_color_res_id");
        }
        addLoadListener(loadListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid_layout, container, false);
        gridView = (SelretraGridView) view.findViewById(R.id.gv_photos);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setScrollListener(toolbarListener);
        gridView.setProgressListener(progressListener);
        addHeader(inflater);
        setRows(rows);
        return view;
    }

    @Override
    public void onDestroy() {
        removeLoadListener(loadListener);
        super.onDestroy();
    }

    /** The deck header, when a deck is shown. */
    protected void addHeader(LayoutInflater inflater) {
        if (!TextUtils.isEmpty(deckName)) {
            deckHeader = inflater.inflate(R.layout.header_grid_deck, null);
            deckHeader.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            gridView.setHeaderView(deckHeader);
            bindDeckHeader();
        }
    }

    private void bindDeckHeader() {
        if (deckHeader != null) {
            if (deckColorResId != 0) {
                deckHeader.setBackgroundColor(getResources().getColor(deckColorResId));
            }
            ((SelretraTextView) deckHeader.findViewById(R.id.tv_deck_header_name)).setText(deckName);
        }
    }

    protected void addLoadListener(LoadListener listener) {
        DataLoadingService.addListener(listener);
    }

    protected void removeLoadListener(LoadListener listener) {
        DataLoadingService.removeListener(listener);
    }

    protected ArrayList<Note> loadNotes() {
        return DataLoadingService.getNotes();
    }

    /** The data_source extra DetailLayoutActivity reads: 0 pages through DataLoadingService's notes. */
    protected int dataSource() {
        return 0;
    }

    final void refresh() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // The selection is shared by every grid and held by the one in front: only
                        // that one carries it over to the reloaded list.
                        if (isResumed()) {
                            adapter.setNotes(loadNotes());
                        } else {
                            adapter.notes = loadNotes();
                        }
                        adapter.notifyDataSetChanged();
                        onNotesShown(adapter.notes);
                    }
                }
            });
        }
    }

    public void setRows(int rows) {
        this.rows = rows;
        if (gridView != null && getActivity() != null) {
            adapter = new NoteSelectionAdapter(getActivity(), loadNotes(), selectionListener, rows);
            gridView.setNumColumns(rows);
            gridView.setAdapter(adapter);
            onNotesShown(adapter.notes);
        }
    }

    /** Called each time the grid shows a new list. */
    protected void onNotesShown(List<Note> notes) {
    }

    public void setDeckInfo(String deckName, int deckColorResId, SelretraGridView.ProgressListener listener) {
        this.deckName = deckName;
        this.deckColorResId = deckColorResId;
        if (listener != null) {
            setProgressListener(listener);
        }
        if (gridView != null) {
            if (deckHeader != null) {
                bindDeckHeader();
            } else {
                addHeader(LayoutInflater.from(getActivity()));
            }
        }
    }

    public void setSelectionListener(NoteSelectionAdapter.SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setToolbarListener(SelretraGridView.ToolbarListener listener) {
        this.toolbarListener = listener;
        if (gridView != null) {
            gridView.setScrollListener(listener);
        }
    }

    public void setProgressListener(SelretraGridView.ProgressListener listener) {
        this.progressListener = listener;
        if (gridView != null) {
            gridView.setProgressListener(listener);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header cells give no note; the index is the note's place in the list the detail pages through.
        Object item = parent.getItemAtPosition(position);
        int index = adapter.notes.indexOf(item);
        if (index < 0) {
            return;
        }
        if (NoteSelectionAdapter.isSelectionActive()) {
            adapter.toggleSelection(index);
        } else {
            Intent intent = new Intent(getActivity(), DetailLayoutActivity.class);
            intent.putExtra("position", index);
            intent.putExtra("data_source", dataSource());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int index = adapter.notes.indexOf(parent.getItemAtPosition(position));
        if (index < 0 || !NoteSelectionAdapter.isSelectionActive()) {
            return false;
        }
        adapter.selectRange(index);
        return true;
    }

    public int getSelectedCount() {
        return NoteSelectionAdapter.getSelectedCount();
    }

    public void enterSelectMode() {
        if (adapter != null) {
            adapter.enterSelectionMode();
        }
    }

    /** Clears the selection; the listener hears onSelectionActiveChanged(false) before this returns. */
    public void exitSelectMode() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /** The select-mode overflow: select every photo of the grid. */
    public void showSelectionMenu() {
        View anchor = getActivity().findViewById(R.id.item_menu);
        PopupMenu popup = new PopupMenu(getActivity(), anchor != null ? anchor : gridView);
        popup.getMenu().add(Menu.NONE, R.id.item_select_all, Menu.NONE, R.string.select_all);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectAll();
                return true;
            }
        });
        popup.show();
    }

    final void selectAll() {
        List<Note> selected = adapter.getSelectedNotes();
        for (int i = 0; i < adapter.notes.size(); i++) {
            if (!selected.contains(adapter.notes.get(i))) {
                adapter.toggleSelection(i);
            }
        }
    }

    public void deleteSelected() {
        final ArrayList<Note> notes = adapter.getSelectedNotes();
        if (notes.isEmpty()) {
            return;
        }
        final Context context = getActivity().getApplicationContext();
        final String[] ids = new String[notes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = notes.get(i).noteId;
        }
        exitSelectMode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseController.deleteNotes(context, ids);
            }
        }).start();
    }

    /** The deck in view on the home screen (null elsewhere); the picker offers taking photos out of it. */
    private Deck currentDeck() {
        Deck deck = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).selectedDeck : null;
        return deck != null && !TextUtils.isEmpty(deck.deckId) ? deck : null;
    }

    public void addSelectedToDeck() {
        if (getSelectedCount() == 0) {
            return;
        }
        Deck deck = currentDeck();
        MultipleDeckPicker picker;
        if (deck != null) {
            picker = new MultipleDeckPicker(getActivity(), deck, this);
            picker.setMode(MultipleDeckPicker.Entry.DECK);
        } else {
            picker = new MultipleDeckPicker(getActivity(), this);
            picker.setMode(MultipleDeckPicker.Entry.HOME);
        }
        picker.setPhotoCount(getSelectedCount());
        picker.show();
    }

    @Override
    public void onSubmit(List<String> deckIds, boolean removeFromCurrentDeck) {
        applySelection(deckIds, removeFromCurrentDeck);
    }

    /** Files the selected photos in the decks picked, and takes them out of the current deck if asked. */
    public void applySelection(List<String> deckIds, boolean removeFromCurrentDeck) {
        new AddNoteTask(null, deckIds, removeFromCurrentDeck).execute();
    }

    /** Ends the quick note: the selection is cleared and select mode left. */
    public void finishAddNote() {
        exitSelectMode();
    }

    /**
     * Puts the note text (when given) on every selected photo, files them in the picked decks and takes
     * them out of the current deck when asked; then ends select mode.
     */
    public class AddNoteTask extends AsyncTask<Void, Void, Void> {
        private final String text;
        private final List<String> deckIds;
        private final boolean removeFromCurrentDeck;
        private final ArrayList<Note> notes;
        private final Deck deck;
        private final Context context;

        public AddNoteTask(String text, List<String> deckIds, boolean removeFromCurrentDeck) {
            this.text = text;
            this.deckIds = deckIds;
            this.removeFromCurrentDeck = removeFromCurrentDeck;
            this.notes = adapter.getSelectedNotes();
            this.deck = currentDeck();
            this.context = getActivity().getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (notes.isEmpty()) {
                return null;
            }
            if (!TextUtils.isEmpty(text)) {
                for (Note note : notes) {
                    note.text = text;
                    DatabaseController.saveNote(context, note, null);
                }
            }
            if (removeFromCurrentDeck && deck != null) {
                DatabaseController.removeNotesFromDeck(context, notes, deck);
            }
            ArrayList<Deck> decks = new ArrayList<Deck>();
            if (deckIds != null) {
                for (String deckId : deckIds) {
                    Deck picked = DatabaseController.getDeck(context, deckId);
                    if (picked != null) {
                        decks.add(picked);
                    }
                }
            }
            if (!decks.isEmpty()) {
                DatabaseController.addNotesToDecks(context, notes, decks);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                finishAddNote();
            }
        }
    }
}
