/*
 * Shows the saved notes as a vertical stack of cards inside MainActivity. It turns gestures and
 * taps into detail screens, deck additions, a card menu and shares. Notes come from
 * DataLoadingService and are read through a CardStackAdapter in a VerticalViewPager. The fragment
 * registers with the service for the life of its view and applies list changes on the UI thread.
 * MainActivity's currentDeck decides which deck picker opens and whether a note is also added to
 * that deck. onResume restores the stored position and shows the stack tutorial until a preference
 * records that it ran.
 */
package it.selretra.app.fragment;

import android.annotation.SuppressLint;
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
import it.selretra.app.activity.MainActivity;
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
import it.selretra.app.util.Preferences;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.widgets.CardMenuDialog;
import it.selretra.app.widgets.HintDialog;
import it.selretra.app.widgets.MultipleDeckPicker;
import it.selretra.app.widgets.TutorialDialog;
import it.selretra.app.widgets.VerticalViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class StackLayoutFragment extends BaseFragment
implements View.OnClickListener, StackCardListener, NoteActionListener, MultipleDeckPicker.OnDecksPickedListener,
		VerticalViewPager.OnPageChangeListener, CardMenuDialog.OnShareListener {
	private VerticalViewPager viewPager = null;
	private CardStackAdapter adapter;
	private Vibrator vibrator = null;
	// Optional. When it is null, no image callbacks are sent and viewStartTime is not reset in
	// onCardShown.
	private CardDeckListener cardListener = null;

	// Package-visible and used without a null check by onClick, addNoteToDecks, showDeckPicker and
	// showCardMenu, so it must be set first.
	DialogController dialogController = null;

	public StackLayoutFragment() {
	}

	// Cast in onCreate, so hosting this fragment in any other activity throws ClassCastException.
	// Its currentDeck drives the deck logic.
	private MainActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (MainActivity) getActivity();
		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_saved_cards, container, false);
		viewPager = (VerticalViewPager) v.findViewById(R.id.sv_cards);
		ImageLoader.getInstance().c();
		viewPager.setOnPageChangeListener(this);
		viewPager.initialize();
		// The adapter is built straight from the service's list, and no separate list field is
		// kept. Later reads go through adapter.notes or adapter.getNote.
		adapter = new CardStackAdapter(getActivity(), DataLoadingService.getNotes(), this, this);
		viewPager.setAdapter(adapter);
		viewPager.setPageTransformer(new StackPageTransformer());
		adapter.refresh();
		// Paired with removeListener in onDestroyView, so each view holds one registration.
		DataLoadingService.addListener(this);
		if (cardListener != null) {
			String image = getImagePath(0);
			cardListener.onCardImageChanged(image);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(getClass().getSimpleName(), ">>> onResume...");
		// A negative stored position leaves the pager on its current item.
		if (DataLoadingService.getCurrentPosition() >= 0) {
			viewPager.setCurrentItem(DataLoadingService.getCurrentPosition());
		}
		if (adapter != null) {
			adapter.refresh();
		}
		// The flag is written even when the activity is finishing and no tutorial appears. The
		// check therefore passes on the first resume only.
		if (!Preferences.getBoolean(getActivity(), "tutorial_stack_finished", false)) {
			if (activity != null && !activity.isFinishing()) {
				TutorialDialog d = new TutorialDialog(getActivity());
				d.showTutorial(2);
			}
			Preferences.putBoolean(getActivity(), "tutorial_stack_finished", true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DataLoadingService.removeListener(this);
		viewPager.removeAllViews();
	}

	@Override
	public void onClick(View v) {
		// Every click vibrates for 20 ms, including clicks on ids the switch ignores.
		vibrator.vibrate(20L);
		switch (v.getId()) {
		case R.layout.item_selretra_card:
		{
			Analytics.logEvent(getActivity(), "Click_StackView_CardCoverImg");
			int index = viewPager.getCurrentItem();
			Intent intent = new Intent(getActivity(), DetailLayoutActivity.class);
			// Only the index is sent. The detail screen gets no data_source here, unlike the
			// search stack.
			intent.putExtra("position", index);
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
			// The pen tap logs its own event name and opens the detail screen with direct_add_note
			// set.
			Analytics.logEvent(getActivity(), "Click_StackView_CardCoverPen");
			int index = viewPager.getCurrentItem();
			Intent intent = new Intent(getActivity(), DetailLayoutActivity.class);
			intent.putExtra("position", index);
			intent.putExtra("direct_add_note", true);
			getActivity().startActivity(intent);
		}
		break;
		default:
			break;
		}
	}

	@Override
	public final void onCardShown(int index) {
		// index must be inside adapter.notes, or get throws. Example: with 5 notes, index 0 shows
		// the first-card hint and index 4 shows the last-card hint.
		String noteId = adapter.notes.get(index).id;
		if (cardListener != null) {
			String image = getImagePath(index);
			cardListener.onCardImageChanged(image);
			Analytics.logEvent(getActivity(), "Duration_StackView_CardViewed", noteId);
			viewStartTime = System.currentTimeMillis();
		}
		if (index == 0) {
			HintDialog hint = new HintDialog(getActivity());
			hint.showHint(R.string.first_card);
		} else if (index == adapter.notes.size() - 1) {
			HintDialog hint = new HintDialog(getActivity());
			hint.showHint(R.string.last_card);
		}
		// Saved so that onResume can return here after the detail screen.
		DataLoadingService.setCurrentPosition(index);
		// The ImageLoader call runs on indices 0, 10, 20 and so on. Index 15 skips it.
		if (index % 10 == 0) {
			ImageLoader.getInstance().b().b();
		}
	}

	// Starts at construction time, so a leave before any show is timed from creation.
	private long viewStartTime = System.currentTimeMillis();

	@Override
	public final void onCardSwiped(int newIndex) {
		// Compares against the index from the previous swipe. Example: last 4 and new 3 logs
		// CardUp, and an equal index logs nothing.
		if (viewPager.getLastPosition() < newIndex) {
			Analytics.logEvent(getActivity(), "Swipe_StackView_CardDown");
		} else if (viewPager.getLastPosition() > newIndex) {
			Analytics.logEvent(getActivity(), "Swipe_StackView_CardUp");
		}
		viewPager.setLastPosition(newIndex);
	}

	@Override
	public final void onCardLeft(int index) {
		// Leaving any card ends the timed event. parseInt throws NumberFormatException once
		// the duration passes Integer.MAX_VALUE milliseconds.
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
		// Reported before any work, so the controller is updated even if nothing gets added.
		dialogController.onDialogDismissed();
		Note note = adapter.notes.get(viewPager.getCurrentItem());

		if (note != null) {
			ArrayList<Deck> decks = new ArrayList<Deck>();
			// A null or empty deckIds yields no decks, and ids that getDeck resolves to null are
			// dropped.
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
			if (!notes.isEmpty()) {
				// When bln is true and MainActivity has a current deck, the note also goes to that
				// deck, separately from the picked ones. Example: with currentDeck set, bln true
				// and picks [x], the note is added to currentDeck and then to x.
				if (activity.currentDeck != null && bln) {
					NoteDeckUtils.addNotesToDeck(activity, notes, activity.currentDeck);
				}
				if (!decks.isEmpty()) {
					NoteDeckUtils.addNotesToDecks(activity, notes, decks);
				}
			}
		}
	}

	@Override
	public final void showDeckPicker() {
		// The controller hears of the dialog before the list checks. The dismiss listener reports
		// the close.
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
				// A null current deck, or one with an empty id, opens the plain HOME picker.
				// Otherwise the picker is built around that deck with the DECK entry.
				if (activity.currentDeck == null || (activity.currentDeck != null && TextUtils.isEmpty(activity.currentDeck.id))) {
					MultipleDeckPicker deckPicker = new MultipleDeckPicker(activity, this);
					deckPicker.setEntry(MultipleDeckPicker.Entry.HOME);
					deckPicker.setOnDismissListener(onDismissListener);
					deckPicker.show();
				} else {
					MultipleDeckPicker deckPicker = new MultipleDeckPicker(activity, activity.currentDeck, this);
					deckPicker.setEntry(MultipleDeckPicker.Entry.DECK);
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
		// A cancel reports the close the same way a dismiss does.
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				dialogController.onDialogDismissed();
			}
		};
		// The note is read through adapter.getNote at the current pager item.
		Note note = adapter.getNote(viewPager.getCurrentItem());
		CardMenuDialog dialog = new CardMenuDialog(getActivity(), onDismissListener, onCancelListener, this);
		Venue venue = NoteDeckUtils.getVenue(activity, note.id);
		// The flag is true only when the note has no text, no stored venue and an empty address.
		dialog.showMenu(TextUtils.isEmpty(note.text) && venue == null && TextUtils.isEmpty(note.address));
	}

	@Override
	public final void onDataSetChanged() {
		if (activity != null && !activity.isFinishing()) {
			// The list swap, the refresh and the image update run on the UI thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					// Points the adapter at the service's current list before refreshing.
					adapter.notes = DataLoadingService.getNotes();
					adapter.refresh();
					if (cardListener != null) {
						// A non-empty list sends the image of the pager's current item. An empty
						// list sends null.
						if (adapter.notes.size() > 0) {
							cardListener.onCardImageChanged(getImagePath(viewPager.getCurrentItem()));
						} else {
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
					// A new adapter replaces the old one, and the page transformer is set again on
					// the pager.
					adapter =  new CardStackAdapter(activity, DataLoadingService.getNotes(), StackLayoutFragment.this, StackLayoutFragment.this);
					viewPager.setAdapter(adapter);
					viewPager.setPageTransformer(new StackPageTransformer());
					adapter.refresh();
					if (cardListener != null) {
						if (adapter.notes.size() > 0) {
							cardListener.onCardImageChanged(getImagePath(viewPager.getCurrentItem()));
						} else {
							cardListener.onCardImageChanged(null);
						}
					}
				}
			});
		}
	}

	// Returns null for a negative or out-of-range position or a null list. Example: with 2 notes,
	// pos 2 gives null.
	private String getImagePath(int pos) {
		if (pos >= 0 && adapter.notes != null && pos < adapter.notes.size()) {
			Note note = adapter.notes.get(pos);
			return note.imagePath;
		}
		return null;
	}

	// Must be set before onCreateView for the first image to be sent.
	public final void setCardListener(CardDeckListener cardlistener) {
		this.cardListener = cardlistener;
	}

	public final void setDialogController(DialogController dialogController) {
		this.dialogController = dialogController;
	}

	@Override
	public final void shareCard(ResolveInfo packageInfo, boolean withLogo) {
		// Does nothing until onCreateView has created the adapter.
		if (adapter != null) {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName(packageInfo.activityInfo.packageName,
					packageInfo.activityInfo.name);
			intent.setComponent(comp);
			intent.setType("image/*");
			// The current pager item selects the note, and its imagePath is read as a local file
			// path.
			Note note = adapter.getNote(viewPager.getCurrentItem());
			ArrayList<Uri> files = new ArrayList<Uri>();
			// Without the logo the stored file is sent unchanged. With it a card image is drawn with
			// the note's address placed on the venue.
			if (!withLogo) {
				files.add(Uri.fromFile(new File(note.imagePath)));
			} else {
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(note.imagePath));
				Venue venue = NoteDeckUtils.getVenue(activity, note.id);
				// When no venue is stored, an empty Venue is created so the address can still be
				// drawn.
				if (venue == null) {
					venue = new Venue();
				}
				venue.address = note.address;
				files.add(ImageUtils.toUri(ImageUtils.drawCardImage(getActivity(), bitmap, venue, note.text)));
			}
			if  (!files.isEmpty()) {
				// One Uri is sent with ACTION_SEND. More than one would go as a list with
				// ACTION_SEND_MULTIPLE.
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
}
