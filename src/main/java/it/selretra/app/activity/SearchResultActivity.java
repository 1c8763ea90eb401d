/*
 * Shows a grid of search results chosen by intent extras (a moment, tag lists, or a
 * latitude/longitude) by starting SearchResultService in onCreate, then asking it to reload
 * whenever the sort order or the unfiled filter changes. A SearchResultGridLayoutFragment in
 * R.id.main draws the grid and calls back through the selection and toolbar listener interfaces.
 * Those callbacks switch the toolbar between normal and select mode, tracked by selectMode, and
 * slide the add-note button in or out, tracked by addNoteShown. Toolbar menu items send the
 * select, save-to-deck, delete and selection-menu actions to the fragment, or open a sort popup
 * whose controls feed back into this activity's checked-change handlers.
 */
package it.selretra.app.activity;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.appsflyer.AppsFlyerLib;

import it.selretra.app.R;
import it.selretra.app.adapter.NoteSelectionAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Tag;
import it.selretra.app.fragment.AddQuickNoteFragment;
import it.selretra.app.fragment.SearchResultGridLayoutFragment;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.loader.SearchResultDataLoader;
import it.selretra.app.model.Direction;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.util.Logger;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.SelretraGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener, CheckBox.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener, NoteSelectionAdapter.SelectionListener, SelretraGridView.ToolbarListener
{
	/**
	 * Set to this activity in onCreate and used as the Context for analytics calls and popup
	 * inflation.
	 */
	private Context activityContext = null;
	private ArrayList<List<Tag>> mixTagList = null;
	private ArrayList<Tag> tagList = null;
	private Toolbar toolbar;
	private boolean selectMode = false;
	private View addNoteButton;
	private AQuery viewFinder;
	private PopupWindow sortPopup;
	/**
	 * Current sort order. DESC is the default and matches the newest-first radio button; it is
	 * sent with the initial tag search and with every reload.
	 */
	private Direction sortDirection = Direction.DESC;
	/**
	 * When true, reloads ask for unfiled photos only; only the popup checkbox changes it.
	 */
	private boolean unfiledOnly = false;
	/**
	 * Both zero means there is no location search; the reload handlers use this to choose between
	 * the tag params and null.
	 */
	private double lat = 0, lng = 0;
	/**
	 * True while the add-note button is slid in (bottom margin 0); onBackPressed checks it to
	 * close the add-note fragment first.
	 */
	private boolean addNoteShown = false;
	private String title;
	/**
	 * Built once in onCreate from the tag extras and passed to every reload for searches that have
	 * no location.
	 */
	private SearchResultDataLoader.TagSearchParams searchParams;
	private boolean searchForMoment = false;
	/**
	 * Bar holding the grid-size radio group, slid up and down by onHide and onShow.
	 */
	private View toggleMenus;

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.logDebug("SearchResultActivity", "onCreate");
		activityContext = this;
		setContentView(R.layout.activity_search_result);
		FragmentManager supportFragmentManager = getSupportFragmentManager();

		// The grid starts with 3 rows, matching rb_grid3, and registers this activity for
		// selection and toolbar callbacks before the commit.
		FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
		SearchResultGridLayoutFragment searchResultGridLayoutFragment = new SearchResultGridLayoutFragment();
		Bundle args = new Bundle();
		args.putInt("rows", 3);
		searchResultGridLayoutFragment.setArguments(args);
		searchResultGridLayoutFragment.setSelectionListener(this);
		searchResultGridLayoutFragment.setToolbarListener(this);
		beginTransaction.replace(R.id.main, searchResultGridLayoutFragment).commit();

		addNoteButton = findViewById(R.id.add_quick_note);
		addNoteButton.setOnClickListener(this);

		// Either tag extra may be missing and leave its list null; the branch below checks each
		// list for null and for emptiness.
		mixTagList = (ArrayList<List<Tag>>) getIntent().getSerializableExtra("mixTags");
		tagList = (ArrayList<Tag>) getIntent().getSerializableExtra("tags");

		searchParams = new SearchResultDataLoader.TagSearchParams();
		searchParams.tags = tagList;
		searchParams.tagGroups = mixTagList;

		// Missing coordinates default to 0, which the reload handlers treat as having no location.
		lat = getIntent().getDoubleExtra("lat", 0f);
		lng = getIntent().getDoubleExtra("lng", 0f);
		searchForMoment = getIntent().getBooleanExtra("search_for_moment", false);
		title = getIntent().getStringExtra("title");
		SearchResultService.getResults();
		// Empties the shared result list so the new search starts from nothing.
		SearchResultService.getResults().clear();
		// Sources are tried in order: a moment, then non-empty tag lists, then any nonzero
		// coordinate. If none applies, no service request is started.
		if(searchForMoment)
		{
			Moment m =(Moment) getIntent().getParcelableExtra("moment");
			// A moment search without a moment extra closes the activity at once and skips the
			// toolbar setup below.
			if(m == null) { finish(); return; }
			//request moment photos
			Intent intent = new Intent(this, SearchResultService.class);
			intent.putExtra("moment", m);
			startService(intent);
		}else if((mixTagList != null && mixTagList.size() >0) || (tagList != null && tagList.size()>0))
		{

			boolean forSearchHistory = this.getIntent().getBooleanExtra("search_for_taoday_in_history", false);
			//search tags
			Intent intent = new Intent(this, SearchResultService.class);
			intent.putExtra("tags", tagList);
			intent.putExtra("mixTags", mixTagList);
			// Sent as the enum's string name; in onCreate it is always DESC.
			intent.putExtra("direction", sortDirection.toString());
			intent.putExtra("search_for_taoday_in_history", forSearchHistory);
			startService(intent);
		}else if(lat != 0 || lng != 0)
		{
			//search location
			Intent intent = new Intent(this, SearchResultService.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			startService(intent);
		}

		toolbar = (Toolbar) findViewById(R.id.tool_bar_search_result);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_venue_search));
		// In select mode the back arrow cancels the selection instead of leaving the screen.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsTracker.logEvent(activityContext, "Click_GlobalTopBar_Back");
				if (selectMode)
				{
					AnalyticsTracker.logEvent(activityContext, "Click_GridView_TopBarCancelIcon");
					clearSelection();
				}
				else
					finish();
			}

		});
		toolbar.setTitle(title);
		toolbar.setTitleTextColor(getResources().getColor(R.color.auto_complete_hint_color));
		toolbar.inflateMenu(R.menu.activity_main);
		toolbar.setOnMenuItemClickListener(this);
		// Global search is hidden on this screen; onSelectionActiveChanged hides it again after
		// re-inflating the menu.
		toolbar.getMenu().findItem(R.id.item_global_search).setVisible(false);

		viewFinder = new AQuery(this);
		RadioGroup toggleBtns = (RadioGroup)findViewById(R.id.rg_toggle_menus);
		toggleBtns.setOnCheckedChangeListener(this);
		toggleMenus = findViewById(R.id.toggle_menus);
		// touchBlocker is assigned by a field initializer, so it is already set when onCreate runs
		// even though it is declared further down.
		toggleMenus.setOnTouchListener(touchBlocker);

		// Passing the Context object
		AppsFlyerLib.a(getApplicationContext());
	}

	private View.OnTouchListener touchBlocker = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			//Consume all touch motion events so the screen won't drop any events to this view's underneath views.
			return true;
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		UmengAnalytics.onResume(activityContext);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		UmengAnalytics.onPause(activityContext);
	}

	@Override
	public void onDestroy()
	{
		// Stops the service started in onCreate; the intent only needs to name the component, not
		// carry the original extras.
		Intent intent = new Intent(this, SearchResultService.class);
		stopService(intent);
		super.onDestroy();
		// searchParams holds these same list references, so clearing them also empties its tags
		// and tag groups.
		if(mixTagList != null) {
			mixTagList.clear();
			mixTagList = null;
		}
		if(tagList != null) {
			tagList.clear();
			tagList = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open add-note fragment, then leaves select mode, and only then
		// exits; each step uses up the press. If the flag is set but no fragment is found,
		// handling falls through to the later steps.
		if (addNoteShown)
		{
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.add_note);
			if (f != null)
			{
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				// No enter animation, and the exit slides down, mirroring the bottom_in used when
				// the fragment was added.
				t.setCustomAnimations(0, R.anim.bottom_out);
				t.remove(f).commit();
				return;
			}
		}
		if (selectMode)
			clearSelection();
		else
		{
			AnalyticsTracker.logEvent(this, "Click_Global_Back");
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.add_quick_note:
				Fragment f = new AddQuickNoteFragment();
				Bundle b =new Bundle();
				b.putBoolean("isSearchResultActivity", true);
				f.setArguments(b);
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				t.setCustomAnimations(R.anim.bottom_in, 0);
				// commitAllowingStateLoss lets the fragment be added even after state has been
				// saved, at the cost of losing the transaction on restore.
				t.replace(R.id.add_note, f).commitAllowingStateLoss();
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
				// Logs how many photos were selected, taken from the grid fragment as a string
				// parameter.
				if(fragment instanceof SearchResultGridLayoutFragment)
				{
					HashMap<String, String> params = new HashMap<>();
					params.put("select_count", String.valueOf(((SearchResultGridLayoutFragment)fragment).getSelectedCount()));
					Logger.logDebug("FlurryAgent", "select_count : "+ params.get("select_count"));
					AnalyticsTracker.logEvent(activityContext, "Click_GridView_AddNoteToMultiplePhotos", params);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Serves both the sort popup's radio group and the grid-size toggle bar, since both
		// register this activity; the checked id tells them apart.
		switch (checkedId)
		{
			case R.id.rb_sort_by_newest:
				AnalyticsTracker.logEvent(activityContext, "Select_SearchResult_TopBar3DotSortByNewest");
				sortDirection = Direction.DESC;
				// Without coordinates the tag params drive the reload; for a location search, null
				// is passed in their place.
				if(lat == 0 && lng == 0) {
					SearchResultService.reload(searchParams, sortDirection, unfiledOnly);
				}else {
					SearchResultService.reload(null, sortDirection, unfiledOnly);
				}
				if(sortPopup != null && sortPopup.isShowing()) sortPopup.dismiss();
				break;
			case R.id.rb_sort_by_oldest:
				AnalyticsTracker.logEvent(activityContext, "Select_SearchResult_TopBar3DotSortByOldest");
				sortDirection = Direction.ASC;
				if(lat == 0 && lng == 0) {
					SearchResultService.reload(searchParams, sortDirection, unfiledOnly);
				}else {
					SearchResultService.reload(null, sortDirection, unfiledOnly);
				}
				if(sortPopup != null && sortPopup.isShowing()) sortPopup.dismiss();
				break;
			// The grid buttons only change the row count and never reload data.
			case R.id.rb_grid3:
				showGridRows(3);
				AnalyticsTracker.logEvent(activityContext, "Click_ToggleBar_SwitchTo3RowsGridView");
				break;
			case R.id.rb_grid5:
				showGridRows(5);
				AnalyticsTracker.logEvent(activityContext, "Click_ToggleBar_SwitchTo5RowsGridView");
				break;
			case R.id.rb_grid7:
				showGridRows(7);
				AnalyticsTracker.logEvent(activityContext, "Click_ToggleBar_SwitchTo7RowsGridView");
				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only a real change updates the flag, closes the popup, reloads and logs the event.
		if(unfiledOnly != isChecked)
		{
			unfiledOnly = isChecked;
			if(sortPopup != null && sortPopup.isShowing()) sortPopup.dismiss();
			if(lat == 0 && lng == 0) {
				SearchResultService.reload(searchParams, sortDirection, unfiledOnly);
			}else {
				SearchResultService.reload(null, sortDirection, unfiledOnly);
			}
			AnalyticsTracker.logEvent(activityContext, "Select_SearchResult_TopBar3DotUnfiled");
		}
	}

	@Override
	public final void onSelectionActiveChanged(boolean active)
	{
		// Entering select mode swaps in the select-mode menu, a cancel icon, a white title and the
		// photo-notes colours. Because both branches check selectMode, repeating a call with the
		// same state does nothing.
		if (active && !selectMode)
		{
			toolbar.getMenu().clear();
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_edit_cancel));
			toolbar.inflateMenu(R.menu.activity_main_select_mode);
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			applyThemeColors(R.color.basic_photo_notes_color, R.color.basic_photo_notes_color);
			selectMode = true;
		}
		else if (selectMode && !active)
		{
			toolbar.getMenu().clear();
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_venue_search));
			toolbar.inflateMenu(R.menu.activity_main);
			toolbar.setTitleTextColor(getResources().getColor(R.color.auto_complete_hint_color));
			toolbar.getMenu().findItem(R.id.item_global_search).setVisible(false);
			applyThemeColors(R.color.window_bg, R.color.selretra_dark_gray);
			selectMode = false;
			if (addNoteShown)
			{
				// Moves the bottom margin from 0 to minus the button height over 100 ms; for a 48
				// px button that is 0 to -48.
				final ValueAnimator a = ValueAnimator.ofInt(0, -addNoteButton.getHeight());
				a.setTarget(addNoteButton);
				a.setDuration(100L);
				a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						Integer value = (Integer) animation.getAnimatedValue();
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) addNoteButton.getLayoutParams();
						p.bottomMargin = value;
						addNoteButton.setLayoutParams(p);
					}
				});
				a.start();
				addNoteShown = false;
			}
		}
	}

	@Override
	public final void onSelectedCountChanged(int count)
	{
		// A positive count becomes the title and slides the add-note button in once. A count of
		// zero restores the search title, and the button is hidden only when select mode ends.
		if (count > 0)
		{
			toolbar.setTitle(String.valueOf(count));
			if (!addNoteShown)
			{
				// The reverse of the hide animation: the margin runs from minus the height to 0 in
				// 100 ms.
				final ValueAnimator a = ValueAnimator.ofInt(-addNoteButton.getHeight(), 0);
				a.setTarget(addNoteButton);
				a.setDuration(100L);
				a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						Integer value = (Integer) animation.getAnimatedValue();
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) addNoteButton.getLayoutParams();
						p.bottomMargin = value;
						addNoteButton.setLayoutParams(p);
					}
				});
				a.start();
				addNoteShown = true;
			}
		}
		else
			toolbar.setTitle(title);
	}

	/**
	 * exitSelectMode runs before selectMode is cleared, so any onSelectionActiveChanged(false)
	 * callback made during it still sees selectMode true and restores the toolbar.
	 */
	private void clearSelection()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
		if (fragment instanceof SearchResultGridLayoutFragment)
		{
			((SearchResultGridLayoutFragment) fragment).exitSelectMode();
		}
		viewFinder.id(R.id.iv_create_card).visibility(View.VISIBLE);
		selectMode = false;
	}

	/**
	 * Outside select mode, makes the multi-select menu item visible if the current menu has it.
	 */
	private void showGridRows(int rows)
	{
		if(!selectMode)
		{
			MenuItem item = toolbar.getMenu().findItem(R.id.item_mutli_select);
			if(item != null && !item.isVisible())
			{
				item.setVisible(true);
			}
		}
		// An existing grid fragment is reused with the new row count; a new one with the requested
		// rows and listeners is created only when R.id.main holds something else.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
		if(fragment instanceof SearchResultGridLayoutFragment)
		{
			((SearchResultGridLayoutFragment)fragment).setRows(rows);
		}else
		{
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
			SearchResultGridLayoutFragment searchResultGridLayoutFragment = new SearchResultGridLayoutFragment();
			Bundle args = new Bundle();
			args.putInt("rows", rows);
			searchResultGridLayoutFragment.setArguments(args);
			searchResultGridLayoutFragment.setSelectionListener(this);
			searchResultGridLayoutFragment.setToolbarListener(this);
			beginTransaction.replace(R.id.main, searchResultGridLayoutFragment).commit();
		}

	}

	/**
	 * Colours the toolbar and, on Lollipop or later, the status bar, since setStatusBarColor is
	 * only available from API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyThemeColors(int toolbarColorRes, int calorColorRes)
	{
		if (toolbar != null)
			toolbar.setBackgroundColor(getResources().getColor(toolbarColorRes));
		if (VersionUtils.isLollipopOrLater())
		{
			final Window window = getWindow();
			if (window != null)
				window.setStatusBarColor(getResources().getColor(calorColorRes));
		}
	}

	@Override
	public final void onHide()
	{
		// Slides the toggle bar up by its own height over 200 ms with acceleration; onShow brings
		// it back to 0 with deceleration and the default duration.
		if (toggleMenus != null)
			toggleMenus.animate().translationY(-toggleMenus.getHeight()).setInterpolator(new AccelerateInterpolator(2)).setDuration(200)
					.start();
	}

	@Override
	public final void onShow()
	{
		if (toggleMenus != null)
			toggleMenus.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{
		// item_mutli_select and item_home_deck act the same way: in select mode they save the
		// selection to a deck, otherwise they start select mode with the title "0". Every path
		// returns false.
		switch (item.getItemId())
		{
			case R.id.item_mutli_select:
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.main);
				if(f instanceof SearchResultGridLayoutFragment)
				{
					if(selectMode)
					{
						HashMap<String, String> params = new HashMap<>();
						params.put("photo_count", String.valueOf(((SearchResultGridLayoutFragment)f).getSelectedCount()));
						Logger.logDebug("FlurryAgent", "photo count = "+ params.get("photo_count"));
						AnalyticsTracker.logEvent(activityContext, "Click_GridView_TopBarSaveToDeckIcon", params);
						((SearchResultGridLayoutFragment)f).addSelectedToDeck();
						return false;
					}else
					{
						((SearchResultGridLayoutFragment)f).enterSelectMode();
						toolbar.setTitle("0");
						AnalyticsTracker.logEvent(activityContext, "Click_GridView_TopBarSelectIcon");
					}
				}
				return false;
			case R.id.item_home_deck:
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
				if(fragment instanceof SearchResultGridLayoutFragment)
				{
					if(selectMode)
					{
						HashMap<String, String> params = new HashMap<>();
						params.put("photo_count", String.valueOf(((SearchResultGridLayoutFragment)fragment).getSelectedCount()));
						Logger.logDebug("FlurryAgent", "photo count = "+ params.get("photo_count"));
						AnalyticsTracker.logEvent(activityContext, "Click_GridView_TopBarSaveToDeckIcon", params);
						((SearchResultGridLayoutFragment)fragment).addSelectedToDeck();
						return false;
					}else
					{
						((SearchResultGridLayoutFragment)fragment).enterSelectMode();
						toolbar.setTitle("0");
						AnalyticsTracker.logEvent(activityContext, "Click_GridView_TopBarSelectIcon");
					}
				}
				return false;
			case R.id.item_menu:
				// In select mode the overflow item opens the fragment's selection menu instead of
				// the sort popup.
				if(selectMode)
				{
					Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.main);
					if (f1 instanceof SearchResultGridLayoutFragment)
					{
						((SearchResultGridLayoutFragment) f1).showSelectionMenu();
					}
					return false;
				}
				AnalyticsTracker.logEvent(activityContext, "Click_SearchResult_TopBar3DotIcon");
				View v = findViewById(R.id.item_menu);
				// A new popup is built on every tap. Its checkbox and radio buttons take their
				// state from unfiledOnly and sortDirection before the listeners are attached, so
				// presetting them triggers no reload.
				View popupView = LayoutInflater.from(activityContext).inflate(R.layout.view_menu_sort, null);
				sortPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				sortPopup.setFocusable(true);
				sortPopup.setOutsideTouchable(true);
				RadioGroup menu = (RadioGroup) popupView.findViewById(R.id.rg_sort_menu);
				CheckBox cb = (CheckBox) popupView.findViewById(R.id.cb_unfiled_photos);
				cb.setChecked(unfiledOnly);
				RadioButton rb = (RadioButton) popupView.findViewById(R.id.rb_sort_by_newest);
				RadioButton rb2 = (RadioButton) popupView.findViewById(R.id.rb_sort_by_oldest);
				if (sortDirection == Direction.ASC)
					rb2.setChecked(true);
				else
					rb.setChecked(true);
				cb.setOnCheckedChangeListener(this);
				menu.setOnCheckedChangeListener(this);
				int offset;
				// The popup is anchored to the window's top-right and pushed down by the menu
				// item's height minus a margin. On Lollipop or later the margin is 16 dp with no
				// horizontal offset; otherwise 8 dp is used for both offsets. For example, a 56 px
				// item at density 2 gives y = 56 - 32 = 24.
				if (VersionUtils.isLollipopOrLater())
				{
					offset = ScreenUtils.dpToPx(activityContext, 16);
					offset = v.getBottom() - v.getTop() - offset;
					sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_shadow));
					sortPopup.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 0, offset);
				}else{
					int margin = ScreenUtils.dpToPx(activityContext, 8);
					offset = v.getBottom() - v.getTop() - margin;
					ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
					sortPopup.setBackgroundDrawable(colorDrawable);
					sortPopup.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, margin, offset);
				}
				break;
			case R.id.item_home_delete:
				Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.main);
				// Deleting applies only in select mode with the grid fragment present; the
				// selected count is logged before deleteSelected runs.
				if (selectMode &&  f1 instanceof SearchResultGridLayoutFragment)
				{
					Fragment f2 = getSupportFragmentManager().findFragmentById(R.id.main);
					if(f2 instanceof SearchResultGridLayoutFragment)
					{
						HashMap<String, String> params = new HashMap<>();
						params.put("photo_count", String.valueOf(((SearchResultGridLayoutFragment)f1).getSelectedCount()));
						AnalyticsTracker.logEvent(activityContext, "Click_GridView_DeletePhoto", params);
						((SearchResultGridLayoutFragment) f2).deleteSelected();
					}
				}
				break;
			default:
				break;
		}
		return false;
	}
}
