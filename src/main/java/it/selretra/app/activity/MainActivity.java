/*
 * Runs the app's main screen: a toolbar with a folder drop-down, a left drawer listing decks, a
 * bottom toggle bar that switches the main area between 3, 5 and 7 column photo grids and
 * PhotoLytics, a camera button and a quick-note button. onCreate wires the views, the drawer
 * fragment's listeners and two broadcast receivers, then starts DataSyncService; its onDataChanged
 * callback restores the saved layout and starts DataLoadingService. The fields selectedDeck,
 * selectedBucket, title, sortDirection and showUnfiled describe what is in view and are passed to
 * DataLoadingService.reloadData when content is reloaded. selectMode, allPhotos and
 * bottomBarsHidden hold the UI mode that back handling, toolbar clicks and grid callbacks read.
 */
package it.selretra.app.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.appsflyer.AppsFlyerLib;

import it.selretra.app.R;
import it.selretra.app.adapter.AlbumDropDownAdapter;
import it.selretra.app.adapter.NoteSelectionAdapter;
import it.selretra.app.adapter.PhotosAndNotesAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.Deck;
import it.selretra.app.callback.NameListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.db.UpdateManager;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.fragment.AddQuickNoteFragment;
import it.selretra.app.fragment.DeckListFragment;
import it.selretra.app.fragment.GridLayoutFragment;
import it.selretra.app.fragment.PhotoLyticsFragment;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.loader.DefaultDataLoader;
import it.selretra.app.model.Direction;
import it.selretra.app.receiver.CameraUsedReceiver;
import it.selretra.app.receiver.ConnectivityChangeReceiver;
import it.selretra.app.service.DailyCheckService;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.service.DataSyncService;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.PreferenceUtil;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.CustomToast;
import it.selretra.app.widgets.DialogBuilder;
import it.selretra.app.widgets.TutorialDialog;
import it.selretra.app.widgets.SelretraGridView;
import it.selretra.app.widgets.SelretraTextView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * TargetApi(21) lets Lollipop-only calls such as setElevation and setStatusBarColor compile; at
 * run time each of them sits inside a VersionUtils.isLollipop() check.
 */
