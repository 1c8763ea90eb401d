/*
 * Shows the current search results as a vertical stack of cards. It turns card gestures and taps
 * into detail screens, deck additions, a card menu and shares. Notes come from SearchResultService
 * and are held by a CardStackAdapter inside a VerticalViewPager. The fragment registers with the
 * service for the life of its view, and list changes arrive through onDataSetChanged or
 * reloadCards and are applied on the UI thread. The service also keeps the current card position,
 * which onCardShown writes and onResume restores. setDialogController must be called before any
 * button, picker or menu path runs, because those paths use the controller without a null check.
 */
package it.selretra.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.animation.StackPageTransformer;
import it.selretra.app.activity.DetailLayoutActivity;
import it.selretra.app.adapter.CardStackAdapter;
import it.selretra.app.analytics.Analytics;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Venue;
import it.selretra.app.data.NoteDeckUtils;
import it.selretra.app.listener.CardDeckListener;
import it.selretra.app.listener.DialogController;
import it.selretra.app.listener.NoteActionListener;
import it.selretra.app.listener.StackCardListener;
import it.selretra.app.util.ImageUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.widgets.CardMenuDialog;
import it.selretra.app.widgets.HintDialog;
import it.selretra.app.widgets.MultipleDeckPicker;
import it.selretra.app.widgets.VerticalViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class SearchResultStackLayoutFragment extends BaseFragment
implements View.OnClickListener, StackCardListener, NoteActionListener, MultipleDeckPicker.OnDecksPickedListener,
		VerticalViewPager.OnPageChangeListener, CardMenuDialog.OnShareListener 
{
	private VerticalViewPager viewPager = null;
	private CardStackAdapter adapter;
	private Vibrator vibrator = null;
	// Optional. When it is null, no image-change callbacks are sent and onCardShown does not reset
	// viewStartTime.
	private CardDeckListener cardListener = null;
	// This field is package-visible and never null-checked here. onClick, addNoteToDecks,
	// showDeckPicker and showCardMenu all call it directly.
	DialogController dialogController = null;
	public SearchResultStackLayoutFragment() {
	}

	// Captured in onCreate so that service callbacks can post to the UI thread and check
	// isFinishing. While it is null, onDataSetChanged and reloadCards do nothing.
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("SearchResultStackLayoutFragment", ">>> onCreate");
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		// Used by onClick for a short tap vibration.
		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_saved_cards, container, false);
		viewPager = (VerticalViewPager) v.findViewById(R.id.sv_cards);
		ImageLoader.getInstance().c();
		viewPager.setOnPageChangeListener(this);
		viewPager.initialize();
		// The same list reference goes to the adapter and to the notes field. This lets
		// showCardMenu and shareCard index the entries the pager shows.
		notes = SearchResultService.getResults();
		adapter = new CardStackAdapter(getActivity(), notes, this, this);
		viewPager.setAdapter(adapter);
		viewPager.setPageTransformer(new StackPageTransformer());
		adapter.notes = notes;
		adapter.refresh();
		// Removed in onDestroyView, so each view gets one registration.
		SearchResultService.addListener(this);
		// The first image sent is for position 0. getImagePath returns null when the list is
		// empty, so an empty result set sends null.
		if (cardListener != null) {
			String image = getImagePath(0);
			cardListener.onCardImageChanged(image);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("SearchResultStackLayoutFragment", ">>> onResume...");
		// A negative stored position is skipped, and the pager stays on its current item.
		if (SearchResultService.getCurrentPosition() >= 0)
			viewPager.setCurrentItem(SearchResultService.getCurrentPosition());
		if (adapter != null) {
			adapter.refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// From here on the service no longer calls onDataSetChanged or reloadCards on this
		// fragment, so they cannot touch the detached pager.
		SearchResultService.removeListener(this);
		viewPager.removeAllViews();
		Logger.debug("SearchResultStackLayoutFragment", "=====onDestory()=====");
	}


	@Override
	public void onClick(View v) {
		Logger.debug("SearchResultStackLayoutFragment", ">>>gallery : " + v);
		// Every click vibrates for 20 ms, including clicks on ids the switch does not handle.
		vibrator.vibrate(20L);
		switch (v.getId()) {
		case R.layout.item_selretra_card:
		{
			Logger.debug("SearchResultStackLayoutFragment", "card view id");
			Analytics.logEvent(getActivity(), "Click_StackView_CardCoverImg");

			// The detail screen receives the pager index into the search results together with
			// data_source 1. The saved-cards stack sends no data_source.
			int index = viewPager.getCurrentItem();
			Intent intent = new Intent(getActivity(), DetailLayoutActivity.class);
			intent.putExtra("position", index);
			intent.putExtra("data_source", 1);
			getActivity().startActivity(intent);
		}
		break;
		case R.id.tv_cancel:
		case R.id.iv_back:
		{
			dialogController.onDialogDismissed();
		}
		break;
		case R.id.tv_no_note:
		{
			// This branch logs the same event name as the card-cover tap, then opens the detail
			// screen with direct_add_note set.
			Analytics.logEvent(getActivity(), "Click_StackView_CardCoverImg");
			int index = viewPager.getCurrentItem();
			Intent intent = new Intent(getActivity(), DetailLayoutActivity.class);
			intent.putExtra("position", index);
			intent.putExtra("data_source", 1);
			intent.putExtra("direct_add_note", true);
			getActivity().startActivity(intent);
		}
		break;
		default:
			break;
		}
	}


	@Override
	public final void onCardShown(final int index) {
		// index must lie inside adapter.notes, or get throws IndexOutOfBoundsException. Example:
		// with 5 notes, index 0 shows the first-card hint, index 4 shows the last-card hint, and 1
		// to 3 show none. With a single note, only the first-card hint appears because the index
		// == 0 branch is checked first.
		String noteId = adapter.notes.get(index).id;
		if (cardListener != null) {
			String image = getImagePath(index);
			cardListener.onCardImageChanged(image);
			Analytics.logEvent(getActivity(), "Duration_StackView_CardViewed", noteId);
			// onCardLeft measures the viewing time from this stamp. It is reset only when a card
			// listener is set.
			viewStartTime = System.currentTimeMillis();
		}
		if (index == 0) {
			HintDialog hint = new HintDialog(getActivity());
			hint.showHint(R.string.first_card);
		} else if (index == adapter.notes.size() - 1) {
			HintDialog hint = new HintDialog(getActivity());
			hint.showHint(R.string.last_card);
		}
		// Stored in the service so that onResume can return to this card after the detail screen
		// closes.
		SearchResultService.setCurrentPosition(index);
	}

	// Initialised when the fragment is constructed. If a card is left before any card is shown,
	// the time is counted from creation.
	private long viewStartTime = System.currentTimeMillis();

	@Override
	public final void onCardSwiped(int newIndex) {
		// getLastPosition holds the index from the previous swipe. A larger new index logs a
		// downward swipe, a smaller one logs an upward swipe, and an equal one logs nothing.
		// Example: last 2 and new 3 logs CardDown.
		if (viewPager.getLastPosition() < newIndex) {
			Analytics.logEvent(getActivity(), "Swipe_StackView_CardDown");
		} else if (viewPager.getLastPosition() > newIndex) {
			Analytics.logEvent(getActivity(), "Swipe_StackView_CardUp");
		}
		viewPager.setLastPosition(newIndex);
	}

	@Override
	public final void onCardLeft(int index) {
		// Leaving any card ends the timed event.
		if (index >= 0) {
			// Closes the event of the same name that onCardShown logs.
			Analytics.endTimedEvent("Duration_StackView_CardViewed");
			// Viewing time of the card; the parsed value is not kept
			long viewDuration = System.currentTimeMillis() - viewStartTime;
			Integer.parseInt(String.valueOf(viewDuration));
		}
	}

	@Override
	public final void addNoteToDecks(List<String> deckIds, boolean bln) {
		// The dialog is reported closed before any other work, so the controller is updated even
		// when no deck resolves.
		dialogController.onDialogDismissed();
		// The note at the current pager item is the one that gets added.
		Note note = adapter.notes.get(viewPager.getCurrentItem());

		if (note != null) {
			ArrayList<Deck> decks = new ArrayList<Deck>();
			// A null or empty deckIds leaves decks empty, and ids that getDeck resolves to null
			// are dropped. Example: ids [a, b] where only a resolves gives one deck.
			if (deckIds != null && !deckIds.isEmpty()) {
				for (String deckId: deckIds) {
					Deck deck = DataLoadingService.getDeck(deckId);
					if (deck != null) {
						decks.add(deck);
					}
				}
			}
			ArrayList<Note> notes = new ArrayList<Note>();
			notes.add(note);
			if (!notes.isEmpty() && !decks.isEmpty()) {
				NoteDeckUtils.addNotesToDecks(activity, notes, decks);
			}
		}
	}


	@Override
	public final void showDeckPicker() {
		// The controller hears of the dialog before the list checks. The dismiss listener reports
		// when the picker closes.
		dialogController.onDialogShown();
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

			@Override
			public final void onDismiss(DialogInterface dialog) {
				dialogController.onDialogDismissed();
			}
		};
		if (adapter != null && adapter.notes != null && !adapter.notes.isEmpty()) {
			int currentPosition = viewPager.getCurrentItem();
			if (currentPosition >= 0 && currentPosition < adapter.notes.size()) {
				{
					// This fragment is passed as the OnDecksPickedListener, so the picked ids
					// reach addNoteToDecks. The HOME entry is used because this screen has no
					// current deck.
					MultipleDeckPicker deckPicker = new MultipleDeckPicker(activity, SearchResultStackLayoutFragment.this);
					deckPicker.setEntry(MultipleDeckPicker.Entry.HOME);
					deckPicker.setOnDismissListener(onDismissListener);
					deckPicker.show();
				}
			}
		}
	}

	@Override
	public final void showCardMenu() {
		dialogController.onDialogShown();
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

			@Override
			public final void onDismiss(DialogInterface dialog) {
				dialogController.onDialogDismissed();
			}
		};
		// Both a cancel and a dismiss report the close to the controller.
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				dialogController.onDialogDismissed();
			}
		};
		CardMenuDialog dialog = new CardMenuDialog(getActivity(), onDismissListener, onCancelListener, this);
		// Reads the notes field, which onDataSetChanged and reloadCards keep pointing at the same
		// list as the adapter.
		Note note = notes.get(viewPager.getCurrentItem());
		Venue venue = NoteDeckUtils.getVenue(activity, note.id);
		// The flag is true only when the note has no text, no stored venue and an empty address.
		dialog.showMenu(TextUtils.isEmpty(note.text) && venue == null && TextUtils.isEmpty(note.address));
	}

	@Override
	public final void onDataSetChanged() {
		Logger.debug("SearchResultStackLayoutFragment", "onDataSetChanged, mActivity : " + activity);
		// The work is posted to the UI thread and skipped once the activity is finishing.
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					// Re-reads the results and points both this field and the adapter at the new
					// list before refreshing.
					notes = SearchResultService.getResults();
					Logger.debug("SearchResultStackLayoutFragment", ">>> cards size : " + notes.size());
					adapter.notes = notes;
					adapter.refresh();
					// An empty result list sends null to the card listener. A non-empty list sends
					// no image update here.
					if (adapter.notes.size() == 0) {
						if (cardListener != null) {
							cardListener.onCardImageChanged(null);
						}
					}
				}
			});
		}
	}

	@Override
	public final void reloadCards() {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					notes = SearchResultService.getResults();
					// A new adapter replaces the old one, and the page transformer is set again.
					// Unlike onDataSetChanged, this path sends no image update.
					adapter = new CardStackAdapter(activity, notes, SearchResultStackLayoutFragment.this, SearchResultStackLayoutFragment.this);
					viewPager.setAdapter(adapter);
					viewPager.setPageTransformer(new StackPageTransformer());
					adapter.notes = notes;
					adapter.refresh();
				}
			});
		}
	}

	// Returns null for a negative or out-of-range position or a null list. Example: with 3 notes,
	// pos 3 gives null and pos 2 gives the last note's imagePath.
	private String getImagePath(int pos) {
		if (pos >= 0 && adapter.notes != null && pos < adapter.notes.size()) {
			Note note = adapter.notes.get(pos);
			return note.imagePath;
		}
		return null;
	}

	// Holds the latest list read from SearchResultService. It is empty until onCreateView.
	private ArrayList<Note> notes = new ArrayList<Note>();

	// Must be set before onCreateView for the first-card image to be sent.
	public final void setCardListener(CardDeckListener cardlistener) {
		this.cardListener = cardlistener;
	}

	public final void setDialogController(DialogController dialogController) {
		this.dialogController = dialogController;
	}

	@Override
	public final void shareCard(ResolveInfo packageInfo, boolean withLogo) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(packageInfo.activityInfo.packageName,
				packageInfo.activityInfo.name);
		intent.setComponent(comp);
		intent.setType("image/*");
		// The current pager index selects the note, and its imagePath is read as a local file
		// path.
		Note note = notes.get(viewPager.getCurrentItem());
		String filePath = note.imagePath;
		ArrayList<Uri> files = new ArrayList<Uri>();
		// Without the logo the stored image file is sent unchanged. With it a card image is drawn
		// from the file, the venue and the note text.
		if (!withLogo) {
			files.add(Uri.fromFile(new File(filePath)));
		} else {
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(note.imagePath));
			Venue venue = NoteDeckUtils.getVenue(activity, note.id);
			if (venue == null) {
				// When no venue is stored, an empty Venue is created so the note's address can
				// still be drawn.
				venue = new Venue();
			}
			// The venue's address is overwritten with the note's own address before drawing.
			venue.address = note.address;
			files.add(ImageUtils.toUri(ImageUtils.drawCardImage(getActivity(), bitmap, venue, note.text)));
		}
		if  (!files.isEmpty()) {
			// A single Uri is sent with ACTION_SEND as one EXTRA_STREAM. More than one would go as
			// a list with ACTION_SEND_MULTIPLE.
			if (files.size() > 1) {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			} else {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
			}
			startActivity(intent);
		}
	}
}
