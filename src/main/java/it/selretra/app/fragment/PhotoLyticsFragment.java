/*
 * Shows a photo-statistics screen: totals, countries visited, holidays, calendar events, selfies,
 * months and seasons. onCreate makes a single-thread executor, and onResume submits loadTask to
 * it. loadTask queries the database helpers into the fragment's fields and then posts an empty
 * message to the handler built in onCreateView. On the main thread the handler reveals the content
 * and runs every populate method. Each pager adapter calls onItemChanged with a section index to
 * fill that section's cover title, info text and image, which ImageBlurUIAsynTask loads off the
 * main thread. onStop cancels the load and drops pending messages, and onDestroy shuts the
 * executor down.
 */
package it.selretra.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.activity.PhotolyticsSelfieSearchResultActivity;
import it.selretra.app.adapter.FourSeasonAdapter;
import it.selretra.app.adapter.FourSeasonPagerAdapter;
import it.selretra.app.adapter.SeasonHintPagerAdapter;
import it.selretra.app.adapter.TravelledCountryAdapter;
import it.selretra.app.adapter.TravelledCountryPagerAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.callback.ItemListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.NoteManager;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.HolidayUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.widgets.SelretraGridView;
import it.selretra.app.widgets.SelretraNestedScrollView;
import it.selretra.app.widgets.SelretraTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Acts as the click listener for the selfie and travelled layouts, and as the ItemListener for all
 * five section pagers, which report the selected page through onItemChanged.
 */
@SuppressLint({"InflateParams", "HandlerLeak", "ValidFragment"})
public class PhotoLyticsFragment extends BaseFragment implements View.OnClickListener, ItemListener {

	// Taken from getActivity in onCreate, so it is null before then; the background loadTask uses
	// it as well as the UI code.
	private Context context;
	
	// UI
	private Resources resources;
	// Visible until the handler's first message; the handler then swaps it for contentView.
	private ProgressBar progressBar;
	// Its visibility also tells onResume whether the current view has already been filled from
	// loaded data.
	private View contentView;
	
	// The cover views below are assigned by the populate methods and written later by
	// onItemChanged; they stay null until their populate method runs, which is why bindCover
	// checks them for null.
	private SelretraTextView travelledTitle;
	private ImageView travelledBackground;
	
	private SelretraTextView holidayTitle;
	private ImageView holidayBackground;
	private SelretraTextView holidayDaysLeft;
	
	private SelretraTextView seasonTitle;
	private ImageView seasonBackground;
	private SelretraTextView seasonInfo;
	
	private SelretraTextView monthlyTitle;
	private ImageView monthlyBackground;
	private SelretraTextView monthlyInfo;
	
	private SelretraTextView calendarTitle;
	private ImageView calendarBackground;
	private SelretraTextView calendarInfo;

	// Read once in onCreateView, so setScrollListener must be called before the view is created
	// for it to take effect.
	private SelretraGridView.ToolbarListener scrollListener;
	
	/********************************************************************************************************/
	
	// Background
	private ExecutorService executor;
	
	// The most recent load submission, kept so that onStop can cancel it.
	private Future loadFuture;
	
	// Recreated in every onCreateView so that its messages populate that particular inflated view.
	private static Handler handler;
	
	// Section labels and the photo and note counters.
	private HashMap<String, String> labels = new HashMap<String, String>();
	// Replaced as a whole by getStatistics in loadTask; populateTotalData reads its "Photos" and
	// "Notes" keys.
	private LinkedHashMap<String, String> counts = new LinkedHashMap<String, String>();
	
	// Recomputed from allNotes in populateTotalData and used as the bound for choosing a random
	// background note.
	private int photoCount = 0;
	private List<Note> allNotes = null;
		
	// Map.
	private Map<AddressInfo, List<Note>> travelledNotes = null;
	
	// Selfies.
	@SuppressWarnings("Convert2Diamond")
	private ArrayList<Tag> selfieTags = new ArrayList<Tag>();
	// Notes carrying the selfie tag; an empty or null list hides the selfie section.
	private List<Note> selfieNotes = null;
	
	// Month.
	// localization name of month
	private List<String> monthNamesEnglish = new ArrayList<String>(12);
	// Parallel to monthNamesEnglish: index 0 is January, matching Calendar.MONTH. The English
	// names are used to look up tags, and the local names serve as pager labels.
	private List<String> monthNamesLocal = new ArrayList<String>(12);
	// After loadTask this holds twelve entries, one per month, and may contain null where no tag
	// exists. This keeps each pager position aligned with its month index.
	private List<Tag> monthlyTags = new ArrayList<Tag>(12);
	// Becomes true as soon as any month tag has occurrences; it decides whether the monthly
	// section is shown.
	private boolean monthlyReady = false;
	// Zero-based month from Calendar, used to open the monthly pager and to choose the season
	// page.
	private int currentMonth = 0;

