/*
 * Shows a bottom panel where the user types one note for the photos selected in the grid in the
 * R.id.main container, then routes the note to that grid. onCreate reads two argument flags to
 * choose which host activity it is attached to. It keeps that reference and nulls the other two,
 * and later clicks branch on whichever reference is set. The deck button opens a
 * MultipleDeckPicker, whose onSubmit stores the chosen deck ids and a remove flag. Cancel or done
 * then hands those values to the grid and removes this fragment from the R.id.add_note container.
 */
package it.selretra.app.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.selretra.app.R;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.activity.PhotolyticsBaseSearchResultActivity;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.util.Logger;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.MultipleDeckPicker;

import java.util.HashMap;
import java.util.List;

public class AddQuickNoteFragment extends BaseFragment implements
        View.OnClickListener, MultipleDeckPicker.SubmitListener {

    /**
     * Host references. onCreate sets one of the three and nulls the other two, and onDestroyView
     * clears all three, so click branches that test them only run while the view exists.
     */
    private MainActivity mainActivity;
    private SearchResultActivity searchResultActivity;
    private PhotolyticsBaseSearchResultActivity photolyticsActivity;
    private EditText noteEditText;
    private TextView doneButton;
    /**
     * Read from the isSearchResultActivity argument. It is tested before isPhotolytics, so when
     * both flags are true the search-result host is chosen.
     */
    private boolean isSearchResult = false;
    private boolean isPhotolytics = false;
    /**
     * Deck ids from the last picker submission, or null until onSubmit runs. They are passed as
     * the list argument of applySelection, addNote and AddNoteTask.
     */
    private List<String> deckIds;
    /**
     * Set by the deck picker through onSubmit; true means the selected photos are also taken out
     * of the deck in view.
     */
    private boolean removeFromCurrentDeck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("AddQuickNoteFragment", "onCreate");
        // With no arguments both flags stay false, and the host is treated as a MainActivity.
        Bundle args = getArguments();
        if (args != null) {
            isSearchResult = args.getBoolean("isSearchResultActivity");
            isPhotolytics = args.getBoolean("isPhotolyticsResultActivity");
        }
        // Each cast assumes the flags match the real host class; a mismatched host makes the cast
        // throw ClassCastException.
        if (isSearchResult) {
            searchResultActivity = (SearchResultActivity) getActivity();
            mainActivity = null;
            photolyticsActivity = null;
        } else if (isPhotolytics) {
            photolyticsActivity = (PhotolyticsBaseSearchResultActivity) getActivity();
            mainActivity = null;
            searchResultActivity = null;
        } else {
            mainActivity = (MainActivity) getActivity();
            searchResultActivity = null;
            photolyticsActivity = null;
        }
    }

    @Override
    @TargetApi(21)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_quick_note,
                container, false);
        view.findViewById(R.id.iv_cancel).setOnClickListener(this);
        doneButton = (TextView) view.findViewById(R.id.tv_done);
        doneButton.setOnClickListener(this);
        // Done starts disabled because the field starts empty, and the watcher below turns it on
        // and off from then on.
        doneButton.setEnabled(false);
        noteEditText = (EditText) view.findViewById(R.id.et_note);
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start,
                                            int before, int count) {
                // Done is enabled while the field holds text.
                if (s.length() > 0) {
                    doneButton.setEnabled(true);
                } else {
                    doneButton.setEnabled(false);
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        // The tools bar shares this fragment's onClick, but its id has no case in the switch. A
        // tap on it therefore only hides the keyboard and builds the unused analytics params.
        view.findViewById(R.id.tools_bar).setOnClickListener(this);
        view.findViewById(R.id.ib_deck).setOnClickListener(this);
        // On a photolytics host the toolbar shadow is removed while the panel is shown.
        // onDestroyView puts it back from R.dimen.shadow_depth_tool_bar, and the Lollipop check
        // guards setElevation, which needs API 21.
        if (photolyticsActivity != null
                && photolyticsActivity.getToolbar() != null && VersionUtils.isLollipopOrLater()) {
            photolyticsActivity.getToolbar().setElevation(0.0f);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart("AddQuickNoteFragment");
        // Focus plus SHOW_FORCED opens the keyboard on every resume, so the user can type at once
        // without tapping the field.
        noteEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(noteEditText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("AddQuickNoteFragment");
    }

    @Override
    @TargetApi(21)
    public void onDestroyView() {
        super.onDestroyView();
        if (photolyticsActivity != null
                && photolyticsActivity.getToolbar() != null && VersionUtils.isLollipopOrLater()) {
            // Restores the shadow with the dimension resource converted to whole pixels. This must
            // run before the reference is nulled just below.
            photolyticsActivity.getToolbar().setElevation(
                    photolyticsActivity.getResources().getDimensionPixelOffset(
                            R.dimen.shadow_depth_tool_bar));
        }
        mainActivity = null;
        searchResultActivity = null;
        photolyticsActivity = null;
        Logger.logDebug("AddQuickNoteFragment", "onDestroyView");
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the keyboard and records the grid's selected photo count for the
        // analytics events. params stays empty when the main container holds neither grid type,
        // and params.get then yields null for the log.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
        HashMap<String, String> params = new HashMap<>();
        Fragment current = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main);
        if (current instanceof GridLayoutFragment) {
            GridLayoutFragment grid = (GridLayoutFragment) current;
            params.put("photo_count", String.valueOf(grid.getSelectedCount()));
        } else if (current instanceof SearchResultGridLayoutFragment) {
            SearchResultGridLayoutFragment grid = (SearchResultGridLayoutFragment) current;
            params.put("photo_count", String.valueOf(grid.getSelectedCount()));
        }
        switch (v.getId()) {
            case R.id.iv_cancel:
                // The panel closes with the bottom_out exit animation; when R.id.add_note holds no
                // fragment nothing is removed.
                Fragment fragment = getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.add_note);
                if (fragment != null) {
                    FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(0, R.anim.bottom_out);
                    transaction.remove(fragment).commit();
                }
                // A picker submission is pushed back to the grid only when it holds at least one
                // deck or takes the photos out of the current deck. The else cast assumes the main
                // container holds a SearchResultGridLayoutFragment whenever it is not a GridLayoutFragment.
                if ((deckIds != null && deckIds.size() > 0)
                        || removeFromCurrentDeck) {
                    // The stored picker values are copied into locals and passed on unchanged;
                    // cancelling does not clear them from the fields.
                    List<String> photos = deckIds;
                    boolean all = removeFromCurrentDeck;
                    Fragment gridLayoutFragment = getActivity()
                            .getSupportFragmentManager().findFragmentById(
                                    R.id.main);
                    if (gridLayoutFragment instanceof GridLayoutFragment) {
                        ((GridLayoutFragment) gridLayoutFragment)
                                .applySelection(photos, all);
                    } else {
                        ((SearchResultGridLayoutFragment) gridLayoutFragment)
                                .applySelection(photos, all);
                    }
                }
                Logger.logDebug("FlurryAgent", params.get("photo_count"));
                // Logged after the panel removal is committed, with the count gathered before the
                // switch.
                AnalyticsTracker.logEvent(getActivity(),
                        "Click_GridView_CancelAddNoteToMultiplePhotos", params);
                break;
            case R.id.tv_done:
                // The raw text is used without trimming, so whitespace-only text counts as
                // non-empty and is sent on as a note.
                String text = noteEditText.getText().toString();
                if (text != null) {
                    // Each host routes the note differently. Search results and photolytics call
                    // addNote without the remove-from-deck flag. The main grid runs AddNoteTask with
                    // that flag, and empty text there only ends add-note mode.
                    if (isSearchResult && searchResultActivity != null) {
                        SearchResultActivity activity = searchResultActivity;
                        List<String> photos = deckIds;
                        Fragment fragment4 = activity
                                .getSupportFragmentManager().findFragmentById(
                                        R.id.main);
                        if (fragment4 instanceof SearchResultGridLayoutFragment) {
                            ((SearchResultGridLayoutFragment) fragment4).addNote(text,
                                    photos);
                        }
                    } else if (mainActivity != null) {
                        MainActivity activity = mainActivity;
                        List<String> photos = deckIds;
                        boolean all = removeFromCurrentDeck;
                        // A MainActivity host reaches this only when the main container holds a
                        // GridLayoutFragment; any other fragment there gets no note, but the panel
                        // still closes below.
                        Fragment fragment5 = activity.getSupportFragmentManager()
                                .findFragmentById(R.id.main);
                        if (fragment5 instanceof GridLayoutFragment) {
                            GridLayoutFragment gridFragment = (GridLayoutFragment) fragment5;
                            if (TextUtils.isEmpty(text)) {
                                gridFragment.finishAddNote();
                            } else {
                                // The task is created as an inner instance of the grid fragment,
                                // so it is bound to that grid and receives both picker values.
                                gridFragment.new AddNoteTask(text, photos, all)
                                        .execute();
                            }
                        }
                    } else if (photolyticsActivity != null) {
                        PhotolyticsBaseSearchResultActivity activity = photolyticsActivity;
                        List<String> photos = deckIds;
                        Fragment fragment5 = activity.getSupportFragmentManager()
                                .findFragmentById(R.id.main);
                        if (fragment5 instanceof SearchResultGridLayoutFragment) {
                            ((SearchResultGridLayoutFragment) fragment5).addNote(text,
                                    photos);
                        }
                    }
                    // The panel is closed after the note is routed, whichever host branch ran and
                    // even when no grid accepted the note.
                    Fragment fragment2 = getActivity()
                            .getSupportFragmentManager().findFragmentById(
                                    R.id.add_note);
                    if (fragment2 != null) {
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction();
                        transaction.setCustomAnimations(0, R.anim.bottom_out);
                        transaction.remove(fragment2).commit();
                    }
                    Logger.logDebug("FlurryAgent", params.get("photo_count"));
                    AnalyticsTracker.logEvent(getActivity(),
                            "Click_GridView_FinishAddNoteToMultiplePhotos",
                            params);
                }
                break;
            case R.id.ib_deck:
                // This branch reads mainActivity.selectedDeck, so it is taken only with MainActivity
                // as the host (a SearchResultGridLayoutFragment is a GridLayoutFragment too).
                if (current instanceof GridLayoutFragment && mainActivity != null) {
                    GridLayoutFragment grid = (GridLayoutFragment) current;
                    // Start from the current deck when one with an id is selected
                    if (mainActivity.selectedDeck != null
                            && (mainActivity.selectedDeck == null || !TextUtils
                            .isEmpty(mainActivity.selectedDeck.deckId))) {
                        // Opening at the selected deck uses Entry.DECK. With no deck, or a deck
                        // whose id is empty, the picker opens at Entry.HOME with no starting deck.
                        // In both cases it is given the grid's selected count.
                        MultipleDeckPicker picker = new MultipleDeckPicker(
                                mainActivity, mainActivity.selectedDeck, this);
                        picker.setMode(MultipleDeckPicker.Entry.DECK);
                        picker.setPhotoCount(grid.getSelectedCount());
                        picker.show();
                    } else {
                        MultipleDeckPicker picker = new MultipleDeckPicker(
                                mainActivity, this);
                        picker.setMode(MultipleDeckPicker.Entry.HOME);
                        picker.setPhotoCount(grid.getSelectedCount());
                        picker.show();
                    }
                } else if (current instanceof SearchResultGridLayoutFragment) {
                    SearchResultGridLayoutFragment grid = (SearchResultGridLayoutFragment) current;
                    if (searchResultActivity != null) {
                        MultipleDeckPicker picker = new MultipleDeckPicker(
                                searchResultActivity, this);
                        picker.setMode(MultipleDeckPicker.Entry.HOME);
                        picker.setPhotoCount(grid.getSelectedCount());
                        picker.show();
                    } else if (photolyticsActivity != null) {
                        MultipleDeckPicker picker = new MultipleDeckPicker(
                                photolyticsActivity, this);
                        picker.setMode(MultipleDeckPicker.Entry.HOME);
                        picker.setPhotoCount(grid.getSelectedCount());
                        picker.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSubmit(List<String> deckIds, boolean removeFromCurrentDeck) {
        // The values are only stored here. Nothing is applied until cancel or done is clicked, and
        // a later submission replaces the earlier one.
        this.deckIds = deckIds;
        this.removeFromCurrentDeck = removeFromCurrentDeck;
    }

}
