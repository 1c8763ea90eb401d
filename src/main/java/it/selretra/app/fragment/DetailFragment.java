/*
 * Shows one note as a detail page over its picture. A scroll view holds a transparent spacer one
 * viewport high, so scrolling reveals a content pane with the note text, deck chips, a calendar
 * event, a location card and related photos. newInstance puts the note in the arguments, and
 * onCreate works out the scroll thresholds. onCreateView builds the views, caching them in
 * viewCache, which GeneratePaletteAsynTask reads when it is constructed. Colours come either from
 * a stored "background,text" paletteColor or from a palette computed from the loaded bitmap.
 * onScrolled fades the top bar and loads related photos and the venue on demand, and onStop saves
 * the venue and any changed text.
 */
package it.selretra.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.selretra.app.R;
import it.selretra.app.activity.DetailLayoutActivity;
import it.selretra.app.adapter.RelatedPhotosAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tip;
import it.selretra.app.bean.Venue;
import it.selretra.app.callback.CountListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.CircleOutlineFactory;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.MapUrlBuilder;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.EditTextForKeyBoard;
import it.selretra.app.widgets.MultipleDeckPicker;
import it.selretra.app.widgets.TouchImageView;
import it.selretra.app.widgets.SelretraHorizontalScrollView;
import it.selretra.app.widgets.SelretraImageButtonWithText;
import it.selretra.app.widgets.SelretraScrollView;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class DetailFragment extends BaseFragment implements
		EditTextForKeyBoard.KeyBackListener,
		SelretraHorizontalScrollView.ScrollListener,
		SelretraScrollView.OnScrollChangedListener {
	// Static, so every instance shares it. onCreateView reads it to decide whether the content
	// scroll view starts hidden.
	public static boolean contentHidden = false;
	// Screen height minus the bottom bar height. It sets the height of the transparent spacer and
	// is the offset scrollBelowHeader scrolls to. Because it is static and only filled while 0,
	// the first instance fixes it for all later ones.
	private static int viewportHeight;
	// viewportHeight minus the tools bar height. At or past this offset the top bar starts to fade
	// in, and the deck indicator and the aviary edit control are hidden. For example, a viewport
	// of 1770 px and a bar of 120 px give 1650.
	private static int scrollThreshold;
	// scrollThreshold minus scroll_span, for example 1650 - 200 = 1450. The note field is scrolled
	// exactly here before it takes focus, because onScrolled hides the keyboard at any offset
	// below this value.
	private int scrollTriggerY;
	// Vertical offset of contentScroll, stored under "scrollY" on save and applied again on
	// restore.
	private int scrollY;
	private ImageView topBarBackground;
	private AQuery viewFinder = null;
	private View.OnClickListener imageClickListener;
	// Passed to RelatedPhotosAdapter so that taps on related photos reach the caller.
	CountListener actionListener;
	private SelretraScrollView contentScroll;
	private SelretraHorizontalScrollView deckListScroll;
	private ImageView deckIndicator;
	private SelretraImageButtonWithText moreButton;
	private SelretraTextView createTimeView;
	// Filled only through findCachedView. The palette task's constructor reads its views from here
	// by id.
	private SparseArray<View> viewCache;
	// Holds deck ids from getDeckIds, not display names. The same list object is handed to the
	// palette task, so clearing it in one place empties it for both.
	private ArrayList<String> deckNames;
	// Current top bar opacity, from 0 to 1, set by onScrolled.
	private float topBarAlpha = 0f;
	DetailLayoutActivity activity;
	RelatedPhotosAdapter relatedAdapter;
	RecyclerView relatedPhotos;
	// Makes sure the related photos adapter is built only once per view. onCreateView resets it.
	private boolean relatedLoaded = false;
	// Stays false while the note has no coordinates, so the location card is checked again on
	// every scroll past 100 px.
	private boolean venueLoaded = false;
	// While false, onScrolled leaves the top bar alpha unchanged. noteClickListener clears it, and
	// onScrolled sets it again from the content height.
	private boolean scrollEnabled = true;

	// Pixels subtracted, together with the screen height and scrollThreshold, when onScrolled
	// decides whether the content is tall enough to fade the top bar.
	private int bottomSpacing = 75;
	private LinearLayout imageContainer;
	private TouchImageView pictureView;

	private Boolean focusNoteOnOpen = false;

	// Memo for hasContent, so the venue is not read from the database on every colour refresh.
	// refreshLocation clears it.
	private Venue cachedVenue = null;
	// Set only when a venue with coordinates is shown. onStop writes it back with the note.
	private Venue venue;
	private Tip venueItem;
	private EditTextForKeyBoard noteEdit;
	// First deck of the note. onStart and the deck picker set it, and onStop passes it to
	// saveNote.
	private Deck deck;
	private CalendarEvent calendarEvent;
	private ImageView mapImage;

	// Shared holder of the current colours and the deck chips. The bitmap path runs a separate
	// instance, because an AsyncTask can execute only once.
	GeneratePaletteAsynTask paletteTask;

	private View calendarLayout;
	private SelretraTextView calendarTitle;

	// The note travels as a Parcelable in the arguments and is read back in onCreate. The two
	// listeners and the focus flag are kept only in fields.
	public static DetailFragment newInstance(Note note,
			View.OnClickListener imageClickListener, CountListener actionListener,
			boolean focusNote) {

		DetailFragment f = new DetailFragment();
		f.imageClickListener = imageClickListener;
		f.actionListener = actionListener;
		f.focusNoteOnOpen = focusNote;

		Bundle args = new Bundle();
		args.putParcelable("note", note);

		f.setArguments(args);

		return f;
	}

	// Note text as loaded, or as last saved. onStart puts it into the field, and onStop compares
	// the live text against it to decide whether to save.
	private String originalNote;

	Note note;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be a DetailLayoutActivity, or this cast throws.
		activity = (DetailLayoutActivity) getActivity();

		Bundle args = getArguments();
		if (args != null) {
			note = (Note) args.getParcelable("note");
			// A missing note leaves originalNote null, which onStart and onStop treat like empty
			// text.
			if(note != null) {
				originalNote = note.text;
			}
		}

		// Computed only on the first instance, because the field is static. Later fragments reuse
		// the value, even on a different screen size.
		if (viewportHeight == 0) {
			viewportHeight = ScreenUtils.getScreenHeight(getActivity())
					- getResources().getDimensionPixelSize(
							R.dimen.detail_page_bottom_height);
		}

		if (scrollThreshold == 0) {
			scrollThreshold = viewportHeight
					- getResources().getDimensionPixelSize(
							R.dimen.layout_size_tools_bar_height);
		}

		// Recomputed for each instance from the shared threshold.
		scrollTriggerY = scrollThreshold
				- getResources().getDimensionPixelSize(R.dimen.scroll_span);
	}

	@Override
	public void onAttach(Activity inputActivity) {
		super.onAttach(inputActivity);
		// Sets activity from the attached activity as well as in onCreate. onDestroy nulls it, and
		// several callbacks check for that.
		this.activity = (DetailLayoutActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new view needs related photos and the venue loaded again.
		relatedLoaded = venueLoaded = false;

		View rootView = inflater
				.inflate(R.layout.fragment_detail, container, false);

		viewFinder = new AQuery(rootView);

		// Every id that GeneratePaletteAsynTask reads must go through findCachedView before the
		// task is constructed below. Otherwise the task gets null views, which refreshViews uses
		// without checks.
		noteEdit = findCachedView(rootView, R.id.et_note);
		noteEdit.setOnClickListener(noteClickListener);
		noteEdit.setKeyBackListener(this);

		topBarBackground = findCachedView(rootView, R.id.bg_top_bar);

		deckListScroll = findCachedView(rootView, R.id.sv_deck_list);
		deckListScroll.setScrollListener(this);

		mapImage = findCachedView(rootView, R.id.iv_map);

		createTimeView = findCachedView(rootView, R.id.tv_create_time);

		View deckListLayout = findCachedView(rootView, R.id.rl_deck_list);
		LinearLayout deckListContainer = findCachedView(rootView,
				R.id.ll_deck_list);
		moreButton = findCachedView(rootView, R.id.iv_more);

		// Cached for the palette task
		findCachedView(rootView, R.id.view_line);

		// Cached so that the palette task can colour this layout as dateTimeLayout.
		findCachedView(rootView, R.id.content_text_and_time);

		// Looked up in the activity's own view tree rather than in this fragment's view. It is
		// shown again here, and onScrolled toggles it with the scroll offset.
		View akControl = new AQuery(getActivity()).id(R.id.iv_aviary_edit).getView();
		if (akControl != null && akControl.getVisibility() == View.GONE)
			akControl.setVisibility(View.VISIBLE);

		// The content LinearLayout inside the scroll view. The spacer inserted at index 0 pushes
		// all content one viewport down, so the picture shows at the top.
		imageContainer = (LinearLayout) viewFinder.id(R.id.content).getView();

		View imageOffset = new View(getActivity());

		// Transparent spacer over the picture, one viewport high
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, viewportHeight);
		// The spacer takes the iv_image id and the image click listener, so taps on the spacer
		// area act like taps on the picture.
		imageOffset.setId(R.id.iv_image);

		imageOffset.setOnClickListener(imageClickListener);
		imageOffset.setLayoutParams(lp);
		imageContainer.addView(imageOffset, 0);

		contentScroll = (SelretraScrollView) viewFinder.id(R.id.sv_content)
				.getView();
		// onStop turns this off again when it saves a venue.
		contentScroll.setSaveEnabled(true);

		viewFinder.id(R.id.iv_aviary_edit).clicked(imageClickListener);

		contentScroll.setOnScrollChangedListener(this);

		// note is dereferenced here, so onCreateView needs a note in the arguments.
		deckNames = DatabaseController.getDeckIds(activity, note.noteId);

		// Only the initial visibility. refreshViews sets it again from the deck list every time it
		// redraws.
		if (deckNames == null || (deckNames != null && deckNames.size() == 0)) {
			deckListLayout.setVisibility(View.GONE);
		} else {
			deckListLayout.setVisibility(View.VISIBLE);
		}

		// Set a listener on the deck container
		deckListLayout.setOnClickListener(deckClickListener);
		deckListContainer.setOnClickListener(deckClickListener);
		moreButton.setOnClickListener(deckClickListener);

		// Not cached. scrollToTop, scrollToBottom and showContent reset its zoom.
		pictureView = (TouchImageView) rootView.findViewById(R.id.iv_picture);

		calendarLayout = findCachedView(rootView, R.id.rl_calendar);
		findCachedView(rootView, R.id.view_line_calendar);
		calendarTitle = findCachedView(rootView, R.id.vtv_calendar_title);

		if (note != null) {
			// Events are matched by the note's dateTaken. Only the first event is shown, and only
			// when it has a non-empty title. Otherwise the layout keeps its visibility from the
			// layout file, and refreshViews colours it only when it is visible.
			List<CalendarEvent> events = DatabaseController.getEvents(activity,
					note.dateTaken);

			if (events != null && events.size() > 0) {
				calendarEvent = events.get(0);
				Logger.logDebug("DetailFragment", calendarEvent.toString());
				if (calendarEvent != null
						&& !TextUtils.isEmpty(calendarEvent.title)) {
					calendarLayout.setVisibility(View.VISIBLE);
					calendarTitle.setText(calendarEvent.title);
				}
			}
		}

		// Caches in memory, scales to the exact view size, applies the EXIF orientation, and
		// decodes to RGB_565 at two bytes per pixel.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Built after the views are cached. It receives the same deckNames list object as this
		// fragment.
		paletteTask = new GeneratePaletteAsynTask(activity, deckNames,
				viewCache, note);

		// An empty paletteColor means no palette has been stored for this note yet. In that case the
		// picture is loaded with a listener so colors can be derived from the bitmap. Otherwise
		// the stored colors are reused.
		if (TextUtils.isEmpty(note.paletteColor)) {
			// The note's image path is wrapped as a file URI. onDestroyView uses the same wrapped
			// form to evict the cached bitmaps.
			ImageLoader.getInstance().displayImage(
					ImageDownloader.Scheme.FILE.wrap(note.imagePath),
					pictureView, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
                                                    View view, FailReason failReason) {
							// Without a picture there is no palette: the deck chips get the default colours.
							paletteTask.refreshViews();
						}

						@Override
						public void onLoadingComplete(String uri, View view,
								Bitmap loadedImage) {

                            // A page destroyed while its picture loaded has no activity left.
                            if(loadedImage == null || activity == null) {
                                return;
                            }

							// A fresh task runs on the bitmap. Its onPostExecute writes
							// paletteColor onto the shared note, so later recolouring through
							// paletteTask reads the stored pair.
							GeneratePaletteAsynTask task = new GeneratePaletteAsynTask(
									activity, deckNames, viewCache, note);
							task.execute(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});

		} else {
			// The stored palette is used, so the picture loads without a listener and no new
			// palette is computed.
			ImageLoader.getInstance().displayImage(
					ImageDownloader.Scheme.FILE.wrap(note.imagePath),
					pictureView, options);

			Resources res = activity.getResources();
			int backgroundColor = res.getColor(R.color.white);
			int textColor = res.getColor(R.color.black);
			int notesColor = res.getColor(R.color.basic_photo_notes_color);

			// Without text, decks or a located venue, the stored palette is ignored and white,
			// black and the notes colour are used. The first value also fills notesColor, which
			// colours the top bar.
			if (hasContent()) {
				// The paletteColor holds two decimal color ints, "background,text", as written by
				// GeneratePaletteAsynTask. For example, "-1,-16777216" is opaque white and opaque
				// black.
				String[] tmp = note.paletteColor.split(",");
				backgroundColor = Integer.parseInt(tmp[0]);
				notesColor = Integer.parseInt(tmp[0]);
				textColor = Integer.parseInt(tmp[1]);
			}

			paletteTask.setColors(backgroundColor, notesColor, textColor);
			paletteTask.refreshViews();
		}

		pictureView.setOnClickListener(imageClickListener);

		deckIndicator = (ImageView) viewFinder.id(R.id.iv_deck_indicator).getView();
		deckIndicator.setOnClickListener(deckClickListener);

		relatedPhotos = (RecyclerView) rootView
				.findViewById(R.id.recyclerview_relative_photos);

		relatedLoaded = false;
		venueLoaded = false;

		LinearLayoutManager ln = new LinearLayoutManager(getActivity());
		ln.setOrientation(LinearLayoutManager.HORIZONTAL);
		relatedPhotos.setLayoutManager(ln);

		// Every edit updates note.text and recolours the page. For example, deleting the last
		// character of a note with no decks or venue makes hasContent false, so the page turns
		// white and black. Typing a character brings the stored palette back.
		noteEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// note.text tracks the live text, with empty text stored as null. hasContent()
				// and onStop read it.
				note.text = TextUtils.isEmpty(s) ? null : s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// activity is read without a null check. It is set from onAttach until onDestroy,
				// which covers the time the view can receive text.
				Resources res = activity.getResources();
				int backgroundColor = res.getColor(R.color.white);
				int textColor = res.getColor(R.color.black);
				int notesColor = res.getColor(R.color.basic_photo_notes_color);

				if (hasContent() && !TextUtils.isEmpty(note.paletteColor)) {
					String[] tmp = note.paletteColor.split(",");
					backgroundColor = Integer.parseInt(tmp[0]);
					notesColor = Integer.parseInt(tmp[0]);
					textColor = Integer.parseInt(tmp[1]);
				}

				paletteTask.setColors(backgroundColor, notesColor, textColor);

				paletteTask.refreshViews();

			}
		});

		// Paints a white strip, related_photo_column_padding wide, along the left edge of each
		// visible related photo on every draw. The strip works as a gap between columns.
		relatedPhotos.addItemDecoration(new RecyclerView.ItemDecoration() {
			Paint paint = new Paint();

			@Override
			public void onDraw(Canvas c, RecyclerView parent,
					RecyclerView.State state) {
				super.onDraw(c, parent, state);
				for (int i = 0; i < parent.getChildCount(); i++) {
					View view = parent.getChildAt(i);
					paint.setColor(getResources().getColor(R.color.white));
					int padding = getResources().getDimensionPixelOffset(
							R.dimen.related_photo_column_padding);
					c.drawRect(view.getLeft(), view.getTop(), view.getLeft()
							+ padding, view.getBottom(), paint);
				}
			}
		});

		if (contentHidden) {
			contentScroll.setVisibility(View.GONE);
		} else {
			contentScroll.setVisibility(View.VISIBLE);
		}

		// The 100 ms delay lets the layout settle before the scroll. Focus is set the same way as
		// in noteClickListener, but the keyboard is shown with SHOW_FORCED instead of
		// SHOW_IMPLICIT.
		if (focusNoteOnOpen) {
			final EditTextForKeyBoard editField = this.noteEdit;

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// As a tap on the field does: moved to scrollTriggerY before it can take focus
					// (made focusable, it may take it at once), so that no scroll closes the keyboard.
					contentScroll.scrollTo(0, scrollTriggerY);
					editField.setFocusableInTouchMode(true);
					editField.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(editField,
							InputMethodManager.SHOW_FORCED);
				}
			}, 100);

		}

		return rootView;
	}

	// Inner task that holds the page's colours. With execute, it computes the vibrant swatch of a
	// bitmap off the main thread, then stores and applies it on the main thread. Without execute,
	// setColors followed by refreshViews recolours the cached views and rebuilds the deck chips.
	// The background colour fills the deck, calendar and date layouts, the notes colour fills the
	// top bar, and the text colour is used for text, lines and chip dots.
	class GeneratePaletteAsynTask extends AsyncTask<Bitmap, Void, Palette.Swatch> {

		private Context context;
		private List<String> deckNames;
		private ImageView topBarImage;
		private View lineView;

		private View dateTimeLayout;
		private EditTextForKeyBoard noteInput;
		private LinearLayout deckContainer;
		private SelretraImageButtonWithText moreButtonView;
		private SelretraHorizontalScrollView deckScrollView;
		private SelretraTextView createTimeText;
		private View calendarLineView;
		private SelretraTextView calendarTitleText;
		private View calendarLayoutView;

		private View deckListLayout;

		/**
		 * maxDeckWidth is 284 dp. availableWidth is the screen width minus 316 dp, so a 360 dp
		 * screen leaves 44 dp, converted to pixels. That width is the deck strip's right margin
		 * and the more button's width.
		 */
		private int maxDeckWidth;
		private int availableWidth;

		private int backgroundColor;
		private int textColor;
		private int notesColor;

		private Note noteItem;

		@Override
		protected Palette.Swatch doInBackground(Bitmap... args) {
			Palette palette = Palette
					.generate(args[0]);

			if (palette == null) {
				return null;
			}

			return palette.getVibrantSwatch();
		}

		@Override
		protected void onPostExecute(Palette.Swatch swatch) {
			// Only a fully opaque swatch is used. A null or translucent swatch skips storing and
			// just redraws with the current colours.
			if (swatch != null && Color.alpha(swatch.getRgb()) == 255) {
				int color, bodyTextColor, endLayoutColor;
				color = swatch.getRgb();
				bodyTextColor = swatch.getBodyTextColor();
				endLayoutColor = swatch.getRgb();

				// Same rule as the fragment's hasContent: text, decks or a venue with coordinates.
				// Here the venue is read from the database each time.
				boolean hasContent = true;

				if (noteItem != null) {
					if ((noteItem.text == null || noteItem.text.trim()
							.equals(""))
							&& (deckNames == null || deckNames.size() <= 0)) {
						hasContent = false;

						Venue venue = DatabaseController.getVenue(context,
								noteItem.noteId);

						if (venue != null && (venue.latitude != 0
								|| venue.longitude != 0)) {
							hasContent = true;
						}
					}
				} else {
					hasContent = false;
				}

				// The colours are applied only when the note has content, but the pair is stored
				// in every case. Adding content later lets the fragment apply the stored colours.
				if (hasContent) {
					setColors(color, endLayoutColor, bodyTextColor);
				}

				// Stored as two signed decimal ints joined by a comma. For example, opaque red
				// 0xFFFF0000 with white body text gives "-65536,-1".
				StringBuilder builder = new StringBuilder();
				builder.append(color);
				builder.append(",");
				builder.append(bodyTextColor);
				noteItem.paletteColor = builder.toString();

				// Store the palette colors with the note
				String paletteColors = builder.toString();
				if (paletteColors == null) {
					throw new IllegalArgumentException("palette color is wrong");
				}
				// Runs on the main thread. A failed update is logged and rolled back, as the
				// existing comment explains.
				SQLiteDatabase database = DatabaseHelper.getInstance(context)
						.getWritableDatabase();
				// On failure the transaction ends without being marked successful, so the database
				// update is rolled back. The in-memory paletteColor stays set.
				database.beginTransaction();
				try {
					NoteManager.updateNotePaletteColor(database, noteItem.noteId,
							paletteColors);
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}

			// Runs whether or not a swatch was used, so the chips and colours always reflect the
			// current state.
			refreshViews();
		}

		GeneratePaletteAsynTask(Context context, ArrayList<String> deckNames,
				SparseArray<View> viewCache, Note noteItem) {

			// Every view is taken from the fragment's cache by id, so each of these ids must be
			// cached first. refreshViews dereferences all of them except deckContainer without
			// checking.
			this.deckListLayout = viewCache.get(R.id.rl_deck_list);
			this.dateTimeLayout = viewCache.get(R.id.content_text_and_time);
			this.noteInput = (EditTextForKeyBoard) viewCache.get(R.id.et_note);
			this.deckContainer = (LinearLayout) viewCache.get(R.id.ll_deck_list);

			this.context = context;
			this.deckNames = deckNames;
			this.topBarImage = (ImageView) viewCache.get(R.id.bg_top_bar);
			this.lineView = viewCache.get(R.id.view_line);
			this.moreButtonView = (SelretraImageButtonWithText) viewCache
					.get(R.id.iv_more);
			this.deckScrollView = (SelretraHorizontalScrollView) viewCache
					.get(R.id.sv_deck_list);
			this.createTimeText = (SelretraTextView) viewCache
					.get(R.id.tv_create_time);

			this.calendarLineView = viewCache.get(R.id.view_line_calendar);
			this.calendarLayoutView = viewCache.get(R.id.rl_calendar);
			this.calendarTitleText = (SelretraTextView) viewCache
					.get(R.id.vtv_calendar_title);

			this.noteItem = noteItem;

			maxDeckWidth = ScreenUtils.dpToPx(this.context, 284);
			availableWidth = ScreenUtils.getScreenWidth(this.context)
					- ScreenUtils.dpToPx(this.context, 316);

			// The deck strip's right margin is set to availableWidth, leaving room for the more
			// button at the right. This cast requires the strip to sit in a RelativeLayout.
			RelativeLayout.LayoutParams scrollPositionParams = (RelativeLayout.LayoutParams) this.deckScrollView
					.getLayoutParams();
			scrollPositionParams.rightMargin = availableWidth;
			this.deckScrollView.setLayoutParams(scrollPositionParams);

			// Defaults are white background, black text and the basic notes colour. They stay in
			// effect until setColors or a swatch replaces them.
			Resources res = this.context.getResources();
			this.backgroundColor = res.getColor(R.color.white);
			this.textColor = res.getColor(R.color.black);
			this.notesColor = res.getColor(R.color.basic_photo_notes_color);
		}

		/**
		 * Clears the old list in place, which also empties it wherever that same object is still
		 * referenced, then adopts the new list and redraws.
		 */
		public void setDecks(List<String> deckNames) {
			if (this.deckNames != null && this.deckNames.size() > 0) {
				this.deckNames.clear();
			}

			this.deckNames = deckNames;

			refreshViews();
		}

		/**
		 * Only stores the three colours. A refreshViews call must follow to show them.
		 */
		public void setColors(int backgroundColor, int notesColor, int textColor) {
			this.backgroundColor = backgroundColor;
			this.notesColor = notesColor;
			this.textColor = textColor;
		}

		/**
		 * Removes and rebuilds the deck chips, shows or hides the more button from the measured
		 * strip width, then applies the colours to each cached view.
		 */
		public void refreshViews() {
			if (deckContainer != null && deckContainer.getChildCount() > 0) {
				deckContainer.removeAllViewsInLayout();
			}

			if (deckNames != null && deckNames.size() > 0) {
				deckListLayout.setVisibility(View.VISIBLE);

				// At most five chips are drawn. Ids with no stored deck are skipped, so fewer may
				// appear. For example, 8 decks give at most 5 chips.
				int deckCount = deckNames.size() > 5 ? 5 : deckNames.size();
				for (int i = 0; i < deckCount; i++) {
					String deckID = deckNames.get(i);

					Deck selection = DatabaseController.getDeck(context, deckID);
					if (selection == null) {
						continue;
					}

					// Each chip is 14sp text in textColor with a 12 dp oval dot of the same colour
					// on its left, 8 dp of drawable padding and a 12 dp right margin.
					SelretraTextView deckText = new SelretraTextView(context);
					LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					defaultParams.rightMargin = ScreenUtils.dpToPx(context, 12);
					deckText.setLayoutParams(defaultParams);
					deckText.setText(selection.deckName);
					deckText.setGravity(Gravity.CENTER_VERTICAL);
					deckText.setTextColor(textColor);
					deckText.setTextSize(14);

					GradientDrawable d = new GradientDrawable();
					d.setBounds(0, 0, ScreenUtils.dpToPx(context, 12),
							ScreenUtils.dpToPx(context, 12));
					d.setShape(GradientDrawable.OVAL);
					d.setColor(textColor);

					deckText.setCompoundDrawables(d, null, null, null);
					deckText.setCompoundDrawablePadding(ScreenUtils.dpToPx(context, 8.0F));

					deckContainer.addView(deckText);
				}

				// Measure the deck list to decide how the more button is shown
				ViewGroup.LayoutParams measureParams = deckContainer.getLayoutParams();
				if (measureParams == null) {
					measureParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				int heightSpec = ViewGroup.getChildMeasureSpec(0, 0,
						measureParams.height);
				int measureWidth = measureParams.width;
				deckContainer.measure(measureWidth > 0
						? View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						heightSpec);

				int deckListWidth = deckContainer
						.getMeasuredWidth();

				// The more button needs RelativeLayout params. It is sized to availableWidth with
				// an 8 dp left margin.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moreButtonView.getLayoutParams();
				params.width = availableWidth;
				params.leftMargin = ScreenUtils.dpToPx(context, 8);
				moreButtonView.setLayoutParams(params);

				moreButtonView.setColor(textColor);

				// The onScrolled() callback sets selected once the strip reaches its right end.
				// For example, chips wider than 284 dp with selected false show a blank button.
				// Once selected with more than five decks, the button reads "More". Narrower chips
				// show "More" with more than five decks and hide the button with five or fewer. A
				// width exactly equal to maxDeckWidth matches none of these cases and keeps the
				// previous visibility.
				if (deckListWidth > maxDeckWidth && !moreButtonView.selected) {
					moreButtonView.setVisibility(View.VISIBLE);
					moreButtonView.setText("");
				}

				if ((deckListWidth < maxDeckWidth && deckNames.size() > 5)
						|| (deckListWidth > maxDeckWidth
								&& deckNames.size() > 5 && moreButtonView.selected)) {

					moreButtonView.setVisibility(View.VISIBLE);
					moreButtonView.setText("More");
				}

				if ((deckListWidth < maxDeckWidth && deckNames.size() <= 5)
						|| (deckListWidth > maxDeckWidth
								&& deckNames.size() <= 5 && moreButtonView.selected)) {

					moreButtonView.setVisibility(View.GONE);
				}
			} else {
				deckListLayout.setVisibility(View.GONE);
			}

			// Hidden layouts keep their colours, and only visible ones are recoloured.
			if (deckListLayout.getVisibility() == View.VISIBLE) {
				deckListLayout.setBackgroundColor(backgroundColor);
				lineView.setBackgroundColor(textColor);
			}

			if (calendarLayoutView.getVisibility() == View.VISIBLE) {
				calendarLayoutView.setBackgroundColor(backgroundColor);
				calendarLineView.setBackgroundColor(textColor);
				calendarTitleText.setTextColor(textColor);

				// Any text colour other than the black resource gets the white calendar icon, so
				// the icon stays visible on dark palette backgrounds.
				if (textColor != context.getResources().getColor(
						R.color.black)) {
					calendarTitleText
							.setCompoundDrawablesWithIntrinsicBounds(
									context.getResources().getDrawable(
											R.drawable.ic_detail_calendar_white),
									null, null, null);
				} else {
					calendarTitleText
							.setCompoundDrawablesWithIntrinsicBounds(
									context.getResources().getDrawable(
											R.drawable.ic_detail_calendar),
									null, null, null);
				}
			}

			// These views are coloured whether or not the deck and calendar layouts are visible.
			dateTimeLayout.setBackgroundColor(backgroundColor);

			ColorDrawable cld = new ColorDrawable(notesColor);

			topBarImage.setImageDrawable(cld);

			noteInput.setTextColor(textColor);
			noteInput.setHintTextColor(textColor);

			createTimeText.setTextColor(textColor);
		}
	}

	// Clears the static editing flag, opens the multiple deck picker in detail mode for this note,
	// hides the keyboard and logs an analytics event. The picker reports back through
	// deckPickerListener.
	private View.OnClickListener deckClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DetailLayoutActivity.isEditing = false;
			// Show the deck picker.
			MultipleDeckPicker deckPicker = new MultipleDeckPicker(
					getActivity(), note.noteId, deckPickerListener);
			deckPicker.setMode(MultipleDeckPicker.Entry.DETAIL);
			deckPicker.setNote(note);

			deckPicker.show();
			hideKeyboard();

			AnalyticsTracker.logEvent(activity,
					"Click_CardDetail_SaveToDeckImg");
		}
	};

	// Makes the field focusable again after hideKeyboard removed that. After 100 ms it scrolls to
	// scrollTriggerY and clears scrollEnabled, then focuses the field and asks for the keyboard.
	// At that offset, onScrolled's check below scrollTriggerY does not close the keyboard.
	private View.OnClickListener noteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final EditText textView = (EditText) v;
			textView.setFocusable(true);
			textView.setFocusableInTouchMode(true);
			textView.setCursorVisible(true);

			// When the view is already at the trigger offset, no scroll is posted and
			// scrollEnabled is not cleared.
			if (contentScroll.getScrollY() != scrollTriggerY) {
				contentScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						contentScroll.scrollTo(0, scrollTriggerY);
						scrollEnabled = false;
					}
				}, 100);
			}

			textView.postDelayed(new Runnable() {
				@Override
				public void run() {
					textView.requestFocus();
					// activity is null after onDestroy, so the keyboard request is skipped if the
					// page is destroyed during the delay.
					if (activity != null) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}, 100);

			AnalyticsTracker.logEvent(activity,
					"Click_CardDetail_DirectInput");
		}
	};

	// The cancelled flag is ignored, and the ids are applied as given. The cast requires the
	// picker to hand back an ArrayList.
	private final MultipleDeckPicker.SubmitListener deckPickerListener = new MultipleDeckPicker.SubmitListener() {
		@Override
		public void onSubmit(List<String> deckIds, boolean cancelled) {
			// The deck a later save keeps the note in follows the picker (the first deck, as on start).
			deck = deckIds == null || deckIds.isEmpty() ? null : DatabaseController.getDeck(activity, deckIds.get(0));
			// paletteTask exists only after onCreateView, so before that only deck is updated.
			if (paletteTask != null) {
				if (deckNames != null && deckNames.size() > 0) {
					deckNames.clear();
				}

				if (deckIds == null) {
					deckNames = null;
				} else {
					deckNames = (ArrayList<String>) deckIds;
				}

				Resources res = activity.getResources();
				int backgroundColor = res.getColor(R.color.white);
				int textColor = res.getColor(R.color.black);
				int notesColor = res.getColor(R.color.basic_photo_notes_color);

				// A change of decks can flip hasContent, so the colours are chosen again. For
				// example, with no text and no venue, the first deck added switches from white and
				// black to the stored palette, and removing every deck switches back.
				if (hasContent() && !TextUtils.isEmpty(note.paletteColor)) {
					String[] tmp = note.paletteColor.split(",");
					backgroundColor = Integer.parseInt(tmp[0]);
					notesColor = Integer.parseInt(tmp[0]);
					textColor = Integer.parseInt(tmp[1]);
				}

				paletteTask.setColors(backgroundColor, notesColor, textColor);
				// setDecks redraws, so the colours set just before take effect together with the
				// new chips.
				paletteTask.setDecks(deckNames);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Starts page timing for analytics. onPause ends it.
		UmengAnalytics.onPageStart("DetailFragment");
	}

	@Override
	public void onPause() {
		super.onPause();

		UmengAnalytics.onPageEnd("DetailFragment");
	}

	// The field is reset to originalNote on every start. The TextWatcher then sets note.text and
	// recolours. Because onStop updates originalNote after a save, the saved text comes back here.
	@Override
	public void onStart() {
		super.onStart();

		if (note != null) {
			if (!TextUtils.isEmpty(originalNote)) {
				noteEdit.setText(originalNote);
			} else {
				noteEdit.setText("");
			}

			// The first deck the note belongs to
			String selectedDeckId = null;

			List<String> selectedDecks = DatabaseController.getDeckIds(activity,
					note.noteId);

			// Only the first deck id is used. getDeck receives null when the lookup returned null.
			if (selectedDecks != null) {
				selectedDeckId = selectedDecks.get(0);
			}

			deck = DatabaseController.getDeck(getActivity(), selectedDeckId);

			// On Lollipop and later, the indicator's background is wrapped in a ripple with a
			// single colour for every state, given elevation and a circular outline, and clipped
			// to that circle.
			if (VersionUtils.isLollipopOrLater()) {
				Context context = getActivity();
				Drawable content = deckIndicator.getBackground();

				if (content != null) {
					RippleDrawable ripple = new RippleDrawable(
							new ColorStateList(
									new int[][] { new int[] {} },
									new int[] { context
											.getResources()
											.getColor(
													R.color.ripple_color_floating_button) }),
							content, null);
					content = ripple;
				}

				ViewOutlineProvider provider = CircleOutlineFactory
						.createCircleOutline(getActivity());

				deckIndicator.setElevation(getResources()
						.getDimensionPixelOffset(R.dimen.shadow_depth));
				deckIndicator.setOutlineProvider(provider);
				deckIndicator.setClipToOutline(true);
				deckIndicator.setBackgroundDrawable(content);
			}

			String createdTime = null;

			long dateTaken = note.dateTaken;
			// dateTaken is read as milliseconds. For example, 90000 becomes 90 seconds. Values under
			// 1000 give 0, and no time is shown.
			long seconds = dateTaken / 1000;

			if (seconds != 0) {
				createdTime = DateFormatUtil.formatTimeAgo(getActivity(),
						seconds);
			}

			if (!TextUtils.isEmpty(createdTime)) {
				createTimeView.setText(createdTime);
			} else {
				createTimeView.setText("");
			}

		}
	}

	/**
	 * Restores the scroll position of the content.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// A missing bundle restores the top, offset 0.
		scrollY = savedInstanceState == null ? 0 : savedInstanceState
				.getInt("scrollY");

		contentScroll.scrollTo(0, scrollY);
	}

	/**
	 * Saves the scroll position of the content.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The offset is read even when no bundle is given, so the field stays current either way.
		scrollY = contentScroll.getScrollY();

		if (savedInstanceState != null) {
			savedInstanceState.putInt("scrollY", scrollY);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	// Posts a scroll to the top, then evicts every memory-cache entry whose key begins with this
	// picture's file URI. The next view of this note decodes the picture again. Finally it records
	// the offset.
	@Override
	public void onDestroyView() {
		scrollToTop();

		super.onDestroyView();

		String url = note.imagePath;

		if (!TextUtils.isEmpty(url)) {
			url = ImageDownloader.Scheme.FILE.wrap(url);
			com.nostra13.universalimageloader.cache.memory.MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
			List<String> needToDeletes = new ArrayList<String>();

			for (String key : memoryCache.keys()) {
				if (key.startsWith(url)) {
					needToDeletes.add(key);
				}
			}

			for (String toDelete : needToDeletes) {
				memoryCache.remove(toDelete);
			}
		}

		scrollToTop();
		scrollY = contentScroll.getScrollY();
	}

	@Override
	public void onDestroy() {
		// Nulling activity makes the callbacks that check it skip their work after destruction.
		relatedLoaded = false;

		if (relatedPhotos != null) {
			relatedPhotos.removeAllViews();
		}

		activity = null;

		super.onDestroy();
	}

	// Called by the vertical content scroll. Below scrollThreshold the top bar alpha is 0. Above
	// it, alpha is (scrollY - scrollThreshold) / 100, capped at 1. For example, with a threshold
	// of 1650, an offset of 1700 gives 0.5 and 1800 gives 1.
	@Override
	public void onScrolled(int scrollY) {
		if (scrollEnabled) {
			if (topBarAlpha >= 1 || (scrollY < scrollThreshold)) {
				if (topBarAlpha > 0 && (scrollY < scrollThreshold)) {
					topBarAlpha = 0;
					topBarBackground.setAlpha(topBarAlpha);
				}
			} else {
				topBarAlpha = (scrollY - scrollThreshold) / 100f;

				if (topBarAlpha <= 1) {
					topBarBackground.setAlpha(topBarAlpha);
				} else {
					topBarAlpha = 1;
					topBarBackground.setAlpha(topBarAlpha);
				}
			}
		}

		// Past 100 px, the remaining content height is checked. For example, a 4000 px container
		// minus a 1920 px screen, 75 px of spacing and a 1650 px threshold leaves 355, which is at
		// least 100, so scrollEnabled becomes true. This can undo the false set by
		// noteClickListener.
		if (scrollY > 100) {

			int measuredHeight = imageContainer.getMeasuredHeight();

			measuredHeight = measuredHeight
					- ScreenUtils.getScreenHeight(getActivity());

			measuredHeight = measuredHeight - bottomSpacing;

			measuredHeight = measuredHeight - scrollThreshold;

			scrollEnabled = measuredHeight >= 100;

			// The adapter is built on a new thread, which runs the related-notes query. It is
			// handed to the RecyclerView through post on the main thread. The flag is set at once,
			// so only one thread starts.
			if (!relatedLoaded) {

				final Context relatedContext = getActivity();
				Runnable relatedPhotosThread = new Runnable() {
					public void run() {
						// The related notes are queried off the main thread; a tap opens them in the pager.
						final RelatedPhotosAdapter related = new RelatedPhotosAdapter(relatedContext, note, actionListener);
						relatedPhotos.post(new Runnable() {
							public void run() {
								relatedAdapter = related;
								relatedPhotos.setAdapter(related);
							}
						});
					}

				};

				new Thread(relatedPhotosThread).start();

				relatedLoaded = true;
			}

			if (!venueLoaded) {

				// Notes without coordinates get the plain location card. venueLoaded stays false,
				// so this is checked again on later scrolls.
				if (note != null
						&& (note.latitude != 0 || note.longitude != 0)) {
					Context context = getActivity();

					// getActivity is null once the fragment is detached, and the venue is then not
					// loaded on this pass.
					if (context != null) {
						viewFinder.id(R.id.location_cardView)
								.visibility(View.GONE);
						viewFinder.id(R.id.map_cardView)
								.visibility(View.VISIBLE);

						Venue venue = DatabaseController.getVenue(context,
								note.noteId);

						Logger.logDebug("DetailFragment",
								"display Venue is " + venue);

						venueItem = new Tip();

						// With no venue, or a venue at 0,0, the card shows the add-venue hint and
						// the note's own address. The map icon appears only when there is an
						// address.
						if (venue == null
								|| (venue.latitude == 0 && venue.longitude == 0)) {

							venueItem.text = getResources().getString(
									R.string.hint_add_venue);

							if (!TextUtils.isEmpty(note.address)) {
								viewFinder
										.id(R.id.vtv_address).text(note.address);
								viewFinder
										.id(R.id.vtv_address)
										.getTextView()
										.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.ic_map, 0, 0, 0);
							} else {
								viewFinder
										.id(R.id.vtv_address).clear();
								viewFinder
										.id(R.id.vtv_address)
										.getTextView()
										.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.ic_location_grey, 0, 0, 0);
							}
						} else {
							String phoneNumber = venue.phoneNumber;

							String webSite = venue.website;

							String address = venue.address;

							if (!TextUtils.isEmpty(address)) {
								viewFinder
										.id(R.id.vtv_address).text(address);
								viewFinder
										.id(R.id.vtv_address)
										.getTextView()
										.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.ic_map, 0, 0, 0);
							} else {
								viewFinder
										.id(R.id.vtv_address).clear();
								viewFinder
										.id(R.id.vtv_address)
										.getTextView()
										.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.ic_location_grey, 0, 0, 0);
							}

							// A phone number shows the row, and a tap opens the dialer through
							// VenuePhoneClickListener.
							if (!TextUtils.isEmpty(phoneNumber)) {
								viewFinder
										.id(R.id.vtv_phone).visibility(View.VISIBLE);
								viewFinder.id(R.id.vtv_phone).getTextView()
										.setText("Call: " + phoneNumber);
								viewFinder.id(R.id.vtv_phone)
										.getView()
										.setOnClickListener(
												new VenuePhoneClickListener(venue));

							} else {
								viewFinder
										.id(R.id.vtv_phone).visibility(View.GONE);
								viewFinder.id(R.id.vtv_phone).getTextView()
										.setText("");
							}

							// A website is shown underlined. VenueWebsiteClickListener adds a
							// scheme when the site has none.
							if (!TextUtils.isEmpty(webSite)) {
								viewFinder
										.id(R.id.vtv_website).visibility(View.VISIBLE);
								viewFinder.id(R.id.vtv_website).getTextView()
										.setText(webSite);
								viewFinder.id(R.id.vtv_website).getTextView()
										.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
								viewFinder
										.id(R.id.vtv_website)
										.getTextView()
										.setOnClickListener(
												new VenueWebsiteClickListener(
														webSite));
							} else {
								viewFinder
										.id(R.id.vtv_website).visibility(View.GONE);
								viewFinder.id(R.id.vtv_website).getTextView()
										.setText("");
							}

	                        String mapImageUrl = null;

	                        // The note stores degrees times 10000, so dividing by 10000.0 gives
	                        // degrees. For example, 454643 becomes 45.4643.
	                        if (note.latitude != 0 || note.longitude != 0) {
	                            double latitude = note.latitude / 10000.0;
	                            double longitude = note.longitude / 10000.0;

	                            mapImageUrl = MapUrlBuilder
	                                    .buildStaticMapUrl(latitude, longitude);

	                            Logger.logDebug("SZ", "1.mapImageUrl====>"
	                                    + mapImageUrl);

	                            viewFinder
	                                    .id(R.id.iv_map).image(mapImageUrl);
	                        }

							// Set only in this branch, so onStop saves only a venue that was shown
							// with coordinates. cachedVenue is reused by hasContent.
							this.venue = venue;
							this.cachedVenue = venue;

							venueItem.text = venue.name;
						}

						ArrayList<Tip> items = new ArrayList<Tip>();
						items.add(venueItem);

						// Marked loaded only when a context was available, so a detached pass
						// tries again on the next scroll.
						venueLoaded = true;
					}
				} else {
					viewFinder.id(R.id.location_cardView).visibility(View.VISIBLE);
					viewFinder.id(R.id.map_cardView).visibility(View.GONE);
					venueLoaded = false;
				}

			}
		}

		// Above the trigger offset the keyboard is closed. noteClickListener parks the view
		// exactly at scrollTriggerY to avoid this.
		if (scrollY < scrollTriggerY) {
			hideKeyboard();
		}

		// The deck indicator hides at or past the threshold, where the top bar begins to fade in.
		if (scrollY >= scrollThreshold) {
			deckIndicator.setVisibility(View.GONE);
		} else {
			deckIndicator.setVisibility(View.VISIBLE);
		}

		// Looked up in the activity's views each time and toggled with the same threshold as the
		// deck indicator.
		View akControl = new AQuery(getActivity()).id(R.id.iv_aviary_edit).getView();
		
		if (scrollY >= scrollThreshold) {
			if (akControl != null ) {
				akControl.setVisibility(View.GONE);
			}
		} else {
			if (akControl != null ) {
				akControl.setVisibility(View.VISIBLE);
			}
		}
	}

	// The zoom is reset at once. The scroll is posted after 50 ms and only when the view is not
	// already at the top. fullScroll and then pageScroll both move toward the top.
	public void scrollToTop() {
		if (contentScroll != null && contentScroll.getScrollY() > 0) {
			contentScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					contentScroll.fullScroll(View.FOCUS_UP);
					contentScroll.pageScroll(View.FOCUS_UP);
				}
			}, 50);
		}

		if (pictureView != null) {
			pictureView.resetZoom();
		}
	}

	// Scrolls to the end only when the view sits at the very top, after a 50 ms delay. The zoom is
	// reset in either case.
	public void scrollToBottom() {
		if (contentScroll != null && contentScroll.getScrollY() == 0) {
			contentScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					contentScroll.fullScroll(View.FOCUS_DOWN);
					contentScroll.pageScroll(View.FOCUS_DOWN);
				}
			}, 50);
		}

		if (pictureView != null) {
			pictureView.resetZoom();
		}
	}

	// From the top only, scrolls by viewportHeight, the spacer's height, so the content pane
	// starts at the top of the screen.
	public void scrollBelowHeader() {
		if (contentScroll != null && contentScroll.getScrollY() == 0) {
			contentScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					contentScroll.scrollTo(0, viewportHeight);
				}
			}, 50);
		}
	}

	/**
	 * Hide the content pane and the tools bar.
	 */
	public void hideContent() {
		if (viewFinder != null) {
			viewFinder
					.id(R.id.tools_bar).visibility(View.GONE);
		}

		if (contentScroll != null) {
			contentScroll.setVisibility(View.GONE);
		}
	}

	/**
	 * Show the content pane and the tools bar.
	 */
	public void showContent() {
		if (viewFinder != null) {
			viewFinder.id(R.id.tools_bar).visibility(View.VISIBLE);
		}

		if (contentScroll != null) {
			contentScroll.setVisibility(View.VISIBLE);
		}

		if (pictureView != null) {
			pictureView.resetZoom();
		}
	}

	/**
	 * Ends editing on this page: the note field loses focus and the keyboard closes.
	 */
	public void resetEditing() {
		// noteEdit exists only after onCreateView, and hideKeyboard uses it without a check.
		if (noteEdit != null) {
			hideKeyboard();
		}
	}

	/**
	 * Re-reads the note's text, decks and colours from the database. Text being typed is kept.
	 */
	public void refreshContent() {
		// Does nothing before the view exists or after onDestroy. The stored palette always
		// replaces the in-memory one.
		if (note == null || activity == null || noteEdit == null) {
			return;
		}
		Note stored = DatabaseController.getNote(activity, note.noteId);
		if (stored == null) {
			return;
		}
		note.paletteColor = stored.paletteColor;
		// Text is reloaded only when the field is not focused, so typing in progress survives.
		// originalNote follows the stored text, so onStop compares against what is in the
		// database.
		if (!noteEdit.hasFocus()) {
			originalNote = stored.text;
			noteEdit.setText(TextUtils.isEmpty(originalNote) ? "" : originalNote);
		}
		// Reuses the picker listener with cancelled false. That reloads the decks and deck,
		// recolours and redraws the chips.
		deckPickerListener.onSubmit(DatabaseController.getDeckIds(activity, note.noteId), false);
	}

	/**
	 * Re-reads the note's place and its venue from the database and redraws the location card, so
	 * that onStop writes back the new venue, not the one cached before.
	 */
	public void refreshLocation() {
		// Copies the stored place onto the note, drops both cached venues and clears venueLoaded.
		// It then runs onScrolled at the current offset. The card is rebuilt at once only past 100
		// px, otherwise on the next scroll beyond that.
		if (note == null || activity == null || contentScroll == null) {
			return;
		}
		Note stored = DatabaseController.getNote(activity, note.noteId);
		if (stored != null) {
			note.latitude = stored.latitude;
			note.longitude = stored.longitude;
			note.address = stored.address;
		}
		venue = null;
		cachedVenue = null;
		venueLoaded = false;
		onScrolled(contentScroll.getScrollY());
	}

	// Making the field unfocusable drops its focus and cursor. noteClickListener and the
	// focus-on-open path make it focusable again. The keyboard is closed through the field's
	// window token.
	private void hideKeyboard() {
		if (noteEdit.hasFocus()) {
			noteEdit.setFocusable(false);
		}
		
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 
                    0);
		}
	}

	// Whether the note has text, decks or a located venue.
	private boolean hasContent() {
		if (note != null) {
			boolean hasContent = !(note.text == null || note.text.trim()
					.equals(""));

			if (hasContent || (deckNames != null && deckNames.size() > 0)) {
				return true;
			} else {
				if (cachedVenue == null) {
					cachedVenue = DatabaseController.getVenue(activity, note.noteId);
				}
				
				if (cachedVenue != null
						&& (cachedVenue.latitude != 0 || cachedVenue.longitude != 0)) {
					return true;
				}
			}
		}

		return false;
	}

	// The keyboard is closed first. A shown venue is then saved with the note.
	@Override
	public void onStop() {
		super.onStop();

		hideKeyboard();

		if (venue != null && note != null) {
			Logger.logDebug("DetailFragment",
					"Save venue is " + venue.name);
			contentScroll.setSaveEnabled(false);

			// Venue coordinates are stored in latitude and longitude as degrees times 10000,
			// rounded to a long. For example, 45.46427 becomes 454643, keeping four decimals.
			note.latitude = Math.round(venue.latitude * 10000);
			note.longitude = Math.round(venue.longitude * 10000);
			note.address = venue.address;

			DatabaseController.saveVenue(getActivity(), note, venue);
		}

		String notetext = noteEdit.getText().toString();
		boolean modelModified = false;

		Note tmpNote = new Note();
		tmpNote.text = originalNote;
		tmpNote.noteId = note.noteId;

		// noteModified is true whenever the note has a non-empty id, because tmpNote copies that
		// id. modelModified is true when the live text differs from originalNote, with null and
		// empty treated as equal.
		boolean noteModified = (!TextUtils.isEmpty(note.noteId)
				&& note.noteId.equals(tmpNote.noteId));
		if (noteModified) {
			if (TextUtils.isEmpty(note.text) && TextUtils.isEmpty(tmpNote.text)) {

			} else if (!TextUtils.isEmpty(note.text)
					&& !TextUtils.isEmpty(tmpNote.text)) {
				if (tmpNote.text.equals(note.text)) {

				} else {
					modelModified = true;
				}
			} else {
				modelModified = true;
			}
		}

		// shouldUpdate is true when nothing changed, and then no save happens. For example, "abc"
		// against "abc" skips the save, "abc" against "abd" saves, and null against "" skips. A
		// note with an empty id is always saved.
		boolean shouldUpdate = noteModified && !modelModified;

		if (!shouldUpdate) {
			Logger.logDebug("DetailFragment", "note.note >>>> "
					+ note.text);

			// The saved text is the field's current content. modifiedTime is stored in seconds,
			// and originalNote moves to the saved text, so an unchanged next stop skips the save.
			note.text = notetext;
			note.modifiedTime = System.currentTimeMillis() / 1000L;
			DetailLayoutActivity.isEditing = false;

			DatabaseController.saveNote(getActivity(), note, deck);

			originalNote = notetext;
		}
	}

	@Override
	public final void onKeyBack() {
		// Drops the note field's focus when the back key is reported while the field has focus.
		if (this.noteEdit != null && this.noteEdit.hasFocus()) {
			this.noteEdit.setFocusable(false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onScrolled() {
		// Called when the deck strip scrolls. At the right end, with scrolling left still
		// possible, the button reads "More" for more than five decks or is hidden otherwise, and
		// selected becomes true. In the middle the button is blank and selected is false. At the
		// left edge nothing changes.
		boolean scrolledLeft = deckListScroll.canScrollHorizontally(-1);
		boolean scrolledRight = deckListScroll.canScrollHorizontally(1);

		if (scrolledLeft && !scrolledRight) {
			if (deckNames != null && deckNames.size() > 5) {
				moreButton.setVisibility(View.VISIBLE);
				moreButton.setText("More");
				moreButton.invalidate();
			} else {
				moreButton.setVisibility(View.GONE);
			}
			moreButton.selected = true;
		}

		if (scrolledLeft && scrolledRight) {
			moreButton.setVisibility(View.VISIBLE);
			moreButton.setText("");
			moreButton.invalidate();
			moreButton.selected = false;
		}
	}

	private class VenuePhoneClickListener implements View.OnClickListener {

		private Venue venue;

		public VenuePhoneClickListener(Venue venue) {
			super();

			this.venue = venue;
		}

		@Override
		public void onClick(View v) {
			// ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ venue.phoneNumber));

			startActivity(intent);
		}
	}

	private class VenueWebsiteClickListener implements View.OnClickListener {

		private String url;

		public VenueWebsiteClickListener(String url) {
			super();

			String prefix = "http://";

			if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
				url = prefix + url;
			}

			this.url = url;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Uses getActivity, so the listener must only fire while the fragment is attached.
			getActivity().startActivity(intent);
		}
	}

    /**
     * Finds a view by id, caching it for later lookups.
     * @param viewId to be matched.
     * @param <T> Type extending the class view.
     * @return view reference or null.
     */
    private <T extends View> T findCachedView(View container, int viewId) {
        // The cache is created on first use. A lookup that finds nothing stores null, so the next
        // call searches the container again. The unchecked cast throws at the caller's assignment
        // if the view has a different type.
        if (viewCache == null) viewCache = new SparseArray<View>();
        View v = viewCache.get(viewId);

        if (null == v) {
            v = container.findViewById(viewId);
            viewCache.put(viewId, v);
        }

        return (T) v;
    }
}
