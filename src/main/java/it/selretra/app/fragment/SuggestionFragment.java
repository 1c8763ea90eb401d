/*
 * Shows a list of suggested photo moments (time ranges of photos) and lets the user open one,
 * dismiss it, or save its photos into a deck, with a snackbar that offers undo after a dismiss or
 * a save. onCreateView starts a HandlerThread that runs adapterLoader, which builds the adapter
 * from getPresentableMoments and sends message 0 to messageHandler so the adapter is attached on
 * the handler's thread. Row buttons and the popup menu all go through onClick, which stores the
 * clicked moment id in momentId. The save path then opens CreateDeckDialog with this fragment as
 * DeckListener, and onDeckSelected reads momentId back. Undo actions read momentId and pendingDeck
 * when they run, not when they were created.
 */
package it.selretra.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import it.selretra.app.R;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.adapter.SuggestionAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.callback.DeckListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.MomentManager;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.CreateDeckDialog;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SuggestionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DeckListener {
    private ListView suggestionList;
    Activity hostActivity;
    SuggestionAdapter suggestionAdapter;
    /**
     * Id of the moment last acted on, parsed from the clicked view's tag; -1 means none, and the
     * save and undo paths do nothing then.
     */
    long momentId = -1;
    private View rootView;
    private ProgressBar progressBar;
    private Snackbar undoSnackbar;
    /**
     * Deck that the last save wrote into; the save-undo action deletes this whole deck.
     */
    Deck pendingDeck = null;

    /**
     * Estimated list scroll offset in pixels at the previous ACTION_MOVE; scrollAccumulator sums
     * downward movement since the last ACTION_UP or snackbar dismissal.
     */
    private float lastScrollY = 0;
    private int scrollAccumulator = 0;
    private PopupWindow menuPopup;
    private int menuHeight;
    /**
     * Largest on-screen y for the popup's top edge so the whole menu stays visible; 0 until
     * onCreateView computes it.
     */
    private int menuMaxY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_suggestion, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading_explore_photos_data);
        progressBar.setVisibility(View.VISIBLE);
        // The progress spinner is tinted only on Lollipop or later.
        if (VersionUtils.isLollipopOrLater()) {
            Drawable mDrawable = progressBar.getIndeterminateDrawable();
            if (mDrawable != null) {
                mDrawable.setColorFilter(this.getResources().getColor(R.color.basic_photo_notes_color), PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminateDrawable(mDrawable);
            }
        }

        suggestionList = (ListView) rootView.findViewById(R.id.lv_suggestion);

        suggestionList.setOnTouchListener(touchListener);

        suggestionList.setOnItemClickListener(this);

        int screenHeight = ScreenUtils.getScreenHeight(hostActivity);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(hostActivity);

        menuHeight = hostActivity.getResources().getDimensionPixelOffset(R.dimen.explore_photos_item_menu_height);

        // Example: a 1920 px screen, a 72 px status bar and a 300 px menu give 1548, so a menu
        // anchored at y 1700 is moved up to 1548.
        menuMaxY = screenHeight -statusBarHeight -menuHeight;

        rootView.setOnClickListener(this);

        // Moments are loaded off the main thread; adapterLoader quits this thread's looper when it
        // finishes, so the thread ends after one run.
        HandlerThread t = new HandlerThread("Set Adapter Runnable");
        t.start();
        Handler h = new Handler(t.getLooper());
        h.post(adapterLoader);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart("SuggestionFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("SuggestionFragment");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the fragment's background only closes any open snackbar.
            case R.id.rl_suggestion:
                dismissSnackbar();
                break;
            case R.id.vtv_save_to_deck:
                dismissSnackbar();
                // show() does not block, so momentId is assigned from the row's tag before the
                // user can pick a deck.
                new CreateDeckDialog(getActivity(), this).show();
                momentId = Long.parseLong(v.getTag().toString());
                AnalyticsTracker.logEvent(getActivity(),
                        "Click_ExploreScreen_SuggestionSaveToDeck");
                break;
            case R.id.vtv_dismiss_explore_photos:
                if(menuPopup != null && menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                undoSnackbar = Snackbar.make(rootView, R.string.dismissed, Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When the id is 0, the undo restores the row in the adapter
                                // without clearing the dismissed flag in the database.
                                if (momentId > -1) {
                                    SQLiteDatabase db = DatabaseHelper.getInstance(hostActivity).getWritableDatabase();
                                    if (momentId != 0) {
                                        MomentManager.clearFlag(db, "dismissed", momentId);
                                    }
                                    if(suggestionAdapter!=null)
                                    suggestionAdapter.restorePendingMoment();
                                }
                                AnalyticsTracker.logEvent(getActivity(),
                                        "Click_ExploreScreen_UndoDismissSuggestion");
                            }
                        });
                undoSnackbar.setActionTextColor(getResources().getColor(R.color.text_color_undo));
                undoSnackbar.show();
                // The tag was copied onto this menu item from the 3-dot anchor when the popup was
                // built.
                momentId = Long.parseLong(v.getTag().toString());
                if (momentId > -1) {
                    // The dismissal is written to the database and the row is removed from the
                    // adapter; the snackbar's undo reverses both.
                    MomentManager.markDismissed(DatabaseHelper.getInstance(hostActivity).getWritableDatabase(), momentId);
                    if(suggestionAdapter!=null)
                    suggestionAdapter.removeMoment(momentId);
                }
                AnalyticsTracker.logEvent(getActivity(),
                        "Click_ExploreScreen_DismissSuggestion");
                break;
            case R.id.iv_explore_suggestion_menu:
                dismissSnackbar();
                View menuView = LayoutInflater.from(hostActivity).inflate(R.layout.item_menu_explore_photos, null);
                // Focusable and outside-touchable, plus a background drawable, so a tap outside
                // the popup closes it.
                menuPopup = new PopupWindow(menuView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                menuPopup.setFocusable(true);
                menuPopup.setOutsideTouchable(true);
                menuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_shadow));

                SelretraTextView vtvDismiss = (SelretraTextView) menuView.findViewById(R.id.vtv_dismiss_explore_photos);
                vtvDismiss.setOnClickListener(this);
                vtvDismiss.setTag(v.getTag());

                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Places the menu to the left of the 3-dot icon: icon x 900, menu width 400 and
                // left padding 16 give x 516.
                int menuX = location[0] - getResources().getDimensionPixelOffset(R.dimen.explore_photos_item_menu_width)
                        + getResources().getDimensionPixelOffset(R.dimen.explore_photos_left_padding);
                int menuY = location[1];

                // Clamping is skipped while menuMaxY is not yet positive.
                if(menuY > menuMaxY && menuMaxY > 0) {
                    menuY = menuMaxY;
                }

                menuPopup.showAtLocation(v, Gravity.NO_GRAVITY, menuX, menuY);

                AnalyticsTracker.logEvent(getActivity(),
                        "Click_ExploreScreen_SuggestionItem3DotMenu");

                break;
        }
    }

    @Override
    public final void onDeckSelected(Deck deck) {

        if (deck == null || momentId == -1) {
            return;
        }

        Moment momentTemp = DatabaseController.getMoment(hostActivity, momentId);
        if (momentTemp == null) {
            return;
        }


        // Photo buckets chosen by the user, read from preferences; an empty set is the default.
        Set<String> bucketIds = Prefs.loadStringSet(hostActivity,
                "bucket_display_name",
                new HashSet<String>());

        // Collects the photos taken within the moment's start and end times in those buckets;
        // nothing is saved if there are none.
        ArrayList<Note> notes = (ArrayList<Note>) DatabaseController.getNotesInRange(hostActivity, bucketIds, momentTemp.startTime, momentTemp.endTime);

        Logger.logDebug("SuggestionFragment", "notes size is >>> " + (notes == null ? " 0 " : notes.size()));
        if (notes == null || notes.isEmpty()) {
            return;
        }

        ArrayList<Deck> decks = new ArrayList<Deck>();
        decks.add(deck);

        // Every note is added to the one chosen deck.
        DatabaseController.addNotesToDecks(hostActivity, notes, decks);

        // Marks the moment saved under the deck name, and the adapter row shows that name with
        // state 1.
        MomentManager.saveMoment(DatabaseHelper.getInstance(hostActivity).getWritableDatabase(), momentTemp.id, deck.deckName);

        suggestionAdapter.updateMoment(momentTemp.id, deck.deckName, 1);

        pendingDeck = deck;

        undoSnackbar = Snackbar.make(rootView, R.string.collections_save_successful, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo deletes the whole deck, unmarks the moment, and relabels the row
                        // with its start date in yyyy-MM-dd form and state 0.
                        if (pendingDeck != null && momentId > -1) {

                            DatabaseController.deleteDeck(hostActivity, pendingDeck);

                            Moment temp = DatabaseController.getMoment(hostActivity, momentId);

                            MomentManager.unsaveMoment(DatabaseHelper.getInstance(hostActivity).getWritableDatabase(), temp);

                            String date = DateFormatUtil.formatDate("yyyy-MM-dd", temp.startTime);
                            suggestionAdapter.updateMoment(momentId, date, 0);
                        }

                        AnalyticsTracker.logEvent(getActivity(),
                                "Click_ExploreScreen_UndoSaveSuggestion");
                    }
                });
        undoSnackbar.setActionTextColor(getResources().getColor(R.color.text_color_undo));
        undoSnackbar.show();

        // track usage
        if (notes.size() == 0)
            throw new IllegalArgumentException("notes size should not be empty");

        // deck_count is always 1 because the dialog yields a single deck.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("deck_count", "1");
        params.put("photo_count", String.valueOf(notes.size()));
        Logger.logDebug("FlurryAgent",
                String.format("deck_count = %s, photo_count = %s", params.get("deck_count"),
                        params.get("photo_count")));
        AnalyticsTracker.logEvent(this.hostActivity, "Click_DeckPicker_Submit", params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsTracker.logEvent(getActivity(),
                "Click_ExploreScreen_SuggestionItem");
        // Tapping a row before the background load has built the adapter does nothing beyond
        // logging.
        Moment moment = suggestionAdapter == null ? null : (Moment) suggestionAdapter.getItem(position);
        if (moment != null) {
            Intent intent = new Intent(hostActivity, SearchResultActivity.class);
            intent.putExtra("moment", moment);
            intent.putExtra("search_for_moment", true);
            startActivity(intent);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs messages on the looper of the thread
     * that constructs the fragment. Message 0 means the adapter is ready; it is attached only
     * while the host activity is not finishing.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (hostActivity != null && !hostActivity.isFinishing()) {
                        suggestionList.setAdapter(suggestionAdapter);
                        progressBar.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    float currentY;
                    float diffY;
                    // Scroll offset estimate that treats every row as the first child's height:
                    // height 200, first visible position 3 and top -50 give 650.
                    View firstVisibleChild = suggestionList.getChildAt(0);
                    currentY = firstVisibleChild != null ?
                            firstVisibleChild.getHeight() * suggestionList.getFirstVisiblePosition()
                                    - firstVisibleChild.getTop() : 0;
                    diffY = currentY - lastScrollY;
                    // The threshold is tested before adding the new movement, so downward moves of
                    // 30 and 15 reach 45, and the third move dismisses the snackbar.
                    if (scrollAccumulator > 40) {
                        dismissSnackbar();
                        scrollAccumulator = 0;
                    }
                    // Upward movement is ignored and does not reduce the total.
                    if (diffY > 0) {
                        scrollAccumulator += diffY;
                    }
                    lastScrollY = currentY;
                    break;
                case MotionEvent.ACTION_UP:
                    scrollAccumulator = 0;
                    break;
            }
            // Returning false leaves scrolling and item clicks to the ListView.
            return false;
        }
    };

    private Runnable adapterLoader = new Runnable() {
        @Override
        public void run() {
            List<Moment> moments = getPresentableMoments();
            // hostActivity, since getActivity() is null once the fragment is detached
            suggestionAdapter = new SuggestionAdapter(hostActivity, moments);
            suggestionAdapter.setClickListener(SuggestionFragment.this);
            Message msg = new Message();
            msg.what = 0;
            messageHandler.sendMessage(msg);
            // Stops the HandlerThread's looper started in onCreateView, ending that thread.
            Looper.myLooper().quit();
        }
    };

    /**
     * Moments with no photos are skipped. Moments with fewer than four photos are marked
     * expired (updateMoment) and left out. The rest get a four-photo preview.
     */
    private List<Moment> getPresentableMoments() {
        List<Moment> moments = DatabaseController.getMoments(hostActivity);

        // A null result from the database is passed on as a null list to the adapter.
        if (moments == null) {
            return null;
        }

        List<Moment> presentableMoments = new ArrayList<>();

        for (Moment moment : moments) {
            // Bucket preferences are read again for each moment.
            List<Note> photos = DatabaseController.getNotesInRange(hostActivity, Prefs.loadStringSet(hostActivity,
                    "bucket_display_name",
                    new HashSet<String>()), moment.startTime, moment.endTime);

            if (photos == null || photos.isEmpty()) {
                continue;
            }

            moment.photoCount = photos.size();
            if (moment.photoCount < 4) {
                MomentManager.updateMoment(DatabaseHelper.getInstance(hostActivity).getWritableDatabase(), moment);
                continue;
            }

            // preview made of the first four photos, separated by "####"
            String toBeShown = "";
            // Example: photos a, b, c, d give "a####b####c####d"; further photos are not included.
            for (int i = 0; i < 4; i++) {
                toBeShown += photos.get(i).imagePath;
                if (i != 3) {
                    toBeShown += "####";
                }
            }
            moment.coverPath = toBeShown;

            presentableMoments.add(moment);
        }

        return presentableMoments;
    }

    /**
     * Clears the reference after dismissing, so repeated calls do nothing.
     */
    public final void dismissSnackbar() {
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
            undoSnackbar = null;
        }
    }

}
