/*
 * Screen-sized dialog that lets the user tick several decks, create a new one and submit the
 * choice. The caller picks the mode, and optionally a note and a photo count, before showing it;
 * onCreate builds the adapter for that mode and show sizes the window below the status bar. On
 * Done the ticked decks are compared with the note's current decks in the database, analytics are
 * logged, and the SubmitListener gets the selected ids. Decks made through CreateDeckDialog come
 * back through onDeckSelected and are added to the list.
 */
package it.selretra.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import it.selretra.app.R;
import it.selretra.app.adapter.DeckSelectionAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.callback.DeckListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MultipleDeckPicker extends Dialog implements View.OnClickListener, DeckListener{

	private ListView deckList;
	private CheckBox removeDeckCheckBox;
	
	private Context context;
	private DeckSelectionAdapter adapter;
	private String deckName;
	private Entry mode;
	private Deck deck;
	private Note note;
	private int photoCount;
	
	private int dialogWidth = 0;
	private int dialogHeight = 0;
	private int statusBarHeight = 0;
	
	private SubmitListener submitListener;
	
	public enum Entry{
		HOME(1),
		DETAIL(2),
		DECK(3);
		
		private int code;
		Entry(int code){
			this.code = code;
		}
	}
	
	public MultipleDeckPicker (Context context, SubmitListener listener){
		super(context, R.style.MultipleDialog);
		this.context = context;
		this.submitListener = listener;
		initDimensions();
	}
	
	public MultipleDeckPicker (Context context, String deckName, SubmitListener listener){
		super(context, R.style.MultipleDialog);
		this.context = context;
		this.submitListener = listener;
		this.deckName = deckName;
		initDimensions();
	}
	
	public MultipleDeckPicker(Context context, Deck deck, SubmitListener listener) {
		super(context, R.style.MultipleDialog);
		this.context = context;
		this.submitListener = listener;
		this.deck = deck;
		initDimensions();
	}
	
	/**
	 * Must be called before the dialog is first shown: onCreate switches on the mode, and a null
	 * enum in a switch throws NullPointerException.
	 */
	public final void setMode(Entry entry){
		this.mode = entry;
	}
	
	public final void setPhotoCount(int photoCount){
		this.photoCount = photoCount;
	}
	
	public final void setNote(Note note){
		this.note = note;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.multiple_decks_picker, null);
		deckList = (ListView)contentView.findViewById(R.id.lv_decks);

		contentView.findViewById(R.id.vtv_create_new_deck).setOnClickListener(this);
		
		// HOME lists decks with no preselection input, DETAIL passes the deck name, and DECK
		// passes the deck and adds a footer whose checkbox later becomes the removeFromCurrentDeck
		// flag.
		switch (mode) {
		case HOME:
			adapter = new DeckSelectionAdapter(context);
			break;
		case DETAIL:
			adapter = new DeckSelectionAdapter(context, deckName);
			break;
		case DECK:
			View footerView = inflater.inflate(R.layout.footer_multiple_deck, null);
			removeDeckCheckBox = (CheckBox) footerView.findViewById(R.id.cb_remove_current_deck);
			deckList.addFooterView(footerView);
			adapter = new DeckSelectionAdapter(context, deck);
			break;
		default:
			break;
		}
		
		deckList.setAdapter(adapter);

		contentView.findViewById(R.id.tv_cancel_submit).setOnClickListener(this);
		contentView.findViewById(R.id.tv_done).setOnClickListener(this);

		setContentView(contentView);
	}
	
	@Override
	public final void show(){
		// Window attributes are set after super.show() so they apply to the created window.
		// Example: screen height 1920 and status bar 72 give height 1848 placed 72 pixels down.
		super.show();
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = dialogWidth;
		lp.height = dialogHeight - statusBarHeight;
		lp.y = statusBarHeight;
		win.setAttributes(lp);
	}
	
	private void initDimensions(){
		dialogWidth = ScreenUtils.getScreenWidth(context);
		dialogHeight = ScreenUtils.getScreenHeight(context);
		
	    // Asks the platform for its status bar dimension; when the id is not found it is 0 and the
	    // height stays 0.
	    int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
	    if (resourceId > 0)
	    	statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_done:
			this.dismiss();
			
			// The note's deck links are rewritten only when a note was set; without one Done just
			// logs and notifies the listener.
			List<String> deckIds = adapter.getSelectedDeckIds();
			if (note != null){
				List<String> oldIds = DatabaseController.getDeckIds(context, note.noteId);
				ArrayList<Deck> reqDecks = new ArrayList<Deck>();
				ArrayList<Note> reqNotes = new ArrayList<Note>();
				reqNotes.add(note);

				// First, collect the newly selected decks
				if (deckIds != null){
					for(String deckId:deckIds){
						// Only decks not already linked to the note are collected. Ids that
						// the database cannot resolve are dropped.
						if (oldIds != null && oldIds.contains(deckId)){
							
						}else{
							Deck deck = DatabaseController.getDeck(context, deckId);
							if (deck != null){
								reqDecks.add(deck);
							}
						}
					}
				}

				// Then, handle the old decks that are no longer selected
				if (oldIds != null){
					for(String oldId:oldIds){
						if (deckIds != null && deckIds.contains(oldId)){
							
						}else{
							Deck oldDeck = DatabaseController.getDeck(context, oldId);
							DatabaseController.removeNotesFromDeck(context, reqNotes, oldDeck);
						}
					}
				}
				
				// All newly chosen decks are written in one call, and only when there is at least
				// one.
				if (!reqDecks.isEmpty() ){
					DatabaseController.addNotesToDecks(context,
							reqNotes, reqDecks);
				}
			}
			
			HashMap<String, String> eventParams = buildAnalyticsParams();
			AnalyticsTracker.logEvent(context, "Click_DeckPicker_Submit", eventParams);

			if (submitListener != null){
				// The checkbox exists only in DECK mode, so the flag is false in the other modes.
				submitListener.onSubmit(adapter.getSelectedDeckIds(), (removeDeckCheckBox != null) ? removeDeckCheckBox.isChecked() : false);
			}
			break;
		case R.id.vtv_create_new_deck:
			// This dialog is passed as the DeckListener, so a deck created there reaches
			// onDeckSelected.
			new CreateDeckDialog(context, this).show();

			AnalyticsTracker.logEvent(context, "Click_DeckPicker_CreateDeck");
			break;
		case R.id.tv_cancel_submit:
			this.dismiss();
			HashMap<String, String> eventParams2 = buildAnalyticsParams();
			AnalyticsTracker.logEvent(context, "Click_DeckPicker_Cancel", eventParams2);
			break;
		default:
			break;
		}
	}
	
	private HashMap<String, String> buildAnalyticsParams(){
		List<String> deckIds = adapter.getSelectedDeckIds();
		
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("deck_count", String.valueOf((deckIds != null) ? deckIds.size(): 0));
		// A photo count of zero or less is reported as 1.
		if (photoCount > 0){
			eventParams.put("photo_count", String.valueOf(photoCount));
		}else{
			eventParams.put("photo_count", "1");
		}
		Logger.logDebug("FlurryAgent", String.format("deck_count = %s, photo_count = %s", 
				eventParams.get("deck_count"), eventParams.get("photo_count")));
		return eventParams;
	}

	@Override
	public final void onDeckSelected(Deck deck) {
		if (adapter != null){
			adapter.addDeck(deck);
		}
	}
	
	public interface SubmitListener{
		public void onSubmit(List<String> deckIds, boolean removeFromCurrentDeck);
	}
}