	// Season.
	private List<Tag> seasonTags = new ArrayList<Tag>(4);
	// True if at least one of the four season tags has occurrences.
	private boolean seasonReady = false;

	// Holidays.
	private List<Tag> holidayTags;
	// One randomly chosen cover note per holiday, keyed by tag id.
	private Map<Long, Note> holidayNotes;

	// Events.
	private List<Tag> calendarTags = new ArrayList<Tag>();
	// Same length and order as calendarTags, so label i describes tag i.
	private List<String> calendarLabels = new ArrayList<String>();
	
	// Notes.
	private Map<Long, List<Note>> monthlyNotes;
	private Map<Long, List<Note>> seasonNotes;
	private Map<Long, List<Note>> calendarNotes;
	
	// Set only at the end of a completed loadTask, so a cancelled or failed load is retried on the
	// next onResume.
	private boolean dataLoaded = false;
	
	// Checked by loadTask before it starts querying and again before it posts its result, so a
	// destroyed view is never populated.
	private boolean destroyed = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		
		// A single thread makes repeated submissions run one after another instead of concurrently
		// writing the shared fields.
		executor = Executors.newSingleThreadExecutor();	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Logger.logDebug("PhotoLyticsFragment", "onCreateView");
		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		final View view = inflater.inflate(R.layout.fragment_photolytics, container, false);
		
		((SelretraNestedScrollView)view.findViewById(R.id.sv_content)).setListener(scrollListener);		
		
