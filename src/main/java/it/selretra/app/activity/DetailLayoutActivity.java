/*
 * Shows photo notes as swipeable pages and acts on the page in view: edit the photo, set it as
 * wallpaper, print, share, delete, change its location, or add a note. The list comes from
 * SearchResultService when the intent's data_source is 1, and from DataLoadingService otherwise.
 * The activity registers with that service, which calls onDataSetChanged and onFinish when the
 * data changes; both rebuild or refill the adapter. Tapping a related photo on a page calls
 * onCountChanged, which swaps in that note's related notes and records the parent level on a stack
 * that back navigation unwinds. Full-screen mode is shared with the pages through the static
 * DetailFragment.contentHidden flag. Results from the photo editor (request 32) and the location
 * picker (request 21) return through onActivityResult.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.adapter.NotePagerAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.FlurryAnalytics;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Venue;
import it.selretra.app.callback.CountListener;
import it.selretra.app.callback.LoadListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.BucketDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.fragment.DetailFragment;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.util.Logger;
import it.selretra.app.util.ShareImage;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.DialogBuilder;
import it.selretra.app.widgets.ShareDialog;
import it.selretra.app.widgets.SelretraTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

/**
 * One object serves as the click handler, as the data-load listener for both services, as the
 * pages' related-photo callback and as the share dialog's app-pick callback, so all of them act on
 * the same adapter and pager.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DetailLayoutActivity extends BaseActivity implements View.OnClickListener, LoadListener,
        CountListener, ShareDialog.ShareCallback {
    /**
     * onDataSetChanged reloads the list only while this is true. It is public and static, so any
     * code can change it; this class sets it to true after a photo-editor result and after a
     * delete.
     */
    public static boolean isRefreshing = true;

    /**
     * Static; DetailFragment clears it when a note edit ends (deck picker opened, page stopped).
     */
    public static boolean isEditing = false;

    /**
     * Same object as this. It is kept as a field so anonymous listeners can pass it as the Context
     * or Activity.
     */
    private Activity activity = null;

    /**
     * Looks up views by id and attaches click listeners. hideKeyboard also uses it to find the
     * note editor.
     */
    private AQuery viewLookup = null;

    private ViewPager viewPager;

    /**
     * Built anew each time the three-dot button is tapped. Every action it offers dismisses it
     * first, and onDestroy dismisses it if it is still showing.
     */
    private PopupWindow actionMenu;

    /**
     * Replaced whenever the list changes level (nested browse, back, onFinish). Methods therefore
     * read the field at the moment of use and do not keep their own reference.
     */
    private NotePagerAdapter adapter;

    /**
     * True after the photo is tapped. Up, back and the top-bar back button then leave full-screen
     * mode instead of closing the screen.
     */
    private boolean fullScreenMode = false;

    private PrintHelper printHelper = null;

    /**
     * Name and full path of the editor's output file. editWithAviary sets them, and the editor
     * result uses them to find the saved image's media row.
     */
    private String photoFileName;
    private String photoPath;

    /**
     * 1 selects SearchResultService. Any other value, the default 0 included, selects
     * DataLoadingService, as getNotes shows.
     */
    private int dataSource = 0;

    /**
     * The note on screen when the editor was launched. Its text, color and decks are copied onto
     * the note created for the edited image.
     */
    private Note editedNote = null;

    /**
     * True while related notes are shown instead of the source list. navigationStack holds one
     * entry for each level below the first nested one.
     */
    private boolean inNestedBrowse = false;
    private Stack<NavigationEntry> navigationStack = new Stack<NavigationEntry>();

    /**
     * Set by a location-picker result. The next onDataSetChanged makes the current page reload its
     * location, then clears it.
     */
    private boolean needsRefresh = false;
    /**
     * Page index last reported by onPageScrolled. Comparing against it tells which way a swipe
     * went.
     */
    private int currentPosition;
    /**
     * Holds one note, at index 0: the note whose related notes the pager currently shows.
     */
    private ArrayList<Note> nestedNotes = new ArrayList<Note>();
    /**
     * Time the current page was selected, in milliseconds. The swipe-duration event is measured
     * from it.
     */
    private long lastPageViewTime = System.currentTimeMillis();
    /**
     * Static, so it survives until the next onDataSetChanged logs the finish-edit event and clears
     * it.
     */
    private static boolean aviaryEditPending = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_layout);
        activity = this;

        viewLookup = new AQuery(this);
        viewPager = (ViewPager) viewLookup.id(R.id.vp_cards).getView();

        // The status bar color can only be set on Lollipop and later, so older devices keep the
        // theme's color.
        if (VersionUtils.isLollipopOrLater()) {
            Window window = getWindow();
            if (window != null)
                window.setStatusBarColor(getResources().getColor(R.color.black));
        }

        viewLookup.id(R.id.iv_option).clicked(this);
        viewLookup.id(R.id.iv_back).clicked(this);
        viewLookup.id(R.id.iv_share).clicked(this);
        viewLookup.id(R.id.iv_aviary_edit).clicked(this);

        int position = 0;
        boolean directAddNote = false;
        if (getIntent() != null) {
            position = getIntent().getIntExtra("position", 0);
            dataSource = getIntent().getIntExtra("data_source", 0);
        }

        directAddNote = getIntent().getBooleanExtra("direct_add_note", false);

        // The starting position is stored in the chosen service. onBackPressed reads it back to
        // return to the right page after nested browsing.
        if (dataSource == 1) {
            SearchResultService.setPosition(position);
            SearchResultService.addListener(this);
        } else {
            DataLoadingService.setLoadingState(position);
            DataLoadingService.addListener(this);
        }

        printHelper = new PrintHelper(this);
        // Keeps one page on each side alive. onPageScrolled resets exactly those neighbors.
        viewPager.setOffscreenPageLimit(1);
        adapter = new NotePagerAdapter(getSupportFragmentManager(), getNotes(), this, this);
        // With direct_add_note the starting page opens expanded, with its note editor shown.
        if(directAddNote) {
            adapter.setExpandedPosition(position);
            adapter.setExpanded(true);
        }
        viewPager.setAdapter(adapter);   //set the pageViewer scroll to the position
        viewPager.setCurrentItem(position);

        // Keeps every page near the screen in step with full-screen mode, ends note editing on
        // pages leaving view, and feeds the swipe analytics.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // During a drag, position is the index of the leftmost visible page. Moving from
                // page 3 to page 4 settles position at 4 while currentPosition is 3, so PhotoLeft
                // is logged.
                if (currentPosition < position) {
                    AnalyticsTracker.logEvent(activity, "Swipe_CardDetail_PhotoLeft");
                } else if (currentPosition > position) {
                    AnalyticsTracker.logEvent(activity, "Swipe_CardDetail_PhotoRight");
                }
                currentPosition = position;

                // The neighbor indices are clamped to the list. With 5 pages at position 4, pos1
                // is 3 and pos2 stays 4; at position 0, pos1 is 0.
                if (position >= 0 && position < adapter.getCount()) {
                    int pos1 = position == 0 ? 0 : position - 1;
                    int pos2 = position == adapter.getCount() - 1 ? position : position + 1;
                    // Neighbors get resetEditing, so an edit left open on a page that scrolls away
                    // is ended. The page in view is only shown or hidden.
                    DetailFragment fragment1 = (DetailFragment) adapter.instantiateItem(viewPager, pos1);
                    if (fragment1 != null) {
                        fragment1.resetEditing();
                        // DetailFragment.contentHidden is static, so pages coming into view take on
                        // the current full-screen or normal mode.
                        if (DetailFragment.contentHidden)
                            fragment1.hideContent();
                        else
                            fragment1.showContent();
                    }
                    DetailFragment fragment2 = (DetailFragment) adapter.instantiateItem(viewPager, pos2);
                    if (fragment2 != null) {
                        fragment2.resetEditing();
                        if (DetailFragment.contentHidden)
                            fragment2.hideContent();
                        else
                            fragment2.showContent();
                    }
                    DetailFragment fragment = (DetailFragment) adapter.instantiateItem(viewPager, position);
                    if (fragment != null) {
                        if (DetailFragment.contentHidden)
                            fragment.hideContent();
                        else
                            fragment.showContent();
                    }
                }
            }

            @Override
            public final void onPageSelected(int position) {
                // Starts a timed view event keyed by the note id and restarts the page timer. At
                // the top level it also stores the position in the service for later back
                // navigation.
                String cardId = adapter.notes.get(position).noteId;
                FlurryAnalytics.logEventWithObjectId(activity, "Duration_CardDetail_Viewed", cardId);
                lastPageViewTime = System.currentTimeMillis();
                if (!inNestedBrowse) {
                    if (dataSource == 1) {
                        SearchResultService.setPosition(position);
                    } else if (dataSource == 0) {
                        DataLoadingService.setLoadingState(position);
                    }
                }
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
                // When a drag starts, the timed event is closed and the time on the page is
                // logged. For example, a page selected at 1000 ms and dragged at 4500 ms logs
                // 3500.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    FlurryAnalytics.endTimedEvent("Duration_CardDetail_Viewed");
                    long timeStamp = System.currentTimeMillis();
                    int duration = Integer.parseInt(String.valueOf(timeStamp - lastPageViewTime));
                    UmengAnalytics.logEventValue(activity, "Duration_CardDetail_Viewed", duration);
                }
            }
        });

        // Starts the service described by AviaryIntent.createCdsInitIntent before the editor is
        // launched from this screen.
        Intent service = AviaryIntent.createCdsInitIntent(getBaseContext(), "YOUR_AVIARY_API_KEY", null);
        startService(service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengAnalytics.onResume(activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPause(activity);
    }

    /**
     * An empty or missing list closes the screen before it is shown, for example when it was
     * opened on a list with no notes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (adapter == null || adapter.getCount() <= 0) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // result of the Aviary photo editor
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // Lets the next onDataSetChanged log the finish-edit event. isRefreshing makes
                // sure that reload runs.
                aviaryEditPending = true;
                Bundle bundle = intent.getExtras();
                isRefreshing = true;
                Logger.logDebug("DetailLayoutActivity", "onActivityResult isRefreshing=" + isRefreshing);
                // Nothing is saved unless the editor reports that it changed the image.
                if (bundle != null && bundle.getBoolean("bitmap-changed")) {

                    // photoPath is empty when storage was not mounted the first time the editor
                    // was launched.
                    if (!TextUtils.isEmpty(photoPath)) {
                        long time = System.currentTimeMillis();
                        Long imageId = -1L;
                        if (!TextUtils.isEmpty(photoFileName)) {
                            // Finds the media id of the saved file by its folder and name. It
                            // stays -1 when no file name was recorded.
                            imageId = BucketDao.findImageId(activity, photoPath, photoFileName);
                        }
                        // Stamps the saved image's media row with the same time that is used for
                        // the new note's created and modified times.
                        int effectRow = BucketDao.updateDateTaken(activity, photoPath, time);
                        Logger.logDebug("DetailLayoutActivity", "imageId is " + imageId + " effectRow is " + effectRow);

                        // Looks up the note that belongs to the new image by its media id. When
                        // there is none, the result changes nothing else.
                        Note note = NoteManager.getNoteByMediaId(DatabaseHelper.getInstance(activity).getReadableDatabase(), imageId);
                        if (note != null) {
                            // The new note takes the text and palette color of the note that was
                            // edited. editedNote is set in editWithAviary when the editor is
                            // launched.
                            note.text = editedNote.text;
                            note.createdTime = time;
                            note.modifiedTime = time;
                            note.paletteColor = editedNote.paletteColor;
                            DatabaseController.saveNote(activity, note, null);

                            // Adds the new note to each deck of the edited note that
                            // DataLoadingService knows. Unknown deck ids are skipped, and if none
                            // remain, no call is made.
                            ArrayList<String> deckIds = DatabaseController.getDeckIds(activity, editedNote.noteId);
                            if (deckIds != null && !deckIds.isEmpty()) {
                                ArrayList<Note> noteList = new ArrayList<Note>();
                                noteList.add(note);
                                ArrayList<Deck> deckList = new ArrayList<Deck>();
                                for (String deckId : deckIds) {
                                    Deck deck = DataLoadingService.getDeck(deckId);
                                    if (deck != null) {
                                        deckList.add(deck);
                                    }
                                }
                                if (!deckList.isEmpty()) {
                                    DatabaseController.addNotesToDecks(activity, noteList, deckList);
                                }
                            }
                            // Jumps to the first page once the edited copy has been saved.
                            viewPager.setCurrentItem(0);
                        }
                    }
                }
            }
        } else if (requestCode == 21) {
            //set location callback, intent contains selected venue
            if (resultCode == RESULT_OK && intent != null) {
                // The picker returns the chosen venue as a Serializable extra.
                Venue venue = (Venue) intent.getSerializableExtra("venue");
                Logger.logDebug("DetailLayoutActivity", "after setting location,get venue is=" + venue);
                if (venue != null) {

                    Note note = adapter.getNote(viewPager.getCurrentItem());
                    // Coordinates are stored scaled by 10^4 and rounded, in latitude and
                    // longitude. For example, latitude 45.46427 is stored as 454643.
                    note.latitude = Math.round(venue.latitude * 10000.0);
                    note.longitude = Math.round(venue.longitude * 10000.0);
                    note.address = venue.address;
                    DatabaseController.saveVenue(activity, note, venue);
                    // The page shown drops the venue it cached before it can write it back.
                    ((DetailFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem())).refreshLocation();
                }
            }
            // Set for any result of request 21, cancelled ones included, so the next
            // onDataSetChanged refreshes the current page's location.
            needsRefresh = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
        }
        if (navigationStack != null)
            navigationStack.clear();
        inNestedBrowse = false;

        SearchResultService.removeListener(this);
        DataLoadingService.removeListener(this);

        if (viewPager != null)
            viewPager.removeAllViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the soft keyboard so it does not stay up over the next screen.
        hideKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideKeyboard();
        int itemId = item.getItemId();
        switch (itemId) {

            case android.R.id.home:
                AnalyticsTracker.logEvent(activity, "Click_GlobalTopBar_Back");
                // In full-screen mode, Up only leaves full screen.
                if (fullScreenMode) {
                    restoreDetailView();
                    fullScreenMode = false;
                    break;
                }
                if (VersionUtils.isLollipopOrLater()) {
                    // finishAfterTransition plays the return transition on Lollipop and later.
                    finishAfterTransition();
                } else
                    finish();
                break;

            case R.id.menu_set_as:
                setAsWallpaper();

                break;

            case R.id.menu_print:
                printPhoto();
                break;

            case R.id.menu_aviary:
              editWithAviary();
                break;

            case R.id.menu_delete:
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBar3DotMenuDelete");
                confirmDelete();

                break;

            case R.id.menu_share:
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBarShareIcon");
                shareCurrentPhoto();
                break;

        }

        return true;
    }

    @Override
    public void onBackPressed() {
        AnalyticsTracker.logEvent(activity, "Click_Global_Back");
        if (fullScreenMode) {
            fullScreenMode = false;
            restoreDetailView();
        } else {
            if (inNestedBrowse) {
                if (navigationStack != null && !navigationStack.isEmpty()) {
                    NavigationEntry entry = navigationStack.pop();
                    int position;
                    // An entry restores its parent level: its note again heads nestedNotes, the
                    // list becomes that note's related notes, and the saved page is selected. An
                    // entry with a null note falls through and closes the screen.
                    if (entry.note != null) {
                        // The entry's note is again the one whose related notes are shown.
                        nestedNotes.set(0, entry.note);
                        ArrayList<Note> notes = DataLoadingService.queryNotes(entry.note);
                        adapter = new NotePagerAdapter(getSupportFragmentManager(), notes, this, this);
                        viewPager.setAdapter(adapter);
                        position = entry.position;
                        viewPager.setCurrentItem(position);
                        return;
                    }
                } else {
                    // An empty stack means the first nested level is showing, so the source list
                    // comes back at the position saved when nesting began. A position out of range
                    // leaves the pager on page 0.
                    adapter = new NotePagerAdapter(getSupportFragmentManager(), getNotes(), this, this);
                    viewPager.setAdapter(adapter);
                    int pos = 0;
                    if (dataSource == 1) {
                        pos = SearchResultService.getPosition();
                    } else
                        pos = DataLoadingService.getLoadingState();
                    if (pos >= 0 && pos < adapter.getCount())
                        viewPager.setCurrentItem(pos);
                    inNestedBrowse = false;
                    if (navigationStack != null)
                        navigationStack.clear();
                    return;
                }

            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View currentTab) {
        hideKeyboard();

        switch (currentTab.getId()) {
            case R.id.iv_image:
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_Photo");
                // The flag is static, so pages scrolled in while in full-screen mode also open
                // hidden.
                DetailFragment.contentHidden = true;
                fullScreenMode = true;
                if (findViewById(R.id.top_bar) != null) {
                    findViewById(R.id.top_bar).setVisibility(View.GONE);
                }
                DetailFragment fragment = (DetailFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.hideContent();
                }
                break;

            case R.id.iv_back:
                AnalyticsTracker.logEvent(activity, "Click_GlobalTopBar_Back");
                if (fullScreenMode) {
                    fullScreenMode = false;
                    restoreDetailView();
                    break;
                }
                finish();
                break;

            case R.id.iv_option:
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBar3DotMenu");
                LayoutInflater inflater = LayoutInflater.from(activity);
                View menuView = inflater.inflate(R.layout.layout_detail_page_action_menu, null);
                int width = (int) getResources().getDimensionPixelOffset(R.dimen.action_menu_width);

                // Focusable, with outside touches enabled and a background set, so a tap outside
                // dismisses the popup.
                actionMenu = new PopupWindow(menuView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                actionMenu.setFocusable(true);
                actionMenu.setOutsideTouchable(true);
                actionMenu.setBackgroundDrawable(new BitmapDrawable());

                ((SelretraTextView) menuView.findViewById(R.id.tv_action_add_note)).setOnClickListener(this);
                ((SelretraTextView) menuView.findViewById(R.id.tv_action_delete_card)).setOnClickListener(this);
                ((SelretraTextView) menuView.findViewById(R.id.tv_action_set_as)).setOnClickListener(this);
                TextView printView = (TextView) menuView.findViewById(R.id.tv_action_print);
                if (printHelper != null) {
                    // Print is offered only when PrintHelper reports system print support.
                    if (PrintHelper.systemSupportsPrint()) {
                        printView.setVisibility(View.VISIBLE);
                        printView.setOnClickListener(this);
                    } else {
                        printView.setVisibility(View.GONE);
                    }
                }

                // The popup opens to the left of and above the anchor. xOffset is the menu width
                // plus 16 dp, and y is 8 dp minus the bar height. For example, at 2x density with
                // a 180 px menu and a 112 px bar, that gives x = -212 and y = -96.
                int px_more_width = getResources().getDimensionPixelOffset(R.dimen.action_menu_width);
                int dp_more_width = ScreenUtils.pxToDp(activity, px_more_width);
                int px_action_bar_height = getResources().getDimensionPixelOffset(R.dimen.layout_size_tools_bar_height);
                float dp_offset_y = 8.0F;
                int px_offset_y = ScreenUtils.dpToPx(activity, dp_offset_y);
                int dp_padding = 8;
                int xOffset = px_more_width + ScreenUtils.dpToPx(activity, dp_padding << 1);
                actionMenu.showAsDropDown(currentTab, -xOffset, -px_action_bar_height + px_offset_y);
                break;
            case R.id.iv_share:
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBarShareIcon");
                shareCurrentPhoto();
                break;

            case R.id.iv_aviary_edit:
               editWithAviary();
                break;

            case R.id.iv_picture:
                restoreDetailView();
                break;

            case R.id.vtv_address:
            case R.id.tv_location: {
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_ChangeLocation");
                // When the tapped text is empty or the hint, the picker is seeded from the stored
                // venue address, or failing that from the note's scaled coordinates and address.
                String currAddress = ((TextView) currentTab).getText().toString();
                Intent intent = new Intent(this, LocationExploreActivity.class);

                String hint = getResources().getString(R.string.set_location);
                if (TextUtils.isEmpty(currAddress) || currAddress.equals(hint)) {
                    Note curNote = adapter.getNote(viewPager.getCurrentItem());
                    if (curNote != null) {

                        Venue venue = DatabaseController.getVenue(activity, curNote.noteId);
                        if (venue != null) {
                            intent.putExtra("full_address", venue.address);
                        } else {
                            intent.putExtra("lat", curNote.latitude);
                            intent.putExtra("lng", curNote.longitude);
                            intent.putExtra("full_address", curNote.address);
                        }
                    }
                } else
                    intent.putExtra("full_address", currAddress);
                // The chosen venue returns through onActivityResult as request 21.
                startActivityForResult(intent, 21);

                DetailFragment current = (DetailFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (current != null) {
                    current.resetEditing();
                }
                break;
            }

            case R.id.tv_action_add_note:
                // The popup is dismissed before the pages rebuild.
                if (actionMenu != null && actionMenu.isShowing()) {
                    actionMenu.dismiss();
                }
                // The current page is rebuilt expanded: its note editor takes focus with the keyboard up.
                adapter.setExpandedPosition(viewPager.getCurrentItem());
                adapter.setExpanded(true);
                adapter.notifyDataSetChanged();
                break;

            case R.id.tv_action_set_as:
                setAsWallpaper();
                break;

            case R.id.tv_action_print:
                printPhoto();
                break;

            case R.id.tv_action_delete_card:
                AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBar3DotMenuDelete");
                if (actionMenu != null && actionMenu.isShowing()) {
                    actionMenu.dismiss();
                }
                confirmDelete();
                break;
            default:
                break;
        }
    }

    private void restoreDetailView() {
        // Undoes full-screen mode. The static flag is cleared, so neighbor pages show their
        // content again as they scroll in.
        DetailFragment.contentHidden = false;
        if (findViewById(R.id.sv_content) != null) {
            findViewById(R.id.sv_content).setVisibility(View.VISIBLE);
        }
        fullScreenMode = false;
        if (findViewById(R.id.top_bar) != null) {
            findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
        }
        DetailFragment fragment = (DetailFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.showContent();
        }
    }

    private void setAsWallpaper() {
        AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBar3DotMenuSetAs");
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
        }

        // ACTION_ATTACH_DATA with a file URI lets the user pick which app uses the image, for
        // example as wallpaper. With no image path, no chooser opens.
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String path = getCurrentImagePath();
        if (!TextUtils.isEmpty(path)) {
            intent.setDataAndType(toFileUri(path), "image/*");
            intent.putExtra("mimeType", "image/*");
            startActivity(Intent.createChooser(intent, getText(R.string.set_as)));
        }
    }

    private void printPhoto() {
        AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBar3DotMenuPrint");
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
        }
        String path;
        if (printHelper != null) {
            // The image is scaled to fit the page. A missing file is only logged.
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            Note note = adapter.getNote(viewPager.getCurrentItem());

            path = getCurrentImagePath();
            String text = note.text;

            if (!TextUtils.isEmpty(path)) {
                try {
                    String jobName = "";
                    // The print job is named after the note text, or after the app name when it is
                    // empty.
                    if (TextUtils.isEmpty(text)) {
                        jobName = getString(R.string.app_name);
                    } else {
                        jobName = text;
                    }

                    printHelper.printBitmap(jobName, toFileUri(path));
                } catch (FileNotFoundException e) {
                    Logger.logDebug("DetailLayoutActivity", "File not found");
                }
            }
        }

    }

    private void editWithAviary() {
        // Launches the photo editor on the current image, with its output set to a new file in
        // DCIM.
        AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBarAviaryEditIcon");
        Intent newIntent = new Intent(this, FeatherActivity.class);
        Uri input = null;
        Uri output = null;
        String path = getCurrentImagePath();
        if (!TextUtils.isEmpty(path)) {
            input = Uri.parse(path);
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(activity, R.string.tip_no_external_storage, Toast.LENGTH_LONG).show();
            } else {
                // The output name follows the pattern yyyyMMdd_HHmmss plus .jpg. When storage is
                // not mounted, a toast is shown, but the editor still starts with a null output.
                photoFileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance()) + ".jpg";
                photoPath = Environment.getExternalStorageDirectory() + File.separator +
                        Environment.DIRECTORY_DCIM + File.separator + photoFileName;
                output = Uri.parse(photoPath);
            }
            String secret = getResources().getString(R.string.aviary_secret);

            newIntent.setData(input);
            newIntent.putExtra("extra-api-key-secret", secret);
            newIntent.putExtra("white-label", true);
            newIntent.putExtra("output", output);
            startActivityForResult(newIntent, 32);
            // Set right after the launch, but before the result can arrive, so onActivityResult
            // can read the note's text, color and decks.
            editedNote = adapter.getNote(viewPager.getCurrentItem());
        }
    }

    @Override
    public final void onDataSetChanged() {
        Logger.logDebug("DetailLayoutActivity", "onDataSetChanged isRefreshing=" + isRefreshing);
        if (activity != null && !activity.isFinishing() && isRefreshing) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // In nested mode the list is reloaded for the current level: the related notes
                    // of nestedNotes[0] (the pages' related strips run queries of their own).
                    if (inNestedBrowse) {
                        // The nested list is reloaded for nestedNotes[0]. The entry popped is
                        // pushed back, so the stack and the current page end up as they were.
                        if (navigationStack == null || navigationStack.isEmpty()) {
                            adapter.notes = DataLoadingService.queryNotes(nestedNotes.get(0));
                            adapter.notifyDataSetChanged();
                        } else {
                            int pos = viewPager.getCurrentItem();
                            NavigationEntry entry = navigationStack.pop();
                            adapter.notes = DataLoadingService.queryNotes(nestedNotes.get(0));
                            adapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(pos);
                            navigationStack.push(entry);
                        }
                    } else {
                        // At the top level the list is refetched and any expanded editor is
                        // collapsed. The page in view then refreshes its content.
                        adapter.notes = getNotes();
                        adapter.setExpanded(false);
                        adapter.notifyDataSetChanged();

                        int count = adapter.getCount();
                        if (count > 0) {
                            int index = viewPager.getCurrentItem();
                            DetailFragment fragment = (DetailFragment) adapter.instantiateItem(viewPager, index);
                            fragment.refreshContent();
                        }
                    }

                    if (aviaryEditPending) {
                        AnalyticsTracker.logEvent(activity, "Click_CardDetail_TopBarFinishAviaryEdit");
                        aviaryEditPending = false;
                    }

                    // Closes the screen once the list is empty, for example after the last note is
                    // deleted.
                    if (adapter.notes == null || adapter.notes.isEmpty())
                        finish();

                    if (needsRefresh) {
                        int count = adapter.getCount();
                        if (count > 0) {
                            int curIndex = viewPager.getCurrentItem();
                            DetailFragment fragment = (DetailFragment) adapter.instantiateItem(viewPager, curIndex);
                            if (fragment != null) {
                                fragment.refreshLocation();
                            }
                        }
                        needsRefresh = false;
                    }
                }
            });
        }
    }

    @Override
    public final void onFinish() {
        if (activity != null && !activity.isFinishing()) {
            if (getNotes() == null || getNotes().isEmpty()) {
                finish();
            }
            runOnUiThread(new Thread() {
                @Override
                public final void run() {
                    adapter = new NotePagerAdapter(getSupportFragmentManager(), getNotes(), DetailLayoutActivity.this, DetailLayoutActivity.this);
                    viewPager.setAdapter(adapter);
                }
            });
        }
    }

    private String getCurrentImagePath() {
        // Returns null when there is no adapter or no note at the current page. Callers check for
        // an empty path before using it.
        String path = null;
        if (adapter != null) {
            Note note = adapter.getNote(viewPager.getCurrentItem());
            if (note != null)
                path = note.imagePath;
        }
        return path;
    }

    private ArrayList<Note> getNotes() {
        // Unknown dataSource values fall back to DataLoadingService, just as 0 does.
        ArrayList<Note> notes = null;
        switch (dataSource) {
            case 0:
                notes = DataLoadingService.getNotes();
                break;

            case 1:
                notes = SearchResultService.getResults();
                break;

            default:
                notes = DataLoadingService.getNotes();
                break;
        }
        return notes;
    }

    private static Uri toFileUri(String path) {
        File image_file = new File(path);
        return Uri.fromFile(image_file);
    }

    private void confirmDelete() {
        // Both branches offer the same delete and cancel actions and differ only in how the dialog
        // builder creates its title.
        if (VersionUtils.isLollipopOrLater()) {
            new DialogBuilder(activity).createWithTitle(R.string.title_delete_photo_note)
                    .setPositiveButton(R.string.action_delete_card, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.logEvent(activity, "Click_CardDetail_SubmitDeletePhotoInDialog");
                            String url = getCurrentImagePath();
                            Logger.logDebug("DetailLayoutActivity", "deleted card image url is===>" + url);
                            if (!TextUtils.isEmpty(url)) {
                                if (adapter != null) {
                                  //此处完成删除照片
                                    Note note = adapter.getNote(viewPager.getCurrentItem());
                                    // The note is reread from the database by id. A note without
                                    // an id keeps the adapter copy, fails the next check, and
                                    // nothing is deleted.
                                    if (!TextUtils.isEmpty(note.noteId)) {
                                        note = DatabaseController.getNote(activity, note.noteId);
                                    }
                                    if (note != null && !TextUtils.isEmpty(note.noteId)) {
                                        Logger.logDebug("DetailLayoutActivity", "deleted note id===>" + note.noteId);
                                        // The database row goes first, then the image file. The
                                        // media row is removed only after the file itself is gone.
                                        DatabaseController.deleteNote(activity, note.noteId);
                                        Logger.logDebug("DetailLayoutActivity", "======deleted======");
                                        File imageFile = new File(url);
                                        if (imageFile.exists()) {
                                            boolean deleteSuccess = imageFile.delete();

                                            // note.mediaId is used as the MediaStore _ID. The
                                            // media row is deleted only when the file delete
                                            // succeeded.
                                            if (deleteSuccess) {
                                                DetailLayoutActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        MediaStore.Images.Media._ID + "=?",
                                                        new String[]{note.mediaId + ""});
                                            }
                                        }
                                        // Lets the data service's next change notification reload
                                        // the list without the deleted note.
                                        isRefreshing = true;
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.deck_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.logEvent(activity, "Click_CardDetail_CancelDeletePhotoInDialog");
                        }
                    }).create().show();
        } else {
            DialogBuilder m_dialog = new DialogBuilder(activity);
            m_dialog.createMaterialWithTitle(R.string.title_delete_photo_note)
                    .setPositiveButton(R.string.action_delete_card, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.logEvent(activity, "Click_CardDetail_SubmitDeletePhotoInDialog");
                            String url = getCurrentImagePath();
                            Logger.logDebug("DetailLayoutActivity", "deleted card image url is===>" + url);
                            if (!TextUtils.isEmpty(url)) {
                                if (adapter != null) {
                                    Note note = adapter.getNote(viewPager.getCurrentItem());
                                    // Same steps as the Lollipop branch: reread by id, delete the
                                    // row, the file, then the media row.
                                    if (!TextUtils.isEmpty(note.noteId)) {
                                        note = DatabaseController.getNote(activity, note.noteId);
                                    }
                                    if (note != null && !TextUtils.isEmpty(note.noteId)) {
                                        Logger.logDebug("DetailLayoutActivity", "deleted note id===>" + note.noteId);
                                        DatabaseController.deleteNote(activity, note.noteId);
                                        Logger.logDebug("DetailLayoutActivity", "======deleted======");
                                        File imageFile = new File(url);
                                        if (imageFile.exists()) {
                                            boolean deleteSuccess = imageFile.delete();

                                            if (deleteSuccess) {
                                                DetailLayoutActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        MediaStore.Images.Media._ID + "=?",
                                                        new String[]{note.mediaId + ""});
                                            }
                                        }

                                        isRefreshing = true;
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.deck_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.logEvent(activity, "Click_CardDetail_CancelDeletePhotoInDialog");
                        }
                    }).create().show();
        }
    }

    private void shareCurrentPhoto() {
        // Both listeners do nothing. The dialog reports the chosen app through onAppSelected.
        DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {

            }
        };

        DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

            }
        };
        ShareDialog shareDialog = new ShareDialog(this, mOnDismissListener, mOnCancelListener, this);
        Note note = adapter.getNote(viewPager.getCurrentItem());
        if (note != null) {
            Venue venue = DatabaseController.getVenue(this, note.noteId);
            // The flag is true only when the note has no text, no venue and no address text. If
            // the current note is null, no dialog is shown.
            if (TextUtils.isEmpty(note.text) && venue == null && TextUtils.isEmpty(note.address))
                shareDialog.showOptions(true);
            else
                shareDialog.showOptions(false);
        }
    }

    @Override
    public final void onAppSelected(ResolveInfo info, boolean isImageOnly) {
        Intent share = new Intent();
        share.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        share.setType("image/*");
        Note note = adapter.getNote(viewPager.getCurrentItem());

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        if (isImageOnly) {
            File f = new File(note.imagePath);
            uriList.add(Uri.fromFile(f));
        } else {
            Bitmap bgBitmap = ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(note.imagePath));
            Venue venue = DatabaseController.getVenue(activity, note.noteId);
            if (venue == null) {
                venue = new Venue();
            }
            // The note's address replaces the venue's before rendering. A blank Venue stands in
            // when none is stored.
            venue.address = note.address;
            Bitmap bitmap = ShareImage.renderPhotoNoteCard(this, bgBitmap, venue, note);
            Uri uri = ShareImage.saveBitmapToShareUri(bitmap);
            if (uri != null) {
                uriList.add(uri);
            }
        }

        if (!uriList.isEmpty()) {
            // At most one URI is added above, so a single stream is sent with ACTION_SEND.
            if (uriList.size() > 1) {
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            } else {
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
            }
            startActivity(share);
        }
    }

    @Override
    public final void onCountChanged(int position) {
        AnalyticsTracker.logEvent(activity, "Click_CardDetail_MorePhotoItem");

        int pos = viewPager.getCurrentItem();

        if (inNestedBrowse == true) {
            NavigationEntry entry = new NavigationEntry();
            // remove(0) takes out the current parent and the add below puts in the new one, so
            // nestedNotes keeps exactly one note.
            entry.note = nestedNotes.remove(0);
            entry.position = pos;
            navigationStack.push(entry);
        } else {
            // Entering from the top level clears any leftover state and saves the position in the
            // service for the final back.
            if (navigationStack == null) {
                navigationStack = new Stack<DetailLayoutActivity.NavigationEntry>();
            } else {
                navigationStack.clear();
            }
            if (nestedNotes == null) {
                nestedNotes = new ArrayList<Note>();
            } else {
                nestedNotes.clear();
            }
            if (dataSource == 1) {
                SearchResultService.setPosition(pos);
            } else {
                DataLoadingService.setLoadingState(pos);
            }
            inNestedBrowse = true;
        }

        Note note = adapter.getNote(pos);
        nestedNotes.add(note);
        ArrayList<Note> notes = DataLoadingService.queryNotes(note);
        adapter = new NotePagerAdapter(getSupportFragmentManager(), notes, this, this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
    }

    /**
     * One saved nested level: the note whose related list was shown, and the page that was in
     * view.
     */
    private static final class NavigationEntry {
        public Note note;
        public int position;
    }

    private void hideKeyboard() {
        // Only acts when a note editor is found and attached to a window. It is made unfocusable
        // before the keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) (activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        if (viewLookup.id(R.id.et_note).getView() != null && viewLookup.id(R.id.et_note).getView().getWindowToken() != null) {
            viewLookup.id(R.id.et_note).getEditText().setFocusable(false);
            imm.hideSoftInputFromWindow(viewLookup.id(R.id.et_note).getView().getWindowToken(), 0);
        }
    }
}
