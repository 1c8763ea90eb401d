/*
 * Lists the user's decks from the database and lets each row be renamed, recolored or deleted. The
 * list adapter is given this activity as its click listener, so row taps arrive in onClick with
 * the tapped Deck taken from the view's tag. Renames are written to the database inside the
 * dialog's button handler. The color picker reports back through onDismiss, and deletion runs in
 * DeleteDeckTask off the main thread. After every change the whole list is read again from the
 * database and assigned to both decks and adapter.decks, so the two always refer to the same
 * freshly loaded list.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import it.selretra.app.R;
import it.selretra.app.adapter.DeckManageListAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.util.Logger;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.ColorPickerDialog;
import it.selretra.app.widgets.CustomToast;
import it.selretra.app.widgets.DialogBuilder;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeckManageActivity extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Holds this activity so anonymous listeners and the inner DeleteDeckTask can reach it for
     * system services, toasts, dialogs and database calls.
     */
    Context context;
    /**
     * Gives the 20 ms pulse when either rename dialog button is pressed.
     */
    Vibrator vibrator;
    /**
     * The list most recently read from the database; a refresh replaces it with a new list rather
     * than editing it in place.
     */
    ArrayList<Deck> decks;

    private Toolbar toolbar;
    private ListView listView;
    /**
     * Reads its rows from the public decks field, which must be reassigned and followed by
     * notifyDataSetChanged for the list view to update.
     */
    DeckManageListAdapter adapter;

    /**
     * Kept as a field because the rename dialog's button and show listeners read it after onClick
     * has returned; each rename tap replaces it with the EditText of the newly inflated dialog.
     */
    EditText nameEditText ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("DeckManageActivity", "onCreate");
        context = this;
        vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        setContentView(R.layout.activity_deck_manage);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_decks);
        // Initial load: the adapter is built with this activity as its listener, so its row icons
        // and name views route taps into onClick below.
        decks = DatabaseController.getDecks(context);
        adapter = new DeckManageListAdapter(context, this);
        adapter.decks = decks;
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The back icon may be absent from the layout, so the listener is only attached when the
        // view exists.
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts page timing for analytics, paired with the onPageEnd call in onPause.
        UmengAnalytics.onPageStart("DeckManageActivity");
        UmengAnalytics.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("DeckManageActivity");
        UmengAnalytics.onPause(context);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each row case casts v.getTag() to Deck, so every view that reaches iv_delete, iv_color
        // or tv_deck_name must carry its Deck as its tag.
        switch (v.getId()) {
            case R.id.iv_delete:
                AnalyticsTracker.logEvent(context, "Click_ManageDeck_DeleteDeckIcon");
                final Deck deck = (Deck) v.getTag();
                // Both branches build the same confirm dialog: on Lollipop or later it uses
                // createWithTitle, otherwise createMaterialWithTitle. Changes to the buttons must
                // be made in both branches.
                if (VersionUtils.isLollipopOrLater()) {
                    new DialogBuilder(context)
                            .createWithTitle(R.string.deck_delete)
                            .setPositiveButton(R.string.deck_remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_SubmitDeleteDeckInDialog");
                                    // Deletion is handed to DeleteDeckTask so the database call
                                    // runs off the main thread; deck is final so this listener can
                                    // capture it.
                                    new DeleteDeckTask().execute(deck);
                                }
                            })
                            .setNegativeButton(R.string.deck_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_CancelDeleteDeckInDialog");
                                }
                            })
                            .create().show();
                } else {
                    new DialogBuilder(context)
                            .createMaterialWithTitle(R.string.deck_delete)
                            .setPositiveButton(R.string.deck_remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_SubmitDeleteDeckInDialog");
                                    new DeleteDeckTask().execute(deck);
                                }
                            })
                            .setNegativeButton(R.string.deck_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_CancelDeleteDeckInDialog");
                                }
                            })
                            .create()
                            .show();
                }

                break;
            case R.id.iv_color:
                Deck colorDeck = (Deck) v.getTag();
                // This activity is the dismiss listener, so closing the picker reloads every deck
                // from the database and shows any color the dialog stored.
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, colorDeck);
                colorPickerDialog.setOnDismissListener(this);
                colorPickerDialog.show();

                break;
            case R.id.tv_deck_name:
                AnalyticsTracker.logEvent(context, "Click_ManageDeck_RenameDeck");
                final Deck deckRename = (Deck) v.getTag();

                // Inflated with no parent because the view is only placed into the dialog through
                // setView.
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_rename_deck, null);
                nameEditText = (EditText) view
                        .findViewById(R.id.et_deck_name);

                nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            AnalyticsTracker.logEvent(context, "Type_ManageDeck_RenameWords");
                        }
                    }
                });

                // The field starts with the deck's current name, which the submit handler compares
                // against.
                nameEditText.setText(deckRename.deckName);

                // Both branches build the same rename dialog and differ only in the title method,
                // as in the delete case; the validation logic is duplicated and must be kept in
                // step.
                if(VersionUtils.isLollipopOrLater())
                {
                    Dialog dialog = new DialogBuilder(context)
                            .createWithTitle(R.string.deck_menu_edit)
                            .setPositiveButton(R.string.deck_submit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    vibrator.vibrate(20);
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_SubmitRenameInDialog");
                                    // Checks run in this order on the trimmed text: a name equal
                                    // to the current one ignoring case, such as "Work" to "work",
                                    // gets the already-exists toast; empty text gets the
                                    // blank-name toast; a name that getDeckByName finds on any
                                    // stored deck gets the already-exists toast. Only when all
                                    // three pass is the deck changed.
                                    String nameString = nameEditText.getText().toString().trim();
                                    if (deckRename.deckName.equalsIgnoreCase(nameString)) {
                                        new CustomToast(context).showLong(R.string.deck_already_exist);
                                    } else {
                                        if (TextUtils.isEmpty(nameString)) {
                                            new CustomToast(context)
                                                    .showLong(R.string.deck_name_blank);
                                        } else {
                                            Deck localDeckByName = DatabaseController.getDeckByName(context, nameString);
                                            if (localDeckByName != null) {
                                                new CustomToast(context).showLong(R.string.deck_already_exist);
                                            } else {
                                                // The Deck held by the row is changed in place
                                                // before being saved, then the list is reloaded so
                                                // the adapter shows the stored name.
                                                deckRename.deckName = nameString;
                                                DatabaseController.updateDeck(context, deckRename);
                                                decks = DatabaseController.getDecks(context);
                                                adapter.decks = decks;
                                                adapter.notifyDataSetChanged();
                                                nameEditText.setText("");
                                            }
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(R.string.deck_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    vibrator.vibrate(20);
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_CancelRenameInDialog");
                                }
                            })
                            .setView(view)
                            .create();

                    // When the dialog appears, the field takes focus and the keyboard request is
                    // deferred 100 ms with postDelayed, so showSoftInput runs after the dialog
                    // window is on screen and the field already has focus.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            nameEditText.requestFocus();
                            nameEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)
                                            context.getSystemService(Context.INPUT_METHOD_SERVICE);

                                    imm.showSoftInput(nameEditText, 0);
                                }
                            }, 100);
                        }
                    });
                    dialog.show();
                }
                else
                {
                    // Same rename flow as the Lollipop branch above, built with
                    // createMaterialWithTitle.
                    Dialog dialog = new DialogBuilder(context)
                            .createMaterialWithTitle(R.string.deck_menu_edit)
                            .setPositiveButton(R.string.deck_submit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    vibrator.vibrate(20);
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_SubmitRenameInDialog");
                                    String nameString = nameEditText.getText().toString().trim();
                                    if (deckRename.deckName.equalsIgnoreCase(nameString)) {
                                        new CustomToast(context).showLong(R.string.deck_already_exist);
                                    } else {
                                        if (TextUtils.isEmpty(nameString)) {
                                            new CustomToast(context)
                                                    .showLong(R.string.deck_name_blank);
                                        } else {
                                            Deck localDeckByName = DatabaseController.getDeckByName(context, nameString);
                                            if (localDeckByName != null) {
                                                new CustomToast(context).showLong(R.string.deck_already_exist);
                                            } else {
                                                deckRename.deckName = nameString;
                                                DatabaseController.updateDeck(context, deckRename);
                                                decks = DatabaseController.getDecks(context);
                                                adapter.decks = decks;
                                                adapter.notifyDataSetChanged();
                                                nameEditText.setText("");
                                            }
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(R.string.deck_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    vibrator.vibrate(20);
                                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_CancelRenameInDialog");
                                }
                            })
                            .setView(view)
                            .create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            nameEditText.requestFocus();
                            nameEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)
                                            context.getSystemService(Context.INPUT_METHOD_SERVICE);

                                    imm.showSoftInput(nameEditText, 0);
                                }
                            }, 100);
                        }
                    });
                    dialog.show();
                }


                break;
            case R.id.iv_back:
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
                finish();
                break;
        }

    }

    /**
     * Only the color picker registers this listener in this class; any dismissal, with or without
     * a color change, reloads the full deck list.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        decks = DatabaseController.getDecks(context);
        adapter.decks = decks;
        adapter.notifyDataSetChanged();
    }

    /**
     * A raw AsyncTask whose first execute argument must be the Deck to delete; the progress dialog
     * is shown on the main thread before the work and removed after it.
     */
    class DeleteDeckTask extends AsyncTask {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog belongs to each task instance and starts null, so a newly created
            // task always builds and shows its own dialog here.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.progress_msg_deck));
                // Not cancelable, so the user cannot dismiss it and act on the list while the
                // delete is still running.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_progress));
                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; casting params[0] fails if execute was given anything
            // other than a Deck.
            Deck deck = (Deck) params[0];
            DatabaseController.deleteDeck(context, deck);
            this.publishProgress("finished");
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the main thread after deleteDeck returns: the list is reloaded first, then
            // the progress dialog is dismissed and the field cleared.
            decks = DatabaseController.getDecks(context);
            adapter.decks = decks;
            adapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    }
}