		resources = context.getResources();
		
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading_photoLyticdata);
		contentView = view.findViewById(R.id.lytics);
		
		// Initialise month name.
		Calendar calendar = Calendar.getInstance();
		// The English month names are locale-independent, so they match the month tag terms used
		// by the lookup in loadTask.
		SimpleDateFormat formatEnglish = new SimpleDateFormat("MMMM", new Locale("en"));
		currentMonth = calendar.get(Calendar.MONTH);
		
		String localLang = Locale.getDefault().getLanguage();
		SimpleDateFormat formatLocal = new SimpleDateFormat("MMMM", new Locale(localLang));
		// Setting day 1 first keeps the month loop from rolling over. On the 31st, setting MONTH
		// to February would otherwise give February 31, which the lenient Calendar turns into
		// early March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		monthNamesEnglish.clear();
		monthNamesLocal.clear();

		for (int i = 0; i < 12; i++) {
			calendar.set(Calendar.MONTH, i);
			String nameEn = formatEnglish.format(calendar.getTimeInMillis());
			String nameLocal = formatLocal.format(calendar.getTimeInMillis());
			monthNamesEnglish.add(nameEn);
			monthNamesLocal.add(nameLocal);
		}
		
		// Created on the main thread without a Looper argument, so handleMessage runs on the main
		// thread. Each populate method assigns its section's cover views before its adapter can
		// call back into onItemChanged.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				
				populateTotalData(view);
				populateTravelledData(view);
				populateHolidayData(view);
				populateCalendarData(view);
				populateSelfiesData(view);
				populateMonthlyData(view);
				populateSeasontData(view);
			}
		};
		
		// Cleared so that a view recreated after onDestroyView lets loadTask run through to
		// populating it.
		destroyed = false;
		
		return view;
	}

	public final void setScrollListener(final SelretraGridView.ToolbarListener listener) {
		scrollListener = listener;
	}
	
	@Override
	public void onResume() {
		Logger.logDebug("PhotoLyticsFragment", "onResume");
		super.onResume();
		
		UmengAnalytics.onPageStart("PhotoLyticsFragment");
		
		// When the notify preference is off, the screen is marked as viewed and a broadcast asks
		// for the indicator to be hidden.
		if (!Prefs.loadBoolean(context, "should_notify_for_photolytics", true)) {
			Prefs.saveBoolean(context, "photolytics_viewed", true);
			
			Intent intent = new Intent();
			intent.putExtra("force_show_indicator", false);
			intent.setAction("photolytics_indicator");
			context.sendBroadcast(intent);
		}
		
		// Load the data if it hasn't been loaded yet
		if (!dataLoaded) {
			// Runs on the executor thread; a submission made while an earlier one is still running
			// waits in the single-thread queue.
			loadFuture = executor.submit(loadTask);
		} else if (contentView.getVisibility() != View.VISIBLE) {
			// Loaded, but this view was never filled: populate it from the loaded data.
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		UmengAnalytics.onPageEnd("PhotoLyticsFragment");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// cancel(true) interrupts a running load. dataLoaded then stays false, so the next
		// onResume submits the load again.
		if (loadFuture != null) {
			Logger.logDebug("PhotoLyticsFragment", "==============================================");
			Logger.logDebug("PhotoLyticsFragment", String.valueOf(loadFuture.cancel(true)));
			Logger.logDebug("PhotoLyticsFragment", "==============================================");
		}
		
		if (handler != null) {
			// Drops a populate message still queued. onResume re-sends one if contentView is still
			// hidden.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Makes loadTask skip its work or its final message while no view exists.
		destroyed = true;
		
		Logger.logDebug("PhotoLyticsFragment", "onDestroyView");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Interrupts any running load and accepts no more submissions; executor is created only
		// once, in onCreate.
		executor.shutdownNow();
	}
	
	@Override
	public void onClick(View view) {
		// Only the selfie layout id starts an action; clicks from any other view match no case and
		// do nothing.
		switch (view.getId()) {
		case R.id.layout_selfies:
			AnalyticsTracker.logEvent(context, "Click_PhotoLytics_Selfie");
			
			Intent intent = new Intent(context, PhotolyticsSelfieSearchResultActivity.class);
			intent.putExtra("tags", selfieTags());
			context.startActivity(intent);
			break;
		}
	}
	
	// boundary must be positive, because nextInt throws for zero. Every caller first checks that
	// the list it indexes is non-empty.
	private static int randomIndex(final int boundary) {
		Random random = new Random();
		return random.nextInt(boundary);
	}
	
	// Uses the singular string for 0 or 1 and the plural for anything greater, then substitutes
	// the NUMBER placeholder; for example, 3 picks the plural string with "3" in it.
	private String seasonPhotoText(final int number) {
		String text = resources.getString(R.string.photolytics_season_photo);
		
		if (number > 1) {
			text = resources.getString(R.string.photolytics_season_photos);
		}
		
		return text.replace("NUMBER", String.valueOf(number));
	}
	
	// Fetches the selfie tag on first use and caches it. If the tag is not found the list stays
	// empty and the lookup is tried again on the next call. Both loadTask and onClick call it.
	private ArrayList<Tag> selfieTags() {
		if (selfieTags.size() == 0) {
			Tag tag = DatabaseController.getTag(context, "Selfie", "exif", "camera", null);
			if (tag != null) {
				selfieTags.add(tag);
			}
		}
		
		return selfieTags;
	}
	
	@Override
	public final void onItemChanged(final String id, final String path, final int count, final int index) {
		switch (index) {
		case 0:
			bindCover(travelledTitle, travelledBackground, id, path);
			break;
		case 1:
			bindCover(holidayTitle, holidayBackground, id, path);
			
			// For example, 5 days gives "5" followed by the plural day string, which replaces
			// NUMBER in the template while the holiday id replaces HOLIDAY; 0 or 1 uses the
			// singular string.
			long daysLeft = HolidayUtil.daysUntilHoliday(context, id);
			String daysText = resources.getString(R.string.photolytics_day);
			if (daysLeft > 1) {
				daysText = resources.getString(R.string.photolytics_days);
			}
			daysText = daysLeft + daysText;
			
			String hint = resources.getString(R.string.photolytics_to_next).replace("NUMBER", daysText).replace("HOLIDAY", id);
			
			if (holidayDaysLeft != null) {
				holidayDaysLeft.setText(hint);
			}
			
			break;
		case 2:
			// These info views are not null-checked; they are assigned by the populate methods
			// before those methods call onItemSelected.
			seasonInfo.setText(seasonPhotoText(count));
			bindCover(seasonTitle, seasonBackground, id, path);
			fadeIn(seasonTitle);
			fadeIn(seasonInfo);
			break;
		case 3:
			monthlyInfo.setText(seasonPhotoText(count));
			bindCover(monthlyTitle, monthlyBackground, id, path);
			fadeIn(monthlyTitle);
			fadeIn(monthlyInfo);
			break;
		case 4:
			calendarInfo.setText(seasonPhotoText(count));
			bindCover(calendarTitle, calendarBackground, id, path);
			fadeIn(calendarTitle);
			fadeIn(calendarInfo);
			break;
		}
	}
	
	// Sets and fades in the title, then loads the image as a square whose width and height are
	// both the photolytics_travelled_height dimension.
	private void bindCover(final SelretraTextView title, final ImageView background, final String text, final String path) {
		if (title != null) {
			title.setText(text);
			fadeIn(title);
		}
		
		if (background != null) {
			ImageBlurUIAsynTask imageBlurUIAsynTask = new ImageBlurUIAsynTask(background);
			int size = resources.getDimensionPixelSize(R.dimen.photolytics_travelled_height);
			imageBlurUIAsynTask.setWidth(size);
			imageBlurUIAsynTask.setHeight(size);
			imageBlurUIAsynTask.execute(path);
		}
	}
	
	// A one-second fade from transparent to opaque that slows toward the end. setAnimation
	// attaches it so it plays when the view is next drawn.
	private static void fadeIn(final View view) {
		Animation animation = new AlphaAnimation(0F, 1F);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(1000);
		
		view.setAnimation(animation);
	}
	
	// Fills the totals header and picks a random note as its full-screen-width background.
	private void populateTotalData(final View view) {
		Logger.logDebug("PhotoLyticsFragment", ">>> populateTotalData");
		
		View layout = view.findViewById(R.id.layout_total);		
		
		SelretraTextView photoCount = (SelretraTextView)layout.findViewById(R.id.vtv_total_num);
		SelretraTextView noteCount = (SelretraTextView)layout.findViewById(R.id.vtv_added_num);
		
		ImageView background = (ImageView)layout.findViewById(R.id.iv_bg);
		
		String photoNumber = counts.get("Photos");
		// A missing or "0" photo count leaves the text the layout already had.
		if (!TextUtils.isEmpty(photoNumber) && !photoNumber.equals("0")) {
			photoCount.setText(photoNumber);
		}
		
		String added = counts.get("Notes");
		if (!TextUtils.isEmpty(added)) {
			noteCount.setText(added);
		}
		
		// Assigns the field rather than the local TextView of the same name; with no notes, no
		// background image is loaded.
		this.photoCount = allNotes == null ? 0 : allNotes.size();
		if (this.photoCount > 0) {
			int index = randomIndex(this.photoCount);
			Note note = allNotes.get(index);
			ImageBlurUIAsynTask imageBlurUIAsynTask = new ImageBlurUIAsynTask(background);
			imageBlurUIAsynTask.setHeight(resources.getDimensionPixelOffset(R.dimen.photolytics_total_pic_height));
			imageBlurUIAsynTask.setWidth(ScreenUtils.getScreenWidth(context));
			imageBlurUIAsynTask.execute(note.imagePath);
			Logger.logDebug("PhotoLyticsFragment", "path=" + note.imagePath);
		}
	}
	
	// Shows how many countries and cities have notes, with one pager page per country from
	// travelledNotes; with no countries the whole section is hidden.
	private void populateTravelledData(final View view) {
		View layout = view.findViewById(R.id.layout_travelled);
		
		ViewPager viewPager = (ViewPager)layout.findViewById(R.id.viewpager);
		SelretraTextView travelledInfo = (SelretraTextView)layout.findViewById(R.id.vtv_info);
		ImageView mask = (ImageView)layout.findViewById(R.id.iv_background_mask);
		mask.setBackgroundColor(resources.getColor(R.color.photolytics_travelled_bg));
		
		travelledTitle = (SelretraTextView)layout.findViewById(R.id.vtv_cover_title);
		
		travelledBackground = (ImageView)layout.findViewById(R.id.iv_background);
		
		if (travelledNotes != null && travelledNotes.size() > 0) {
			Logger.logDebug("PhotoLyticsFragment", ">>> populateTravelledData");
			int countryCount = travelledNotes.size();
			String countryText = resources.getString(R.string.photolytics_map_travelled_country);
			if (countryCount > 1) {
				countryText = resources.getString(R.string.photolytics_map_travelled_countries);
			}
			
			TravelledCountryAdapter adapter = new TravelledCountryAdapter(context, travelledNotes);
			adapter.setListener(this);
			viewPager.setAdapter(adapter);
			viewPager.setOffscreenPageLimit(3);
			// Called after setListener, so any callback it makes for page 0 reaches onItemChanged.
			adapter.onItemSelected(0);
			
			// The city count comes from a separate query for the default locale, not from
			// travelledNotes.
			int cityCount = DatabaseController.countAddresses(context, Locale.getDefault().toString());
			String cityText = resources.getString(R.string.photolytics_map_travelled_city);
			if (cityCount > 1) {
				cityText = resources.getString(R.string.photolytics_map_travelled_cities);
			}
			
			// The result has the form "N countries  M cities", with two spaces between the parts
			// and singular or plural strings chosen separately.
			travelledInfo.setText(countryText.replace("NUMBER", String.valueOf(countryCount)) + "  " + 
					cityText.replace("NUMBER", String.valueOf(cityCount)));
			
			layout.setOnClickListener(this);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
		
	// One page per holiday that has a cover note; holidayTags and holidayNotes come from the same
	// loop in loadTask, so every tag has a note.
	private void populateHolidayData(final View view) {
		View layout = view.findViewById(R.id.layout_holiday);
		
		ViewPager pager = (ViewPager) layout.findViewById(R.id.viewpager_holiday);
		
		holidayTitle = (SelretraTextView)layout.findViewById(R.id.vtv_cover_title);
		holidayBackground = (ImageView) layout.findViewById(R.id.iv_background);
		holidayDaysLeft = (SelretraTextView) layout.findViewById(R.id.vtv_leaving_days);
		
		if (holidayTags != null && holidayTags.size() > 0) {
			Logger.logDebug("PhotoLyticsFragment", ">>> populateHolidayData");
			
			TravelledCountryPagerAdapter holidayAdapter = new TravelledCountryPagerAdapter(context, holidayTags, holidayNotes);
			pager.setAdapter(holidayAdapter);
			holidayAdapter.setListener(this);
			pager.setOffscreenPageLimit(3);
			holidayAdapter.onItemSelected(0);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
	
	// calendarTags starts as an empty list and is replaced only when event tags with notes exist,
	// so an empty list hides the section.
	private void populateCalendarData(final View view) {
		View layout = view.findViewById(R.id.layout_calendar);
		
		ViewPager viewPager = (ViewPager)layout.findViewById(R.id.viewpager);
		
		ImageView mask = (ImageView)layout.findViewById(R.id.iv_background_mask);
		mask.setBackgroundColor(resources.getColor(R.color.photolytics_calendar_bg));
		
		calendarTitle = (SelretraTextView)layout.findViewById(R.id.vtv_cover_title);
		calendarBackground = (ImageView)layout.findViewById(R.id.iv_background);
		calendarInfo = (SelretraTextView)layout.findViewById(R.id.vtv_info);
		
		if (calendarTags != null && calendarTags.size() > 0) {
			Logger.logDebug("PhotoLyticsFragment", ">>> populateCalendarData");
			
			FourSeasonPagerAdapter calendarAdapter = new FourSeasonPagerAdapter(context, calendarTags, calendarNotes, calendarLabels);
			viewPager.setAdapter(calendarAdapter);
			viewPager.setOffscreenPageLimit(3);
			calendarAdapter.setListener(this);
			calendarAdapter.onItemSelected(0);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
	
	// Its click listener is set even when the section is hidden; a visible click opens the selfie
	// search with the selfie tag.
	private void populateSelfiesData(final View view) {
		View layout = view.findViewById(R.id.layout_selfies);
		layout.setOnClickListener(this);
		
		SelretraTextView selfieTitle = (SelretraTextView)layout.findViewById(R.id.vtv_selfie_title);
		SelretraTextView selfieInfo = (SelretraTextView)layout.findViewById(R.id.vtv_selfie_counter);
		ImageView background = (ImageView) layout.findViewById(R.id.iv_background);
		
		if (selfieNotes != null && selfieNotes.size() > 0) {
			Logger.logDebug("PhotoLyticsFragment", ">>> populateSelfiesData");
			int counter = selfieNotes.size();
			
			selfieInfo.setText(seasonPhotoText(counter));
			selfieTitle.setText(resources.getString(R.string.photolytics_selfie_s));
			
			int index = randomIndex(counter);
			Note note = selfieNotes.get(index);
			ImageBlurUIAsynTask imageBlurUIAsynTask = new ImageBlurUIAsynTask(background);
			// The image spans the screen width minus the item padding on both sides: a 1080 px
			// screen with 16 px padding gives 1048 px.
			int width = ScreenUtils.getScreenWidth(context) - 2 * resources.getDimensionPixelOffset(R.dimen.photolytics_item_padding);
			int height = resources.getDimensionPixelOffset(R.dimen.photolytics_map_height);
			imageBlurUIAsynTask.setWidth(width);
			imageBlurUIAsynTask.setHeight(height);
			imageBlurUIAsynTask.execute(note.imagePath);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
	
	// Opens the pager on the current month and labels pages with local month names; hidden unless
	// some month has occurrences.
	private void populateMonthlyData(final View view) {
		View layout = view.findViewById(R.id.layout_monthly);
		
		ViewPager viewPager = (ViewPager)layout.findViewById(R.id.viewpager);
		
		ImageView mask = (ImageView)layout.findViewById(R.id.iv_background_mask);
		mask.setBackgroundColor(resources.getColor(R.color.photolytics_monthly_bg));
		
		monthlyTitle = (SelretraTextView)layout.findViewById(R.id.vtv_cover_title);
		monthlyBackground = (ImageView)layout.findViewById(R.id.iv_background);
		monthlyInfo = (SelretraTextView)layout.findViewById(R.id.vtv_info);
		
		if (monthlyReady) {
			Logger.logDebug("PhotoLyticsFragment", ">>> populateMonthlyData");
			
			FourSeasonAdapter monthlyAdapter = new FourSeasonAdapter(context, monthlyTags, monthNamesLocal, monthlyNotes);
			viewPager.setAdapter(monthlyAdapter);
			viewPager.setOffscreenPageLimit(3);
			// Works as a month index because monthlyTags always holds twelve entries, null ones
			// included.
			viewPager.setCurrentItem(currentMonth, true);
			monthlyAdapter.setListener(this);
			monthlyAdapter.onItemSelected(currentMonth);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
	
	// Opens the pager on the season that contains the current month; the pages follow seasonTags'
	// order of spring, summer, fall, winter.
	private void populateSeasontData(final View view) {
		View layout = view.findViewById(R.id.layout_four_seasons);
		
		ViewPager viewPager = (ViewPager)layout.findViewById(R.id.viewpager);
		
		ImageView mask = (ImageView)layout.findViewById(R.id.iv_background_mask);
		mask.setBackgroundColor(resources.getColor(R.color.photolytics_season_bg));
		
		seasonTitle = (SelretraTextView)layout.findViewById(R.id.vtv_cover_title);
		seasonBackground = (ImageView)layout.findViewById(R.id.iv_background);
		seasonInfo = (SelretraTextView)layout.findViewById(R.id.vtv_info);
		
		if (seasonReady) {
			Logger.logDebug("PhotoLyticsFragment", ">>> populateSeasontData");
			
			SeasonHintPagerAdapter seasonAdapter = new SeasonHintPagerAdapter(context, seasonTags, seasonNotes);
			viewPager.setAdapter(seasonAdapter);
			viewPager.setOffscreenPageLimit(3);
			
			// Map the current month to a page: spring, summer, fall, winter.
			int currentMonth = this.currentMonth + 1;
			int setToSeasonIndex = 3;
			if (currentMonth >= 3 && currentMonth <= 5) {
				setToSeasonIndex = 0;
			} else if (currentMonth >= 6 && currentMonth <= 8) {
				setToSeasonIndex = 1;
			} else if (currentMonth >= 9 && currentMonth <= 11) {
				setToSeasonIndex = 2;
			} else {
				setToSeasonIndex = 3;
			}
			
			viewPager.setCurrentItem(setToSeasonIndex, true);
			seasonAdapter.setListener(this);
			seasonAdapter.onItemSelected(setToSeasonIndex);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
	
	// Loads a local image at a target size on an AsyncTask worker thread and sets it on the
	// ImageView on the main thread. setWidth and setHeight must be called before execute, because
	// doInBackground reads them.
	class ImageBlurUIAsynTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;
		
		private int width;
		private int height;
		
		public ImageBlurUIAsynTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			final String path = params[0];
			// Turns the raw file path into the file-scheme URI form that Universal Image Loader
			// takes for local files.
			final String src = ImageDownloader.Scheme.FILE.wrap(path);
			ImageSize size = new ImageSize(width, height);
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(src, size);
			// A recycled bitmap counts as a failed load, the same as null.
			if (bitmap == null || bitmap.isRecycled()) {
				return null;
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result from a failed load clears any image the view showed.
			imageView.setImageBitmap(result);
		}
		
		public final void setWidth(final int width) {
			this.width = width;
		}
		
		public final void setHeight(final int height) {
			this.height = height;
		}
	}
	
	// Runs on the executor thread and fills every data field that the populate methods read, then
	// hands over to the main thread through the handler. The fields are written here and read
	// there without locking, relying on the message being posted only after all writes are done.
	private Runnable loadTask = new Runnable() {
		
		@Override
		public void run() {
			Logger.logDebug("PhotoLyticsFragment", "=======================thread start=======================");
			if (destroyed) {
				return;
			}
			
			labels.put("Photos", resources.getString(R.string.photolytics_photos));
			labels.put("Notes", resources.getString(R.string.photolytics_notes));	
			
			// Replaces the map instead of merging into it, so earlier counts never linger.
			counts  = DatabaseController.getStatistics(context);
			allNotes = DatabaseController.getAllNotes(context);
			
			// Country list.
			Map<AddressInfo, List<Note>> travelled = null;
			
			String language = Locale.getDefault().toString();
			// For each country in the default locale, its notes are found through a note-id query.
			// The country's cover path and media id are copied from the note whose id matches the
			// country's noteId.
			List<AddressInfo> countryList = AddressManager.getCountries(DatabaseHelper.getInstance(context).getReadableDatabase(), language);
			// With no countries, travelled stays null and the travelled section is hidden.
			if (countryList.size() > 0) {
				travelled = new HashMap<AddressInfo, List<Note>>();
				for (AddressInfo countryInfo : countryList) {
					String buildSql = AddressManager.buildNoteIdQueryByCountry(countryInfo.country);
					Logger.logDebug("DatabaseController", "### SQL : " + buildSql);
					List<Note> notes = NoteManager.getNotesByIds(DatabaseHelper.getInstance(context).getReadableDatabase(), buildSql);
					// Countries without notes are left out of the map, so every entry has at least
					// one note.
					if (notes != null && notes.size() > 0) {
						for (Note note : notes) {
							// Copies the cover path and media id from the note whose id the
							// country refers to.
							if (note.noteId.equals(countryInfo.noteId)) {
								countryInfo.imagePath = note.imagePath;
								countryInfo.mediaId = note.mediaId;
							}
						}
						
						Logger.logDebug("DatabaseController", "$$$ notes.size : " + notes.size());
						
						// A HashMap does not keep insertion order, so the adapter's page order
						// need not follow the query order.
						travelled.put(countryInfo, notes);
					}
				}
			}
			
			travelledNotes = travelled;
			
			// Holiday tags and notes.
			String orderBy = String.format("%s ASC", "date_taken");
			// Holiday tags come in ascending date_taken order; holidayTags keeps that order.
			List<Tag> holidays = DatabaseController.getTagsByField(context, "holiday", null, orderBy);
            if (holidays != null && holidays.size() > 0) {
            	holidayTags = new ArrayList<Tag>();
            	holidayNotes = new HashMap<Long, Note>();
            	for (Tag holiday : holidays) {
            		@SuppressWarnings("Convert2Diamond")
					ArrayList<Tag> tempTagList = new ArrayList<Tag>();
    				tempTagList.add(holiday);
            		List<Note> notesList = DatabaseController.getNotesByTags(context, tempTagList);
            		if (notesList != null && notesList.size() > 0) {
            			// A random note from each holiday becomes its cover. Holidays with no
            			// notes are skipped, so tags and map stay in step.
            			Note holidayNote = notesList.get(randomIndex(notesList.size()));
            			holidayNotes.put(holiday.id, holidayNote);
            			holidayTags.add(holiday);
            		}
            	}
            }
            
            // Calendar events.
            List<Tag> calendarTempTags = DatabaseController.getTagsByField(context, "calendar_events", "calendar_events_id", null);
            // Each event tag's term is parsed as an event id with Long.valueOf; a non-numeric term
            // throws, which ends the load without setting dataLoaded or posting a message.
            if (calendarTempTags != null && calendarTempTags.size() > 0) {
            	calendarNotes = new HashMap<Long, List<Note>>();
                calendarLabels = new ArrayList<String>();
                calendarTags = new ArrayList<Tag>();
                
            	// Used only when an event has no title but does have a start time; it formats with
            	// the default locale.
            	SimpleDateFormat dataFormat = new SimpleDateFormat("MMM dd, yyyy");
            	
            	for (Tag tag : calendarTempTags) {
            		if (tag != null) {
            			ArrayList<Tag> tempTagList = new ArrayList<Tag>(1);
        				tempTagList.add(tag);
            			List<Note> calendarDataList = DatabaseController.getNotesByTags(context, tempTagList);
                		if (calendarDataList != null && calendarDataList.size() > 0) {
                			calendarNotes.put(tag.id, calendarDataList);
                            CalendarEvent calendarEvent = DatabaseController.getEvent(context, Long.valueOf(tag.term));
                            // The label prefers the event title, then the formatted start time,
                            // then an empty string. It is always added, so calendarLabels stays
                            // the same length as calendarTags.
                            String dayText = "";
    						if (calendarEvent != null && !TextUtils.isEmpty(calendarEvent.title)) {
    							dayText = calendarEvent.title;
    						} else if (calendarEvent != null && calendarEvent.startTime != 0){
    							dayText = dataFormat.format(calendarEvent.startTime);
    						}
    						
    						calendarLabels.add(dayText);
			    			calendarTags.add(tag);
                		}
            		}
            	}
            }

			Logger.logDebug("PhotoLyticsFragment", "calendar tag =" + calendarTags);
			
			// Selfie notes.
			selfieNotes = DatabaseController.getNotesByTags(context, selfieTags());
			
			monthlyNotes = new HashMap<Long, List<Note>>();
			monthlyTags = new ArrayList<Tag>(12);
			// Looks up each month tag by its English name. Months that are missing or have zero
			// occurrences get no notes, but their tag (possibly null) is still added so there are
			// twelve positions.
			for (String english : monthNamesEnglish) {
				Tag month = DatabaseController.getTag(context, english, "date_taken", "month", null);
				if (month != null && month.occurrences > 0) {
					@SuppressWarnings("Convert2Diamond")
					ArrayList<Tag> tempTagList = new ArrayList<Tag>(1);
    				tempTagList.add(month);
					List<Note> noteList = DatabaseController.getNotesByTags(context, tempTagList);
					monthlyNotes.put(month.id, noteList);
					monthlyReady = true;
				}
				
				monthlyTags.add(month);
			}
            
            // Season Cover.
			seasonNotes = new HashMap<Long, List<Note>>();
			Tag springSeason = DatabaseController.getTag(context, "Spring", "date_taken", "season", null);
            if (springSeason != null && springSeason.occurrences > 0) {
            	@SuppressWarnings("Convert2Diamond")
				ArrayList<Tag> tempTagList = new ArrayList<Tag>(1);
				tempTagList.add(springSeason);
				List<Note> springNotes = DatabaseController.getNotesByTags(context, tempTagList);
				seasonNotes.put(springSeason.id, springNotes);
				seasonReady = true;
            }
            
            Tag summerSeason = DatabaseController.getTag(context, "Summer", "date_taken", "season", null);
            if (summerSeason != null && summerSeason.occurrences > 0) {
            	@SuppressWarnings("Convert2Diamond")
				ArrayList<Tag> tempTagList = new ArrayList<Tag>(1);
				tempTagList.add(summerSeason);
				List<Note> summerNotes = DatabaseController.getNotesByTags(context, tempTagList);
				seasonNotes.put(summerSeason.id, summerNotes);
				seasonReady = true;
            }
            
            Tag fallSeason = DatabaseController.getTag(context, "Fall", "date_taken", "season", null);
            if (fallSeason != null && fallSeason.occurrences > 0) {
            	@SuppressWarnings("Convert2Diamond")
				ArrayList<Tag> tempTagList = new ArrayList<Tag>(1);
				tempTagList.add(fallSeason);
				List<Note> fallNotes = DatabaseController.getNotesByTags(context, tempTagList);
				seasonNotes.put(fallSeason.id, fallNotes);
				seasonReady = true;
            }
            
            Tag winterSeason = DatabaseController.getTag(context, "Winter", "date_taken", "season", null);
            if (winterSeason != null && winterSeason.occurrences > 0) {
            	@SuppressWarnings("Convert2Diamond")
				ArrayList<Tag> tempTagList = new ArrayList<Tag>(1);
				tempTagList.add(winterSeason);
				List<Note> winterNotes = DatabaseController.getNotesByTags(context, tempTagList);
				seasonNotes.put(winterSeason.id, winterNotes);
				seasonReady = true;
            }
            
            // This order defines the pager pages that populateSeasontData's month-to-season
            // mapping relies on.
            seasonTags = new ArrayList<Tag>(4);
            seasonTags.add(springSeason);
            seasonTags.add(summerSeason);
            seasonTags.add(fallSeason);
            seasonTags.add(winterSeason);
			
			
            // The view may have been destroyed during the queries; returning here leaves
            // dataLoaded false so a later resume reloads.
            if (destroyed) {
            	return;
            }
            
        	// Clearing first ensures one populate message is pending rather than several.
        	handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(0);
            
            // Set after posting, so a later onResume only re-sends the message instead of querying
            // again.
            dataLoaded = true;
		}
	};
	
}