@TargetApi(21)
@SuppressLint("Recycle")
public class MainActivity extends BaseActivity implements LocationListener, Toolbar.OnMenuItemClickListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
        NoteSelectionAdapter.SelectionListener, AlbumDropDownAdapter.OnAlbumSelectedListener,
        NameListener, DataSyncService.SyncListener, SelretraGridView.ProgressListener, SelretraGridView.ToolbarListener {

    /**
     * Set by onNameChanged when the deck in view stops matching; onResume then calls
     * resetToDefaultGrid and clears it, so the view rebuild waits until the activity is back in
     * front.
     */
    private boolean pendingReset = false;
    /**
     * True while the grid is in multi-select. onSelectionActiveChanged sets and clears it,
     * exitMultiSelect clears it, and it changes what toolbar items, the back key and onProgress
     * do.
     */
    private boolean selectMode = false;
    /**
     * True when neither a deck nor a folder is in view. onBackPressed uses it to choose between
     * returning to the default grid and the two-press exit.
     */
    private boolean allPhotos = true;
    /**
     * Index of the folder last picked in the drop-down; 0 is the all-photos row. It is reapplied
     * to a freshly built adapter each time the list opens and reset to 0 by resetToDefaultGrid.
     */
    private int dropDownSelection = 0;
    /**
     * Newest first by default. The sort popup flips it, each reload passes it on, and
     * onDataChanged sends its toString() to DataLoadingService.
     */
    Direction sortDirection = Direction.DESC;
    /**
     * State of the unfiled-photos box in the sort popup when no deck is in view. Folder and
     * all-photos reloads pass it; deck reloads always pass false instead.
     */
    boolean showUnfiled = false;
    /**
     * Seeded from selectedDeck.hideStatus when the sort popup opens and compared with the incoming
     * value in onCheckedChanged, so an event that does not change the state returns early.
     */
    private boolean hideDeckChecked = false;
    /**
     * True once the quick-note button has been slid up for a non-empty selection; cleared when
     * select mode ends. onBackPressed checks it before looking for an add-note fragment.
     */
    private boolean addNoteVisible = false;
    /**
     * Set when the drawer is opened from the navigation icon, so the fully open slide is not also
     * logged as a swipe; the slide callback clears it again.
     */
    private boolean drawerOpenedByUser = false;
    /**
     * Opens a two-second window in which a second back press leaves the screen.
     */
    private boolean backPressedOnce = false;
    /**
     * Set by onHide and cleared by onShow. Code that switches the view calls onShow when it is
     * true, so the toggle bar and camera button do not stay slid away.
     */
    private boolean bottomBarsHidden = false;
    private DrawerLayout drawerLayout;
    private AQuery viewFinder;
    private AlbumDropDownAdapter folderAdapter;
    private PopupWindow sortPopup;
    private View dropDownMenuList;
    private View dropDownLayout;
    private ListView dropDownListView;
    View maskView;
    private String title;
    private Resources resources;
    private SelretraTextView titleView;
    ImageView arrowImage;
    /**
     * Non-cancelable indexing dialog made in onSyncStarted; onDataChanged and onDestroy dismiss it
     * when it is showing.
     */
    private ProgressDialog progressDialog;
    private View toggleMenus;
    private View addQuickNoteButton;
    FloatingActionButton createCardButton;
    Toolbar toolbar;
    private TextView indicatorText;
    private View indicatorView;
    /**
     * Drawer contents, built once in onCreate; its adapter and My Photos view are fetched again
     * whenever the drawer selection must change.
     */
    DeckListFragment deckListFragment;
    private LocationManager locationManager;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy; the null checks
     * there guard a destroy that comes before registration.
     */
    private IndicatorReceiver indicatorReceiver;
    private TitleChangeReceiver titleChangeReceiver;

    /**
     * null means the folder or all-photos view. The all-decks row stores a new Deck here rather
     * than null, so the many "selectedDeck != null" checks put that view in deck mode too.
     */
    public Deck selectedDeck;
    /**
     * Folder picked in the drop-down; null for all photos. The deck click and resetToDefaultGrid
     * clear it.
     */
    Bucket selectedBucket;
    Context context;
    /**
     * Reassigned from several places: the clicked list's own adapter, a fresh adapter in the
     * long-click handler, and the drawer fragment's adapter after a hide change or selection
     * refresh.
     */
    PhotosAndNotesAdapter deckAdapter;

    /**
     * Order matters here: the activity registers as a sync listener before starting
     * DataSyncService, so callbacks fired once the service starts find it. All views are looked up
     * before the drawer fragment and receivers are set up, because their callbacks use those
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent dataService = new Intent(this, DataSyncService.class);
        DataSyncService.addListener(this);
        startService(dataService);
        context = this;
        viewFinder = new AQuery(this);
        resources = this.context.getResources();
        title = getString(R.string.all_photos);
        RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg_toggle_menus);
        rg.setOnCheckedChangeListener(this);
        toggleMenus = findViewById(R.id.toggle_menus);
        // touchBlocker returns true for every event, so touches that land on the bar itself are
        // consumed there.
        toggleMenus.setOnTouchListener(touchBlocker);
        dropDownLayout = findViewById(R.id.layout_drop_down_menu);
        addQuickNoteButton = this.findViewById(R.id.add_quick_note);
        addQuickNoteButton.setOnClickListener(this);
        titleView = (SelretraTextView) dropDownLayout.findViewById(R.id.vtv_title);
        arrowImage = (ImageView) this.dropDownLayout.findViewById(R.id.iv_indicator_arrow);
        dropDownLayout.setOnClickListener(this);
        dropDownMenuList = findViewById(R.id.drop_down_menu_list);
        dropDownListView = (ListView) findViewById(R.id.lv_drop_down_menu);
        maskView = findViewById(R.id.fl_mask);
        maskView.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The navigation icon opens the drawer or, in select mode, cancels the selection; both
        // paths go through onHomeButtonClick.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_left_drawer));
        toolbar.inflateMenu(R.menu.activity_main);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onHomeButtonClick();
            }
        });
        toolbar.setOnMenuItemClickListener(this);
        createCardButton = (FloatingActionButton) findViewById(R.id.iv_create_card);
        createCardButton.setOnClickListener(this);
        indicatorText = (TextView)findViewById(R.id.tv_indicator);
        indicatorView = findViewById(R.id.indicator);


        View leftDrawer = findViewById(R.id.left_drawer);
        // The drawer is sized from the screen rather than the layout: a 1080 px wide screen with a
        // 168 px margin gives a 912 px wide drawer.
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int draweroffset = resources.getDimensionPixelSize(R.dimen.left_drawer_margin);
        DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) leftDrawer.getLayoutParams();
        drawerParams.width = screenWidth - draweroffset;
        leftDrawer.setLayoutParams(drawerParams);
        AppsFlyerLib.a(getApplicationContext());

        drawerLayout = (DrawerLayout) viewFinder.id(R.id.drawer_layout).getView();
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // This listener returns false for every event, so it never consumes touches and
        // DrawerLayout handles them as usual.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int state) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Any drawer movement hides the soft keyboard, so a keyboard left open by the main
                // screen does not sit over the deck list.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
                // An offset of exactly 1.0 means fully open and 0.0 fully closed; offsets in
                // between log nothing. An opening started from the icon is logged in
                // onHomeButtonClick, so here the flag is only cleared.
                if (slideOffset == 1.0f) {
                    if (!drawerOpenedByUser) {
                        AnalyticsTracker.logEvent(context, "Swipe_Home_OpenLeftDrawer");
                    } else {
                        drawerOpenedByUser = false;
                    }
                } else if (slideOffset == 0.0f) {
                    AnalyticsTracker.logEvent(context, "Swipe_Home_CloseLeftDrawer");
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The deck-list tutorial is shown at most once: the flag is saved even when the
                // activity is finishing and the dialog is skipped.
                boolean hasShownDeckListTutorial = Prefs.loadBoolean(context, "tutorial_deck_list_finished", false);
                if (!hasShownDeckListTutorial) {
                    if (!isFinishing()) {
                        new TutorialDialog(context).showTutorial(0);
                    }
                    Prefs.saveBoolean(context, "tutorial_deck_list_finished", true);
                }
                // close the folder drop-down menu when the drawer opens
                if (dropDownMenuList != null && dropDownMenuList.getVisibility() == View.VISIBLE) {
                    closeDropDownMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
        // commitAllowingStateLoss lets the transaction go through even if state has already been
        // saved, at the cost of it not being restored.
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        deckListFragment = new DeckListFragment();
        deckListFragment.setDeckListener(this);
        fm.replace(R.id.left_drawer, deckListFragment).commitAllowingStateLoss();
        // Handles a tap on a deck row in the drawer: it sets the deck state, switches the toolbar
        // to deck mode, colours the bars, shows a 3-row grid for the deck and reloads its data.
        final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id) {
                // The adapter comes from the list that was tapped, so getChild returns that list's
                // own row item.
                deckAdapter = (PhotosAndNotesAdapter) expandableListView.getExpandableListAdapter();
                final Object deckItem = deckAdapter.getChild(groupPosition, childPosition);
                if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                selectedBucket = null;
                final Deck clickedDeck = (Deck) deckItem;
                // Row 0 is the all-decks entry. It gets an empty Deck and the all_decks title;
                // every other row stores the tapped deck and shows its name.
                if (childPosition == 0) {
                    selectedDeck = new Deck();
                    title = getString(R.string.all_decks);
                    AnalyticsTracker.logEvent(context, "Click_LeftDrawer_AllNotesFromDeck");
                } else {
                    selectedDeck = clickedDeck;
                    title = clickedDeck.deckName;
                    AnalyticsTracker.logEvent(context, "Click_LeftDrawer_DeckItem");
                }

                // Select mode is left before the toolbar menu is replaced, so the grid and camera
                // button return to their normal state first.
                if (selectMode) {
                    exitMultiSelect();
                }

                setToolbarMenu(true);
                int resId = R.color.basic_photo_notes_color;
                // Named decks take their own colour. The all-decks view and
                // nameless decks keep the photo-notes colour.
                if (selectedDeck != null && !TextUtils.isEmpty(selectedDeck.deckName)) {
                    if (!selectedDeck.deckName.equals(getString(R.string.all_decks)))
                        resId = colorForDeck(selectedDeck.color);
                }
                // An empty title with noDrop true hides the folder drop-down and blanks the
                // toolbar title; the deck name reaches the grid through setDeckInfo or the
                // fragment arguments instead.
                updateTitle("", true);
                setBarColors(resId, resId);

                // An existing grid is reused and set to 3 rows; otherwise a new one is committed
                // with rows, deck name and colour as arguments and this activity as its selection,
                // toolbar and progress listener.
                Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                if (main instanceof GridLayoutFragment) {
                    ((GridLayoutFragment) main).setRows(3);
                    ((GridLayoutFragment) main).setDeckInfo(title, resId, MainActivity.this);
                } else {
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    GridLayoutFragment gFragment = new GridLayoutFragment();
                    Bundle args = new Bundle();
                    args.putInt("rows", 3);
                    args.putString("deck_name", title);
                    args.putInt("deck_color_res_id", resId);
                    gFragment.setArguments(args);
                    gFragment.setSelectionListener(MainActivity.this);
                    gFragment.setToolbarListener(MainActivity.this);
                    gFragment.setProgressListener(MainActivity.this);
                    fm.replace(R.id.main, gFragment).commitAllowingStateLoss();
                }
                // Deck reloads always pass false for the unfiled flag, whatever the popup checkbox
                // last held.
                DefaultDataLoader moriginalLoader = new DefaultDataLoader();
                DataLoadingService.reloadData(moriginalLoader, selectedDeck, sortDirection, false);
                // The bars are brought back so a deck opened after scrolling does not leave them
                // hidden.
                if (bottomBarsHidden) {
                    onShow();
                }
                // allPhotos false makes the next back press return to the default grid instead of
                // starting the exit prompt.
                allPhotos = false;
                // Clears the My Photos or Explore highlight in the drawer, since a deck row is now
                // the current selection.
                if (selectedMenuView != null) {
                    selectedMenuView.setSelected(false);
                    selectedMenuView = null;
                }

                // setSelectedDeck gets the tapped row's own deckId, so for row 0 the all-decks row
                // item is marked, not the empty Deck stored in selectedDeck.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deckAdapter.setSelectedDeck(clickedDeck.deckId);
                        deckAdapter.notifyDataSetChanged();
                    }
                });
                // The grid-size toggle bar is hidden in deck view; resetToDefaultGrid makes it
                // visible again.
                if (toggleMenus != null) {
                    toggleMenus.setVisibility(View.GONE);
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        };
        // Long-pressing a deck row asks whether to hide or unhide that deck. Group rows and the
        // all-decks row are ignored and return false.
        final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                deckAdapter = new PhotosAndNotesAdapter(MainActivity.this.context);
                // The long-click id is a packed position; only child rows are handled, and only
                // when the child index is above 0.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    if (childPosition > 0) {
                        AnalyticsTracker.logEvent(MainActivity.this.context, "LongClick_LeftDrawer_DeckItem");
                        // The adapter made above has no all-decks row, so the clicked deck is
                        // at childPosition - 1.
                        final Deck relatedDeck = (Deck) MainActivity.this.deckAdapter.getChild(0, childPosition - 1);
                        // hideStatus 0 gets the hide dialog and any other value the unhide dialog.
                        // In each case the two branches differ only in which DialogBuilder method
                        // builds the dialog: the Material one below Lollipop.
                        if (relatedDeck.hideStatus == 0) {
                            Logger.logDebug("MainActivity", relatedDeck.describe());
                            if (!VersionUtils.isLollipop()) {
                                //Set a dialog to hide deck
                                new DialogBuilder(MainActivity.this.context)
                                        .createMaterialWithTitleAndMessage(R.string.title_deck_hide, R.string.deck_hide)
                                        .setPositiveButton(MainActivity.this.getResources().getText(R.string.hide_deck),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // After the database call, the drawer adapter is
                                                // reloaded and the main content reloaded for
                                                // whatever is in view, using the same steps as the
                                                // other three dialog buttons.
                                                DatabaseController.showDeck(MainActivity.this.context, relatedDeck);
                                                deckAdapter = deckListFragment.getDeckAdapter();
                                                deckAdapter.reload();
                                                if (selectedDeck != null) {
                                                    if (!TextUtils.isEmpty(selectedDeck.deckId)) {
                                                        // The selected deck is read again by id so its hide
                                                        // state is current; a deck with an empty id is
                                                        // reused as is.
                                                        selectedDeck = DatabaseController.getDeck(context, selectedDeck.deckId);
                                                    }
                                                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedDeck, sortDirection, false);
                                                } else {
                                                    // With no deck in view, the folder or all-photos
                                                    // view is reloaded with the current unfiled choice.
                                                    DefaultDataLoader loader = new DefaultDataLoader();
                                                    DataLoadingService.reloadData(loader,
                                                            selectedBucket, sortDirection, showUnfiled);
                                                }
                                                AnalyticsTracker.logEvent(context, "Click_LeftDrawer_HideDeckInDialog");
                                            }
                                        }).setNegativeButton(
                                        MainActivity.this.getResources().getText(R.string.cancel),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AnalyticsTracker.logEvent(MainActivity.this.context, "Click_LeftDrawer_CancelHideDeck");
                                            }
                                        }).create().show();
                            } else {
                                new DialogBuilder(MainActivity.this.context)
                                        .createWithTitleAndMessage(R.string.title_deck_hide, R.string.deck_hide)
                                        .setPositiveButton(MainActivity.this.getResources().getText(R.string.hide_deck),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DatabaseController.showDeck(MainActivity.this.context, relatedDeck);
                                                deckAdapter = deckListFragment.getDeckAdapter();
                                                deckAdapter.reload();
                                                if (selectedDeck != null) {
                                                    if (!TextUtils.isEmpty(selectedDeck.deckId)) {
                                                        selectedDeck = DatabaseController.getDeck(context, selectedDeck.deckId);
                                                    }
                                                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedDeck, sortDirection, false);
                                                } else {
                                                    DefaultDataLoader loader = new DefaultDataLoader();
                                                    DataLoadingService.reloadData(loader,
                                                            selectedBucket, sortDirection, showUnfiled);
                                                }
                                                AnalyticsTracker.logEvent(context, "Click_LeftDrawer_HideDeckInDialog");
                                            }
                                        }).setNegativeButton(
                                        MainActivity.this.getResources().getText(R.string.cancel),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AnalyticsTracker.logEvent(MainActivity.this.context, "Click_LeftDrawer_CancelHideDeck");

                                            }
                                        }).create().show();
                            }
                        } else {
                            if (!VersionUtils.isLollipop()) {
                                //Set a dialog to unhide deck
                                new DialogBuilder(MainActivity.this.context)
                                        .createMaterialWithTitleAndMessage(R.string.title_deck_unhide, R.string.deck_unhide)
                                        .setPositiveButton(R.string.unhide_deck,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DatabaseController.hideDeck(MainActivity.this.context, relatedDeck);
                                                deckAdapter = deckListFragment.getDeckAdapter();
                                                deckAdapter.reload();
                                                if (selectedDeck != null) {
                                                    if (!TextUtils.isEmpty(selectedDeck.deckId)) {
                                                        selectedDeck = DatabaseController.getDeck(context, selectedDeck.deckId);
                                                    }
                                                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedDeck, sortDirection, false);
                                                } else {
                                                    DefaultDataLoader loader = new DefaultDataLoader();
                                                    DataLoadingService.reloadData(loader,
                                                            selectedBucket, sortDirection, showUnfiled);
                                                }
                                                AnalyticsTracker.logEvent(context, "Click_LeftDrawer_ShowDeckInDialog");
                                            }
                                        }).setNegativeButton(
                                        R.string.cancel,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AnalyticsTracker.logEvent(MainActivity.this.context, "Click_LeftDrawer_CancelShowDeck");

                                            }
                                        }).create().show();
                            } else {
                                new DialogBuilder(MainActivity.this.context)
                                        .createWithTitleAndMessage(R.string.title_deck_unhide, R.string.deck_unhide)
                                        .setPositiveButton(R.string.unhide_deck,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DatabaseController.hideDeck(MainActivity.this.context, relatedDeck);
                                                deckAdapter = deckListFragment.getDeckAdapter();
                                                deckAdapter.reload();
                                                if (selectedDeck != null) {
                                                    if (!TextUtils.isEmpty(selectedDeck.deckId)) {
                                                        selectedDeck = DatabaseController.getDeck(context, selectedDeck.deckId);
                                                    }
                                                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedDeck, sortDirection, false);
                                                } else {
                                                    DefaultDataLoader loader = new DefaultDataLoader();
                                                    DataLoadingService.reloadData(loader,
                                                            selectedBucket, sortDirection, showUnfiled);
                                                }
                                                AnalyticsTracker.logEvent(context, "Click_LeftDrawer_ShowDeckInDialog");
                                            }
                                        }).setNegativeButton(
                                        R.string.cancel,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AnalyticsTracker.logEvent(MainActivity.this.context, "Click_LeftDrawer_CancelShowDeck");

                                            }
                                        }).create().show();
                            }
                            Logger.logDebug("MainActivity", relatedDeck.describe());
                        }
                        // Every deck row past the all-decks one counts as handled once a dialog is
                        // set up, even before the user answers.
                        handled = true;
                    }
                }
                return handled;
            }
        };
        // The drawer fragment only forwards events; the selection logic stays in this activity's
        // listeners and in onClick for the My Photos and Explore items.
        deckListFragment.setChildClickListener(childClickListener);
        deckListFragment.setPhotoClickListener(this);
        deckListFragment.setItemLongClickListener(itemLongClickListener);
        DailyCheckService.scheduleChecks(context);
        ConnectivityChangeReceiver.updateConnectionState(getApplicationContext());
        titleChangeReceiver = new TitleChangeReceiver();
        IntentFilter titleChangeFilter = new IntentFilter();
        // The filter needs the Deck category and one of create, delete or modify. Passing
        // DBBroadcastIntent.PERMISSION means only senders that hold that permission reach
        // TitleChangeReceiver.
        titleChangeFilter.addCategory("Deck");
        titleChangeFilter.addAction("create");
        titleChangeFilter.addAction("delete");
        titleChangeFilter.addAction("modify");
        registerReceiver(titleChangeReceiver, titleChangeFilter, DBBroadcastIntent.PERMISSION, null);
        // A recreated activity (rotation, restore) has handled its launch intent already.
        if (savedInstanceState == null) {
            handleLaunchIntent(getIntent());
        }
        // The indicator receiver is registered without a permission, so any sender of these three
        // actions reaches it.
        indicatorReceiver = new IndicatorReceiver();
        IntentFilter indicatorFilter = new IntentFilter();
        indicatorFilter.addAction("photo_taken_indicator");
        indicatorFilter.addAction("today_in_history_indicator");
        indicatorFilter.addAction("photolytics_indicator");
        registerReceiver(indicatorReceiver, indicatorFilter);

        // A single network fix is requested: updates every 1 ms and 0 m, but onLocationChanged
        // removes them on the first fix. A SecurityException from missing location permission is
        // caught and printed, and the screen goes on without location.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null){
            boolean isNetworkEnable = false;
            try {
                isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Logger.logDebug("location", "isNetworkEnable=" + isNetworkEnable);
                if (isNetworkEnable) {
                    Logger.logDebug("location", "start to get location ... ");
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1L, 0f, this);
                }

            } catch (SecurityException ex){
                ex.printStackTrace();
            }

        }
        // The indicator text is shown when any moments remain unviewed or when the stored
        // same_day_in_history value equals today formatted as yyyyMMdd; onSelectionActiveChanged
        // repeats this check after a selection ends.
        int unViewedMomentsCount = DatabaseController.countMoments(context);
        String formatedDateString = DateFormatUtil.formatDate("yyyyMMdd", Calendar.getInstance().getTimeInMillis());
        String checkString = Prefs.loadString(this, "same_day_in_history", "");
        Logger.logDebug("MainActivity", "unViewedMomentsCount >>> " + unViewedMomentsCount);
        Logger.logDebug("MainActivity", "formatedDateString >>> " + formatedDateString);
        Logger.logDebug("MainActivity", "checkString >>> " + checkString);
        if(unViewedMomentsCount > 0 || formatedDateString.equals(checkString)){
            indicatorText.setVisibility(View.VISIBLE);
        } else {
            indicatorText.setVisibility(View.GONE);
        }

        // photolytics_viewed defaults to true, so the PhotoLytics dot stays hidden until a false
        // value has been stored.
        if (Prefs.loadBoolean(this, "photolytics_viewed", true)) {
            indicatorView.setVisibility(View.GONE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A launch intent delivered to the running activity takes the same routing as the first one in
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug(getClass().getSimpleName(), "Aha, got a new intent" + intent.toString());

        handleLaunchIntent(intent);
    }

    /**
     * A deferred deck reset runs first, then the one-time install event and the Umeng resume call.
     * Coming back with Explore highlighted clears that highlight and selects My Photos in the
     * drawer again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(getClass().getSimpleName(), "CHANNEL_ID >>>>CST1502");
        if (pendingReset) {
            resetToDefaultGrid();
            pendingReset = false;
        }

        // getPreferences stores the install flag in this activity's private file, so
        // App_New_Install is logged once for as long as that file lasts.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!prefs.getBoolean("new_app_install", false)) {
            Logger.logDebug("MainActivity", "FlurryAgent is tracking app new install event...");
            AnalyticsTracker.logEvent(context, "App_New_Install");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("new_app_install", true);
            editor.apply();
        }

        UmengAnalytics.onResume(this.context);
        if (selectedMenuView != null && selectedMenuView.getId() == R.id.tv_explore_photos) {
            selectedMenuView.setSelected(false);
            reloadDeckList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPause(this.context);
    }

    /**
     * Closing the drawer when the screen stops means the app reopens with the main content in
     * front.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }

    }

    /**
     * Both services are stopped, location updates removed and receivers unregistered before
     * super.onDestroy; the progress dialog is dismissed so it does not outlive its window.
     */
    @Override
    protected void onDestroy() {
        DataSyncService.removeListener(this);
        Intent dataService = new Intent(this, DataSyncService.class);
        stopService(dataService);
        Intent loadingService = new Intent(this, DataLoadingService.class);
        stopService(loadingService);
        if(this.locationManager != null){
            this.locationManager.removeUpdates(this);
        }
        if (indicatorReceiver != null) {
            unregisterReceiver(indicatorReceiver);
        }
        if (titleChangeReceiver != null) {
            unregisterReceiver(titleChangeReceiver);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            AnalyticsTracker.logEvent(this, "App_Background");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is handled in priority order: remove the add-note fragment, close the drawer, leave
     * select mode, close the folder drop-down, return from a deck or folder to the default grid,
     * and only then the two-press exit.
     */
    @Override
    public void onBackPressed() {
        if (addNoteVisible) {
            // The flag alone does not end handling; if no add-note fragment is attached the later
            // checks still run.
            Fragment addNote = getSupportFragmentManager().findFragmentById(R.id.add_note);
            if (addNote != null) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setCustomAnimations(0, R.anim.bottom_out);
                t.remove(addNote).commit();
                return;
            }
        }
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        if (selectMode) {
            exitMultiSelect();
            return;
        }
        if (dropDownMenuList != null && dropDownMenuList.getVisibility() == View.VISIBLE) {
            closeDropDownMenu();
            return;
        }
        if (!allPhotos) {
            resetToDefaultGrid();
        } else {
            // The first press shows a toast and opens a 2000 ms window; a second press inside it
            // logs App_Background and lets the activity finish via super.onBackPressed.
            if (!backPressedOnce) {
                backPressedOnce = true;
                new CustomToast(context).showShort(R.string.toast_back_exit);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else {
                AnalyticsTracker.logEvent(MainActivity.this, "App_Background");
                super.onBackPressed();
            }
        }
    }

    /**
     * Handles taps from this activity's own views and the drawer's My Photos and Explore items,
     * told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the dimmed mask behind the open drop-down closes the drop-down.
            case R.id.fl_mask: {
                if (dropDownMenuList != null && dropDownMenuList.getVisibility() == View.VISIBLE) {
                    closeDropDownMenu();
                }
                break;
            }

            // My Photos resets to the default grid with no deck, highlights this drawer item and
            // clears any deck highlight in the drawer adapter.
            case R.id.tv_my_photos: {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                selectedDeck = null;
                if (selectMode) {
                    exitMultiSelect();
                }
                resetToDefaultGrid();
                if (!allPhotos) {
                    DataLoadingService.reloadData(null, selectedDeck, sortDirection, showUnfiled);
                }
                if (selectedMenuView != null) {
                    selectedMenuView.setSelected(false);
                }
                v.setSelected(true);
                selectedMenuView = v;
                refreshDeckSelection();
                AnalyticsTracker.logEvent(this.context, "Click_LeftDrawer_AllPhotos");
                break;
            }
            // Explore only marks itself selected and opens ExplorePhotosActivity; onResume clears
            // that highlight on return. view_suggestion is added only when countMoments is above
            // 0.
            case R.id.tv_explore_photos: {
                if (selectedMenuView != null) {
                    selectedMenuView.setSelected(false);
                }
                v.setSelected(true);
                selectedMenuView = v;
                refreshDeckSelection();
                AnalyticsTracker.logEvent(this.context, "Click_LeftDrawer_ExplorePhotos");
                Intent intent = new Intent(this.context, ExplorePhotosActivity.class);
                if(DatabaseController.countMoments(this.context)>0) {
                    intent.putExtra("view_suggestion", true);
                }
                startActivity(intent);
                break;
            }
            // Opening builds a new folder adapter every time and restores the last picked row. The
            // list slides down from one full height above its place over 200 ms; at the start the
            // toolbar items are hidden, the mask shown and the camera button's elevation set to 0,
            // which closeDropDownMenu restores.
            case R.id.layout_drop_down_menu: {
                AnalyticsTracker.logEvent(this.context, "Click_Home_DropDownFolderMenu");
                if (dropDownMenuList.getVisibility() == View.GONE) {
                    folderAdapter = new AlbumDropDownAdapter(this.context);
                    dropDownListView.setAdapter(folderAdapter);
                    folderAdapter.setListener(this);
                    dropDownListView.setSelection(dropDownSelection);
                    folderAdapter.setSelectedPosition(dropDownSelection);

                    TranslateAnimation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    showAnimation.setDuration(200);
                    showAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (VersionUtils.isLollipop()) {
                                createCardButton.setElevation(0);
                            }
                            arrowImage.setImageResource(R.drawable.ic_album_select_arrow_up);
                            Menu menu = toolbar.getMenu();
                            for (int i = 0; i < menu.size(); i++) {
                                MenuItem item = menu.getItem(i);
                                item.setVisible(false);
                            }
                            maskView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation){}
                        @Override
                        public void onAnimationEnd(Animation animation){}
                    });
                    dropDownMenuList.setVisibility(View.VISIBLE);
                    dropDownMenuList.startAnimation(showAnimation);
                } else {
                    closeDropDownMenu();
                }
                break;
            }
            // The camera is launched only when the device reports a front or back camera and
            // external storage is mounted; each failed check shows its own toast.
            case R.id.iv_create_card: {
                AnalyticsTracker.logEvent(this.context, "Click_Home_TakePhotoIcon");
                PackageManager pm = getPackageManager();
                boolean frontCamAvail = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                boolean backCamAvail = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                Logger.logDebug("MainActivity", "rear camera is available : " + backCamAvail + ", front camera is available : " + frontCamAvail);
                boolean cameraAvail = frontCamAvail || backCamAvail;
                boolean storageAvail = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (!cameraAvail) {
                    Toast.makeText(this, R.string.tip_no_camera_available, Toast.LENGTH_LONG).show();
                } else {
                    if (!storageAvail) {
                        Toast.makeText(this, R.string.tip_no_external_storage, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                        try {
                            startActivity(intent);
                            // handlePhotoTaken runs as soon as the camera activity has been
                            // started, not when a photo is actually saved.
                            CameraUsedReceiver.handlePhotoTaken(this, null);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(this, R.string.tip_no_camera, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // The quick-note fragment slides in from the bottom into the add_note container; when
            // the grid is in front, the current selection count is logged with it.
            case R.id.add_quick_note: {
                AddQuickNoteFragment addQuickNoteFragment = new AddQuickNoteFragment();
                FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
                tr.setCustomAnimations(R.anim.bottom_in, 0);
                tr.replace(R.id.add_note, addQuickNoteFragment).commitAllowingStateLoss();
                Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                if (main instanceof GridLayoutFragment) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("select_count", String.valueOf(((GridLayoutFragment) main).getSelectedCount()));
                    AnalyticsTracker.logEvent(this.context, "Click_GridView_AddNoteToMultiplePhotos", params);
                }
                break;
            }
        }
    }

    /**
     * One handler serves the bottom toggle bar and the sort popup's radio group; their button ids
     * do not overlap, so the switch tells them apart.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_grid3: {
                setGridLayout(3);
                break;
            }

            case R.id.rb_grid5: {
                setGridLayout(5);
                break;
            }
            case R.id.rb_grid7: {
                setGridLayout(7);
                break;
            }
            // PhotoLytics stores layout code 3 and replaces the main fragment only if it is not
            // already PhotoLytics. Outside select mode it hides the multi-select item and the
            // drop-down and shows the PhotoLytics title in the toolbar.
            case R.id.rb_photo_lytics:
                if (selectMode) {
                    exitMultiSelect();
                }
                PreferenceUtil.setIntPref(MainActivity.this, "user_pref_layout", 3);
                Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                // updateTitle later compares the toolbar title with this PhotoLytics string and
                // then leaves the drop-down hidden.
                if (main == null || (!(main instanceof PhotoLyticsFragment))) {
                    if (!selectMode) {
                        MenuItem sSelect = toolbar.getMenu().findItem(R.id.item_mutli_select);
                        if (sSelect != null && sSelect.isVisible()) {
                            sSelect.setVisible(false);
                        }
                        toolbar.setTitle(this.resources.getString(R.string.main_activity_photolytics));
                        toolbar.setTitleTextColor(this.resources.getColor(R.color.auto_complete_hint_color));
                        dropDownLayout.setVisibility(View.GONE);
                    }

                    PhotoLyticsFragment fragment = new PhotoLyticsFragment();
                    fragment.setScrollListener(this);
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    fm.replace(R.id.main, fragment).commitAllowingStateLoss();
                }
                AnalyticsTracker.logEvent(this.context, "Click_LeftDrawer_PhotoLytics");
                break;
            // Changing the sort order reloads with the new direction, for the deck if one is in
            // view, otherwise for the folder with the unfiled choice, then closes the popup.
            case R.id.rb_sort_by_newest: {
                sortDirection = Direction.DESC;
                if (selectedDeck != null) {
                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedDeck, sortDirection, false);
                } else {
                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedBucket, sortDirection, showUnfiled);
                }
                if (sortPopup != null && sortPopup.isShowing()) {
                    sortPopup.dismiss();
                }
                AnalyticsTracker.logEvent(this.context, "Select_Home_TopBar3DotSortByNewest");
                break;
            }
            case R.id.rb_sort_by_oldest: {
                sortDirection = Direction.ASC;
                if (selectedDeck != null) {
                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedDeck, sortDirection, false);
                } else {
                    DataLoadingService.reloadData(new DefaultDataLoader(), selectedBucket, sortDirection, showUnfiled);
                }
                if (sortPopup != null && sortPopup.isShowing()) {
                    sortPopup.dismiss();
                }
                AnalyticsTracker.logEvent(this.context, "Select_Home_TopBar3DotSortByOldest");
                break;
            }

        }
    }

    /**
     * One checkbox serves two meanings: with a deck in view it is the hide-deck box, otherwise the
     * unfiled-photos box. An event whose value matches the stored state returns early.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //user click deck menu
        if (selectedDeck != null) {
            if (hideDeckChecked == isChecked) {
                return;
            }
            hideDeckChecked = isChecked;
            if (hideDeckChecked) {
                // The first time each direction is used, a tip dialog is shown and the database
                // write happens only when its button is pressed; the pref is saved to false at
                // once, so later toggles write directly.
                if (Prefs.loadBoolean(this.context, "is_first_hide_deck", true)) {
                    if (!VersionUtils.isLollipop()) {
                        new DialogBuilder(MainActivity.this.context)
                                .createMaterialWithMessage(R.string.tip_hide_deck)
                                .setPositiveButton(R.string.got_it,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatabaseController.showDeck(MainActivity.this.context, selectedDeck);
                                        AnalyticsTracker.logEvent(MainActivity.this.context, "Click_Home_WarningDialogHideOrShowDeck");
                                    }
                                }).create().show();
                    } else {
                        new DialogBuilder(MainActivity.this.context)
                                .createWithMessage(R.string.tip_hide_deck)
                                .setPositiveButton(R.string.got_it,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatabaseController.showDeck(MainActivity.this.context, selectedDeck);
                                        AnalyticsTracker.logEvent(MainActivity.this.context, "Click_Home_WarningDialogHideOrShowDeck");
                                    }
                                }).create().show();
                    }
                    Prefs.saveBoolean(this.context, "is_first_hide_deck", false);
                } else {
                    DatabaseController.showDeck(this.context, selectedDeck);
                }
                AnalyticsTracker.logEvent(this.context, "Select_Home_TopBar3DotHideDeck");
            } else {
                if (Prefs.loadBoolean(this.context, "is_first_unhide_deck", true)) {
                    if (!VersionUtils.isLollipop()) {
                        new DialogBuilder(this.context)
                                .createMaterialWithMessage(R.string.tip_unhide_deck)
                                .setPositiveButton(R.string.got_it,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatabaseController.hideDeck(MainActivity.this.context, selectedDeck);
                                        AnalyticsTracker.logEvent(MainActivity.this.context, "Click_Home_WarningDialogHideOrShowDeck");
                                    }
                                }).create().show();
                    } else {
                        new DialogBuilder(this.context)
                                .createWithMessage(R.string.tip_unhide_deck)
                                .setPositiveButton(R.string.got_it,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatabaseController.hideDeck(MainActivity.this.context, selectedDeck);
                                        AnalyticsTracker.logEvent(MainActivity.this.context, "Click_Home_WarningDialogHideOrShowDeck");
                                    }
                                }).create().show();
                    }
                    Prefs.saveBoolean(this.context, "is_first_unhide_deck", false);
                } else {
                    DatabaseController.hideDeck(this.context, selectedDeck);
                }
                AnalyticsTracker.logEvent(this.context, "Unselect_Home_TopBar3DotHideDeck");
            }
        } else {
            //user click my photos menu
            if (showUnfiled == isChecked) {
                return;
            }
            showUnfiled = isChecked;
            DefaultDataLoader o = new DefaultDataLoader();
            DataLoadingService.reloadData(o, selectedBucket, sortDirection, showUnfiled);
            AnalyticsTracker.logEvent(this.context, "Select_Home_TopBar3DotUnfiled");
        }
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        }
    }

    /**
     * Returns to the default view: no folder or deck, the all_photos title in the drop-down, the
     * main menu, default bar colours, a reload of all photos and My Photos selected in the drawer.
     */
    private void resetToDefaultGrid() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        GridLayoutFragment grid = new GridLayoutFragment();
        Bundle args = new Bundle();
        // Only runs when the toggle bar was hidden, as after a deck was opened; it shows the bar
        // again and restores the grid that matches the checked child.
        if (toggleMenus != null && toggleMenus.getVisibility() == View.GONE) {
            toggleMenus.setVisibility(View.VISIBLE);
            RadioGroup rg = (RadioGroup) toggleMenus.findViewById(R.id.rg_toggle_menus);
            for (int i = 0; i < rg.getChildCount(); i++) {
                RadioButton childAt = (RadioButton) rg.getChildAt(i);
                if (childAt.isChecked()) {
                    // Child index 0 is handled by clicking rb_grid3, which goes through
                    // onCheckedChanged; indexes 1, 2 and 3 commit a new grid with 3, 5 and 7 rows.
                    // Each case commits or clicks at most once, since a RadioGroup has one checked
                    // child.
                    switch (i) {
                        case 0:
                            AQuery rb_gd3 = viewFinder.id(R.id.rb_grid3);
                            rb_gd3.click();
                            break;
                        case 1:
                            args.putInt("rows", 3);
                            grid.setArguments(args);
                            grid.setSelectionListener(this);
                            grid.setToolbarListener(this);
                            fm.replace(R.id.main, grid).commitAllowingStateLoss();
                            AnalyticsTracker.logEvent(this.context, "Click_ToggleBar_SwitchTo3RowsGridView");
                            break;
                        case 2:
                            args.putInt("rows", 5);
                            grid.setArguments(args);
                            grid.setSelectionListener(this);
                            grid.setToolbarListener(this);
                            fm.replace(R.id.main, grid).commitAllowingStateLoss();
                            AnalyticsTracker.logEvent(this.context, "Click_ToggleBar_SwitchTo5RowsGridView");
                            break;
                        case 3:
                            args.putInt("rows", 7);
                            grid.setArguments(args);
                            grid.setSelectionListener(this);
                            grid.setToolbarListener(this);
                            fm.replace(R.id.main, grid).commitAllowingStateLoss();
                            AnalyticsTracker.logEvent(this.context, "Click_ToggleBar_SwitchTo7RowsGridView");
                            break;
                    }
                }
            }

        }

        // Like the deck click, the reset brings hidden bars back before changing the view.
        if (bottomBarsHidden) {
            onShow();
        }
        selectedBucket = null;
        selectedDeck = null;
        title = getString(R.string.all_photos);
        setToolbarMenu(false);
        updateTitle(title, false);
        setBarColors(R.color.window_bg, R.color.selretra_dark_gray);
        // A null loader is passed for the all-photos reload, as in the My Photos and folder paths.
        DataLoadingService.reloadData(null, selectedBucket, sortDirection, showUnfiled);
        allPhotos = true;
        dropDownSelection = 0;

        reloadDeckList();

    }

    /**
     * Called with a deck id; when it matches the deck in view, the deck is dropped and the title
     * reset now, while the view rebuild waits for onResume through pendingReset.
     */
    @Override
    public final void onNameChanged(String deckId) {
        if (selectedDeck != null && !TextUtils.isEmpty(deckId) &&
                deckId.equals(selectedDeck.deckId)) {
            Logger.logDebug(this.getClass().getSimpleName(), "=========current deck has been deleted==========");
            pendingReset = true;
            selectedDeck = null;
            title = getString(R.string.all_photos);
        }
    }

    /**
     * Entering select mode colours the bars for non-deck views, swaps in the select-mode menu and
     * cancel icon, hides the camera button and indicator text and shows the grid tutorial once.
     * Leaving restores the main or deck menu, shows the camera button, slides the quick-note
     * button away and rechecks the indicator text.
     */
    @Override
    public final void onSelectionActiveChanged(boolean active) {
        if (active && !selectMode) {
            if (selectedDeck == null) {
                setBarColors(R.color.basic_photo_notes_color, R.color.basic_photo_notes_color);
            }
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.activity_main_select_mode);
            toolbar.setNavigationIcon(R.drawable.ic_edit_cancel);

            selectMode = true;
            AQuery fabView = viewFinder.id(R.id.iv_create_card);
            fabView.visibility(View.GONE);
            boolean hasShownGridTutorial = Prefs.loadBoolean(this.context, "tutorial_grid_finished", false);
            if (!hasShownGridTutorial) {
                if (!isFinishing()) {
                    new TutorialDialog(this.context).showTutorial(1);
                }
                Prefs.saveBoolean(this.context, "tutorial_grid_finished", true);
            }
            if(indicatorText != null && indicatorText.getVisibility() == View.VISIBLE) {
                indicatorText.setVisibility(View.GONE);
            }
        } else if (selectMode && !active) {
            if (selectedDeck == null) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.activity_main);
                toolbar.setNavigationIcon(R.drawable.ic_left_drawer);
                setBarColors(R.color.window_bg, R.color.selretra_dark_gray);
            } else {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.activity_main_deck);
                toolbar.setNavigationIcon(R.drawable.ic_home_decklist);
            }
            selectMode = false;
            AQuery fabView = viewFinder.id(R.id.iv_create_card);
            fabView.visibility(View.VISIBLE);
            if (addNoteVisible) {

                // The animation drives bottomMargin from 0 to minus the button height over 100 ms;
                // with a 144 px button the margin ends at -144, placing the button just past the
                // bottom edge.
                ValueAnimator animator = ValueAnimator.ofInt(0, -addQuickNoteButton.getHeight());
                animator.setTarget(addQuickNoteButton);
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) addQuickNoteButton.getLayoutParams();
                        pa.bottomMargin = value;
                        addQuickNoteButton.setLayoutParams(pa);
                    }
                });
                animator.start();

                addNoteVisible = false;
            }
            // Same visibility rule as in onCreate, run again because entering select mode hid the
            // indicator text.
            int unViewedMomentsCount = DatabaseController.countMoments(context);
            String formatedDateString = DateFormatUtil.formatDate("yyyyMMdd", Calendar.getInstance().getTimeInMillis());
            String checkString = Prefs.loadString(this, "same_day_in_history", "");
            if (unViewedMomentsCount > 0 || formatedDateString.equals(checkString)) {
                indicatorText.setVisibility(View.VISIBLE);
            } else {
                indicatorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A positive count shows the number as the toolbar title and, the first time, slides the
     * quick-note button up by animating its bottomMargin from minus its height to 0. A count of 0
     * restores the bar colours and title of the current view.
     */
    @Override
    public final void onSelectedCountChanged(int count) {
        if (count > 0) {
            updateTitle(String.valueOf(count), true);
            if (!addNoteVisible) {
                ValueAnimator animator = ValueAnimator.ofInt(-addQuickNoteButton.getHeight(), 0);
                animator.setTarget(addQuickNoteButton);
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) addQuickNoteButton.getLayoutParams();
                        pa.bottomMargin = value;
                        addQuickNoteButton.setLayoutParams(pa);
                    }
                });
                animator.start();

                addNoteVisible = true;
            }
        } else {
            // Three cases for count 0: a named deck keeps its own colour; a title other than
            // all_decks, or an empty one, gets the default colours and the drop-down title (noDrop
            // false); the all-decks view gets the photo-notes colour. The all_photos title, for
            // example, lands in the middle case.
            boolean noDrop = true;
            if (selectedDeck != null && !TextUtils.isEmpty(selectedDeck.deckName)) {
                int resId = colorForDeck(selectedDeck.color);
                setBarColors(resId, resId);
            } else if (TextUtils.isEmpty(title) || !title.equals(getString(R.string.all_decks))) {
                setBarColors(R.color.window_bg, R.color.selretra_dark_gray);
                noDrop = false;
            } else {
                setBarColors(R.color.basic_photo_notes_color, R.color.basic_photo_notes_color);
            }
            updateTitle(title, noDrop);
        }
    }

    /**
     * runOnUiThread lets the service report from any thread. The dialog is not cancelable and
     * stays until onDataChanged or onDestroy dismisses it; on Lollipop its spinner is tinted with
     * the photo-notes colour.
     */
    @Override
    public final void onSyncStarted() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    if (VersionUtils.isLollipop()) {
                        progressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
                    } else {
                        progressDialog = new ProgressDialog(context);
                    }
                    progressDialog.setMessage(MainActivity.this.getString(R.string.indexing));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    if (VersionUtils.isLollipop()) {
                        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
                        if (progressBar != null) {
                            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
                            if (progressDrawable != null) {
                                progressDrawable.setColorFilter(getResources().getColor(R.color.basic_photo_notes_color), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The UI part runs on the main thread and is skipped when finishing, but DataLoadingService is
     * started in either case, with sortDirection passed as its string form.
     */
    @Override
    public final void onDataChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // user_pref_layout is a code, not a row count. 0 means 3 rows, 1 means 5, 2
                    // means 7 and 3 means PhotoLytics, which matches what setGridLayout and the
                    // rb_photo_lytics case write. Any other value, including an unset one, falls
                    // back to the 3-row grid. A deck in view (media changes also land here) keeps
                    // its own grid and header.
                    if (selectedDeck != null) {
                        Logger.logDebug("MainActivity", "data changed while a deck is shown");
                    } else if (3 == PreferenceUtil.getIntPref(MainActivity.this, "user_pref_layout")) {
                        AQuery rb_photo_lytics = viewFinder.id(R.id.rb_photo_lytics);
                        rb_photo_lytics.click();
                    } else if (2 == PreferenceUtil.getIntPref(MainActivity.this, "user_pref_layout")) {
                        AQuery rb_gd7 = viewFinder.id(R.id.rb_grid7);
                        rb_gd7.click();
                    } else if (1 == PreferenceUtil.getIntPref(MainActivity.this, "user_pref_layout")) {
                        AQuery rb_gd5 = viewFinder.id(R.id.rb_grid5);
                        rb_gd5.click();
                    } else {
                        setGridLayout(3);
                    }
                    // The first launch only clears the is_first_launch flag; each later data
                    // change calls UpdateManager.cleanUpOldApk.
                    if (Prefs.loadBoolean(MainActivity.this, "is_first_launch", true)) {
                        Prefs.saveBoolean(MainActivity.this, "is_first_launch", false);
                    } else {
                        UpdateManager.cleanUpOldApk(MainActivity.this);
                    }
                }
            }
        });
        Intent loadingService = new Intent(this, DataLoadingService.class);
        loadingService.putExtra("direction", sortDirection.toString());
        startService(loadingService);
    }

    /**
     * One fix is enough: updates are removed on the first callback, which makes the request in
     * onCreate one-shot.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(this.locationManager != null){
            this.locationManager.removeUpdates(this);
        }
        Logger.logDebug("location", "location changed");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.logDebug("location", "location status changed >>> " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logDebug("location", "location provider enabled >>> " + provider);
    }

    /**
     * A disabled provider also cancels the request, so nothing is left registered.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if(this.locationManager != null){
            this.locationManager.removeUpdates(this);
        }
        Logger.logDebug("location", "location provider disabled >>> " + provider);
    }

    /**
     * Called by the grid's toolbar listener and by view switches; both bars animate back to
     * translation 0 with a decelerating curve.
     */
    @Override
    public final void onShow() {
        if (toggleMenus != null && toggleMenus.getVisibility() == View.VISIBLE) {
            toggleMenus.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2)).start();
        }
        if (createCardButton != null) {
            createCardButton.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2)).start();

        }
        bottomBarsHidden = false;
    }

    @Override
    public final void onHide() {
        if (toggleMenus != null && toggleMenus.getVisibility() == View.VISIBLE) {
            // The toggle bar moves up by its height minus 2: a 120 px bar moves by -118 px. It
            // only animates while the bar is visible, so the hidden bar of deck view stays put.
            int options = toggleMenus.getHeight() - 2;
            toggleMenus.animate().translationY(-options)
                    .setInterpolator(new AccelerateInterpolator(2)).start();
        }
        if (createCardButton != null) {
            // The camera button moves down by its height plus 16 dp; at density 3 a 168 px button
            // moves 48 + 168 = 216 px.
            int margin = ScreenUtils.dpToPx(context, 16);
            createCardButton.animate().translationY(margin + createCardButton.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2)).start();
        }
        bottomBarsHidden = true;
    }

    /**
     * Reverses the opening slide over 200 ms. The mask goes at the start, and at the end the list
     * is removed, the camera button's elevation and the down arrow restored and the toolbar items
     * shown again, except the multi-select item while PhotoLytics is in front.
     */
    private void closeDropDownMenu() {

        TranslateAnimation hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        hideAnimation.setDuration(200);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                maskView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dropDownMenuList.setVisibility(View.GONE);
                if (VersionUtils.isLollipop()) {
                    createCardButton.setElevation(getResources().getDimensionPixelOffset(R.dimen.shadow_depth));
                }
                arrowImage.setImageResource(R.drawable.ic_album_select_arrow_down);
                Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                Menu menu = toolbar.getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.item_mutli_select) {
                        if (main instanceof PhotoLyticsFragment) {
                            item.setVisible(false);
                        } else {
                            item.setVisible(true);
                        }
                    } else {
                        item.setVisible(true);
                    }
                }
            }
        });
        dropDownMenuList.startAnimation(hideAnimation);
    }


    /**
     * Drawer item currently highlighted, My Photos or Explore; a deck click sets it to null.
     */
    private View selectedMenuView;

    /**
     * Clears the deck highlight in the drawer adapter so that only the highlighted menu item shows
     * as selected.
     */
    private void refreshDeckSelection() {
        if (deckListFragment != null) {
            deckAdapter = deckListFragment.getDeckAdapter();
            if (deckAdapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deckAdapter.setSelectedDeck(null);
                        deckAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * In select mode the icon is a cancel button; otherwise it toggles the drawer, and opening
     * from here sets drawerOpenedByUser so the slide callback does not log a swipe.
     */
    final void onHomeButtonClick() {
        if (selectMode) {
            exitMultiSelect();
            AnalyticsTracker.logEvent(this.context, "Click_GridView_TopBarCancelIcon");
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
            AnalyticsTracker.logEvent(this.context, "Click_Home_OpenLeftDrawerIcon");
            drawerOpenedByUser = true;
        }
    }

    /**
     * noDrop true shows title as white toolbar text and hides the drop-down. noDrop false puts
     * title in the drop-down header and empties the toolbar title, unless the toolbar shows the
     * PhotoLytics title, in which case nothing changes.
     */
    private void updateTitle(final String title, boolean noDrop) {
        if (noDrop) {
            dropDownLayout.setVisibility(View.GONE);
            toolbar.setTitle(title);
            toolbar.setTitleTextColor(this.resources.getColor(R.color.white));
        }
        if (!noDrop) {
            String currTitle = String.valueOf(toolbar.getTitle());
            if (currTitle == null || currTitle.equals(resources.getString(R.string.main_activity_photolytics))) {
                return;
            }
            dropDownLayout.setVisibility(View.VISIBLE);
            toolbar.setTitle("");
            titleView.setText(title);
        }

    }

    /**
     * DeckColor.valueOf throws IllegalArgumentException for text that names no constant; an empty
     * or null colour gives window_bg.
     */
    private static int colorForDeck(String deckColor) {
        if (!TextUtils.isEmpty(deckColor)) {
            DeckColor dc = DeckColor.valueOf(deckColor);
            return DeckColor.getColorRes(dc);
        }
        return R.color.window_bg;
    }

    /**
     * The toolbar and the status bar can differ: the default view pairs window_bg with
     * selretra_dark_gray, while deck views pass the same colour twice. The status bar is only
     * coloured on Lollipop and later.
     */
    private void setBarColors(int barResId, int statusBarResId) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(barResId));
        }
        if (VersionUtils.isLollipop()) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(getResources().getColor(statusBarResId));
            }
        }
    }

    /**
     * Deck mode uses the deck menu and the deck-list navigation icon; otherwise the main menu and
     * the drawer icon. Clearing before inflating keeps items from piling up.
     */
    private void setToolbarMenu(Boolean isDeckMode) {
        if (isDeckMode) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.activity_main_deck);
            toolbar.setNavigationIcon(R.drawable.ic_home_decklist);
        } else {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.activity_main);
            toolbar.setNavigationIcon(R.drawable.ic_left_drawer);
        }
    }

    /**
     * Notification intents are forwarded by retargeting the same Intent object, so action and
     * extras reach SearchResultActivity or ExplorePhotosActivity unchanged. daily_check is only
     * logged, and photolytics_indicator switches this screen to PhotoLytics.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            Logger.logDebug(getClass().getSimpleName(), intent.toString());
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                Logger.logDebug(this.getClass().getSimpleName(), "action>>>>>>" + action);
                if ("monthly_check".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_Last_Month");

                    intent.setClass(MainActivity.this, SearchResultActivity.class);
                    startActivity(intent);
                } else if ("holiday_check".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_Holidays");
                    intent.setClass(MainActivity.this, SearchResultActivity.class);
                    startActivity(intent);
                } else if ("daily_check".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_MakeActive");
                } else if ("city_check".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_CityCheck");
                    intent.setClass(MainActivity.this, SearchResultActivity.class);
                    startActivity(intent);
                } else if ("today_in_history_check".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_TimeCapsule");
                    intent.putExtra("search_for_taoday_in_history", true);
                    intent.setClass(MainActivity.this, SearchResultActivity.class);
                    startActivity(intent);
                } else if ("photo_taken_check".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_SmartDecks");

                    intent.setClass(MainActivity.this, ExplorePhotosActivity.class);
                    intent.putExtra("view_suggestion", true);
                    startActivity(intent);
                } else if("photolytics_indicator".equals(action)) {
                    AnalyticsTracker.logEvent(this.context, "Click_Notification_PhotoLytics");
                    AQuery rb_photo_lytics = viewFinder.id(R.id.rb_photo_lytics);
                    rb_photo_lytics.click();
                }
            }
        }
    }

    /**
     * The grid is told to leave select mode before selectMode is cleared; onSelectionActiveChanged
     * restores the toolbar only while selectMode is still true.
     */
    private void exitMultiSelect() {

            Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
            if(main instanceof GridLayoutFragment) {
                ((GridLayoutFragment) main).exitSelectMode();
            }
            AQuery fabView = viewFinder.id(R.id.iv_create_card);
            fabView.visibility(View.VISIBLE);
            selectMode = false;

    }
    private View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Maps the row count to a stored layout code: 5 gives 1, 7 gives 2 and any other value 0, the
     * codes onDataChanged reads back. Outside select mode it also undoes the PhotoLytics header by
     * showing the multi-select item and the drop-down title.
     */
    private void setGridLayout(int layout) {
        if (layout == 5) {
            PreferenceUtil.setIntPref(MainActivity.this, "user_pref_layout", 1);
            AnalyticsTracker.logEvent(this.context, "Click_ToggleBar_SwitchTo5RowsGridView");
        } else if (layout == 7) {
            PreferenceUtil.setIntPref(MainActivity.this, "user_pref_layout", 2);
            AnalyticsTracker.logEvent(this.context, "Click_ToggleBar_SwitchTo7RowsGridView");
        } else {
            PreferenceUtil.setIntPref(MainActivity.this, "user_pref_layout", 0);
            AnalyticsTracker.logEvent(this.context, "Click_ToggleBar_SwitchTo3RowsGridView");
        }

        if (!selectMode) {
            MenuItem sSelect = toolbar.getMenu().findItem(R.id.item_mutli_select);
            if (sSelect != null && !sSelect.isVisible()) {
                sSelect.setVisible(true);
            }
            dropDownLayout.setVisibility(View.VISIBLE);
            toolbar.setTitle("");
            titleView.setText(title);
        }

        Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
        // An existing grid just changes its row count; otherwise a new grid replaces PhotoLytics
        // or an empty container.
        if (main != null && (main instanceof GridLayoutFragment)) {
            ((GridLayoutFragment) main).setRows(layout);
        } else {

            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            GridLayoutFragment gFragment = new GridLayoutFragment();
            Bundle args = new Bundle();
            args.putInt("rows", layout);
            gFragment.setArguments(args);
            gFragment.setSelectionListener(this);
            gFragment.setToolbarListener(this);
            fm.replace(R.id.main, gFragment).commitAllowingStateLoss();
        }

    }

    /**
     * Row 0 means all photos: the bucket is cleared and allPhotos set. Any other row stores the
     * bucket and uses its name as the title. The parameter shadows the field, so
     * this.selectedBucket is the field.
     */
    @Override
    public final void onAlbumSelected(Bucket selectedBucket, int selection) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("folder_name", selectedBucket.name);
        AnalyticsTracker.logEvent(this.context, "Click_Home_DropDownFolderItem", params);
        if (dropDownLayout.getVisibility() == View.GONE) {
            dropDownLayout.setVisibility(View.VISIBLE);
        }
        this.selectedBucket = selectedBucket;
        title = getString(R.string.all_photos);
        if (selection == 0) {
            this.selectedBucket = null;
            allPhotos = true;
        } else {
            allPhotos = false;
            title = selectedBucket.name;
        }
        updateTitle(title, false);
        setBarColors(R.color.window_bg, R.color.selretra_dark_gray);
        DataLoadingService.reloadData(null, this.selectedBucket, sortDirection, showUnfiled);
        dropDownSelection = selection;
        closeDropDownMenu();
    }

    /**
     * selectMyPhotos runs on the UI thread, while selectedMenuView is set at once from the
     * fragment's My Photos view, so onResume and deck clicks can clear that highlight later.
     */
    private void reloadDeckList() {
        if (deckListFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deckListFragment.selectMyPhotos();
                }
            });
            selectedMenuView = deckListFragment.getMyPhotosView();
        }
    }

    /**
     * Item ids are paired by position in the two menus: the search or delete slot deletes the
     * selection in select mode and opens search otherwise; the deck or multi-select slot saves to
     * a deck in select mode and enters select mode otherwise. Always returns false.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_global_search:
            case R.id.item_home_delete: {
                if (selectMode) {
                    Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                    if (main instanceof GridLayoutFragment) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("photo_count", String.valueOf(((GridLayoutFragment) main).getSelectedCount()));
                        AnalyticsTracker.logEvent(this.context, "Click_GridView_DeletePhoto", params);
                        ((GridLayoutFragment) main).deleteSelected();
                    }
                } else {
                    AnalyticsTracker.logEvent(this.context, "Click_Home_TopBarSearchIcon");
                    Intent intent = new Intent(this.context, SearchActivity.class);
                    startActivity(intent);
                }
                break;
            }

            case R.id.item_home_deck:
            case R.id.item_mutli_select: {
                Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                if (main instanceof GridLayoutFragment) {
                    if (selectMode) {
                        ((GridLayoutFragment) main).addSelectedToDeck();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("photo_count", String.valueOf(((GridLayoutFragment) main).getSelectedCount()));
                        Logger.logDebug("FlurryAgent", "photo count = " + params.get("photo_count"));
                        AnalyticsTracker.logEvent(this.context, "Click_GridView_TopBarSaveToDeckIcon", params);
                    } else {
                        AnalyticsTracker.logEvent(this.context, "Click_GridView_TopBarSelectIcon");
                        ((GridLayoutFragment) main).enterSelectMode();

                        // The title shows 0 until onSelectedCountChanged reports the first
                        // selection.
                        updateTitle("0", true);
                    }
                }
                break;
            }
            // Outside select mode, the overflow item opens a sort popup anchored to its own view;
            // the popup is only built when that view exists.
            case R.id.item_menu: {
                if (selectMode) {
                    Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                    if (main instanceof GridLayoutFragment) {
                        ((GridLayoutFragment) main).showSelectionMenu();
                    }
                } else {
                    AnalyticsTracker.logEvent(this.context, "Click_Home_TopBar3DotIcon");
                    View toolbarMenuItem = findViewById(R.id.item_menu);
                    int x = 0, y = 0;
                    if (toolbarMenuItem != null) {
                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        View view = layoutInflater.inflate(R.layout.view_menu_sort, null);
                        sortPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        sortPopup.setFocusable(true);
                        sortPopup.setOutsideTouchable(true);
                        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg_sort_menu);

                        CheckBox cb = (CheckBox) view.findViewById(R.id.cb_unfiled_photos);
                        // With a named deck the checkbox becomes the hide-deck box seeded from
                        // hideStatus 1, for the all-decks view it is hidden, and with no deck it
                        // shows the unfiled choice.
                        if (selectedDeck != null) {
                            if (!title.equals(getString(R.string.all_decks))) {
                                cb.setText(getString(R.string.hide_deck));
                                hideDeckChecked = selectedDeck.hideStatus == 1;
                                cb.setChecked(hideDeckChecked);
                            } else {
                                cb.setVisibility(View.GONE);
                            }
                        } else {
                            cb.setChecked(showUnfiled);
                        }
                        RadioButton rb_sort_newest = (RadioButton) view.findViewById(R.id.rb_sort_by_newest);
                        RadioButton rb_sort_oldest = (RadioButton) view.findViewById(R.id.rb_sort_by_oldest);
                        if (sortDirection == Direction.ASC) {
                            rb_sort_oldest.setChecked(true);
                        } else {
                            rb_sort_newest.setChecked(true);
                        }
                        // The listeners are attached after the initial setChecked calls, so
                        // seeding the popup does not trigger a reload or a database write.
                        cb.setOnCheckedChangeListener(this);
                        rg.setOnCheckedChangeListener(this);

                        if (VersionUtils.isLollipop()) {
                            int margin = ScreenUtils.dpToPx(this.context, 16.0f);
                            x = 0;
                            // The popup sits below the top by the item's height minus 16 dp: a 168
                            // px tall item at density 3 gives y = 168 - 48 = 120. Below Lollipop 8
                            // dp is used both as the x offset and subtracted from y.
                            y = toolbarMenuItem.getBottom() - toolbarMenuItem.getTop() - margin;
                            sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_shadow));
                            sortPopup.showAtLocation(toolbarMenuItem, Gravity.TOP | Gravity.RIGHT, x, y);
                        } else {
                            x = ScreenUtils.dpToPx(this.context, 8.0f);
                            y = toolbarMenuItem.getBottom() - toolbarMenuItem.getTop() - x;
                            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
                            sortPopup.setBackgroundDrawable(colorDrawable);
                            sortPopup.showAtLocation(toolbarMenuItem, Gravity.TOP | Gravity.RIGHT, x, y);
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Values above 1 are clamped first. Progress 0 gives 1f - 0 == 1f and shows the title;
     * progress 0.3 gives 0.7 and blanks it. Nothing changes in select mode, where the title shows
     * the selection count.
     */
    @Override
    public final void onProgress(float progress) {
        // show the toolbar title only while the progress is zero
        if (progress > 1f) {
            progress = 1f;
        }
        if (toolbar != null && !selectMode) {
            if ((1f - progress) == 1f) {
                updateTitle(title, true);
            } else {
                updateTitle("", true);
            }
        }
    }

    /**
     * The photolytics_indicator action controls the PhotoLytics dot: hidden when viewed, unless
     * force_show_indicator is set. Every other action controls the indicator text: shown when
     * moments remain unviewed or the extra forces it. Unlike onCreate, the stored same-day value
     * is not checked here.
     */
    class IndicatorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                int unViewedMomentsCount = DatabaseController.countMoments(MainActivity.this.context);
                boolean ignoreCheck = intent.getBooleanExtra("force_show_indicator", false);
                boolean photolyticsViewed = Prefs.loadBoolean(MainActivity.this, "photolytics_viewed", true);
                if("photolytics_indicator".equals(intent.getAction())) {
                    if (indicatorView != null) {
                        if(photolyticsViewed && !ignoreCheck) {
                            indicatorView.setVisibility(View.GONE);
                        } else {
                            indicatorView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if(indicatorText != null) {
                        if(unViewedMomentsCount > 0 || ignoreCheck) {
                            indicatorText.setVisibility(View.VISIBLE);
                        } else {
                            indicatorText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored in select mode. The deck extra is read under the key named by the data_source extra;
     * only a modify for the deck in view, matched by id, updates title, bar colour and the grid
     * header. Create and delete broadcasts reach this receiver but change nothing.
     */
    private class TitleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!selectMode) {
                String deckKey = intent.getStringExtra("data_source");
                String action = intent.getAction();
                Deck deck = intent.getParcelableExtra(deckKey);
                if ("modify".equals(action)
                        && selectedDeck != null
                        && !TextUtils.isEmpty(selectedDeck.deckId)
                        && selectedDeck.deckId.equals(deck.deckId)) {
                    // A modified deck with an empty name does not replace the current one, so the
                    // old name and title are kept.
                    if (!TextUtils.isEmpty(deck.deckName)) {
                        selectedDeck = deck;
                        title = deck.deckName;
                    }
                    // The toolbar title is rewritten only when it already shows text, so a title
                    // blanked by onProgress stays blank.
                    if (!TextUtils.isEmpty(toolbar.getTitle())) {
                        updateTitle(selectedDeck.deckName, true);
                    }
                    int resId = colorForDeck(selectedDeck.color);
                    setBarColors(resId, resId);
                    Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
                    if (main != null && (main instanceof GridLayoutFragment)) {
                        ((GridLayoutFragment) main).setDeckInfo(selectedDeck.deckName, resId, null);
                    }
                }
            }
        }
    }

}
