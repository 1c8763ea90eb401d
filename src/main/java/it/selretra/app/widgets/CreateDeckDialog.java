/*
 * Full-screen dialog that lets the user name a new deck and pick its color, then saves it. The
 * constructor measures screen sizes once and builds the color adapter. onCreate inflates the
 * layout, wires the color grid, name field and the two buttons, and tints the field from the
 * adapter's current selection. show sizes the window, and on its first ever call routes through a
 * one-time badge dialog. Done checks the name is not blank and not already used, inserts the deck
 * on a background thread, broadcasts the new row, and reports back on the UI thread to the
 * optional callback and refresh listener.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import it.selretra.app.R;
import it.selretra.app.adapter.DeckColorAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Deck;
import it.selretra.app.callback.DeckListener;
import it.selretra.app.callback.RefreshListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Prefs;

@SuppressLint("InflateParams")
public final class CreateDeckDialog extends Dialog implements View.OnClickListener {
    EditText nameEdit;
    Context context;
    DeckColorAdapter colorAdapter;
    private RefreshListener listener;
    /**
     * Set only by the two-argument constructor and may be null; it receives the inserted deck.
     */
    private DeckListener callback;
    /**
     * These four sizes are measured once in initSizes and then reused by onCreate and show.
     */
    private int width = 0;
    private int height = 0;
    private int columnWidth = 0;
    private int statusBarHeight = 0;
    GridView colorGrid;
    private View divider;

    public CreateDeckDialog(final Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.context = context;
        initSizes();
    }

    public CreateDeckDialog(final Context context,
                            final DeckListener callback) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.context = context;
        this.callback = callback;
        initSizes();
    }

    public final void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View layout = inflater.inflate(R.layout.dialog_create_deck, null);
        // Grid cells get a height equal to columnWidth, so each color cell is as tall as its
        // column is wide.
        colorAdapter.setItemHeight(columnWidth);

        divider = layout.findViewById(R.id.view_line);
        nameEdit = (EditText) layout.findViewById(R.id.et_deck_name);
        nameEdit.requestFocus();
        colorGrid = (GridView) layout.findViewById(R.id.gv_note_color);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position stored in the adapter marks the selected cell after the redraw.
                // Done also reads it later to pick the deck's color.
                colorAdapter.selectedIndex = position;
                colorAdapter.notifyDataSetChanged();
                DeckColor color = (DeckColor) colorGrid.getItemAtPosition(colorAdapter.selectedIndex);
                applyColor(context.getResources().getColor(DeckColor.getColorRes(color)));
                AnalyticsTracker.logEvent(context, "Click_CreateDeckDialog_PickDeckColor");
            }

        });
        colorGrid.setColumnWidth(columnWidth);

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                // Returning true consumes every editor action, so the keyboard's action key does
                // nothing except hide the keyboard.
                return true;
            }
        });

        nameEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(context, "Type_CreateDeckDialog_DeckName");
            }
        });
        layout.findViewById(R.id.vtv_cancel).setOnClickListener(this);
        layout.findViewById(R.id.vtv_done).setOnClickListener(this);
        // Tints the field and divider from the index the adapter starts with. The preview then
        // matches the color Done would save if the user picks none.
        DeckColor color = (DeckColor) colorGrid.getItemAtPosition(colorAdapter.selectedIndex);
        applyColor(context.getResources().getColor(DeckColor.getColorRes(color)));
        this.setContentView(layout);
        nameEdit.requestFocus();
    }

    @Override
    public final void show() {
        // On the first ever call only the badge dialog is shown, and the flag is cleared right
        // away. When the badge is dismissed, the nested show call takes the else branch and shows
        // this dialog.
        if (Prefs.loadBoolean(context, "is_first_deck", true)) {
            final BadgeDialog dialog = new BadgeDialog(context);
            dialog.showMessage(context
                            .getString(R.string.title_first_deck),
                    context.getString(R.string.msg_first_deck));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    CreateDeckDialog.this.show();
                    AnalyticsTracker.logEvent(context, "Click_CreateDeckDialog_Badge");
                }
            });
            Prefs.saveBoolean(context, "is_first_deck",
                    false);
        } else {
            super.show();
        }
        // Runs after both branches, so the window is sized even when only the badge went up.
        // Example: a 1080x1920 screen with a 72 px status bar gives a 1080x1848 window placed 72
        // px down.
        Window dialogWindow = this.getWindow();
        android.view.WindowManager.LayoutParams lp = dialogWindow
                .getAttributes();
        lp.width = width;
        lp.height = height - statusBarHeight;
        lp.y = statusBarHeight;
        dialogWindow.setAttributes(lp);
        dialogWindow
                .setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void initSizes() {
        colorAdapter = new DeckColorAdapter(context);

        width = ScreenUtils.getScreenWidth(context);
        height = ScreenUtils.getScreenHeight(context);
        // Subtracts two 64dp amounts and three 3dp amounts from the screen width, then splits the
        // rest four ways with integer division. If those convert to 192 and 9 px, a 1080 px width
        // gives (1080 - 384 - 27) / 4 = 167.
        columnWidth = (width - 2 * ScreenUtils.dpToPx(context, 64)
                - 3 * ScreenUtils.dpToPx(context, 3))
                / 4;

        // getIdentifier returns 0 when the platform has no such dimension. statusBarHeight then
        // stays 0 and the window fills the full screen height.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(
                    resourceId);

        }
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.vtv_cancel:
                if (isShowing()) {
                    dismiss();
                    AnalyticsTracker.logEvent(context, "Click_CreateDeckDialog_Cancel");
                }
                break;
            case R.id.vtv_done:
                // The name is trimmed, so a field of only spaces counts as blank. On a blank or
                // duplicate name a toast appears and the dialog stays open.
                final String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    new CustomToast(context)
                            .showLong(R.string.deck_name_blank);
                    return;
                }

                Deck deck = DatabaseController.getDeckByName(context, name);
                if (deck != null) {
                    new CustomToast(context)
                            .showLong(R.string.deck_already_exist);
                } else {
                    // The field is cleared and the dialog dismissed before the save, so the dialog
                    // is gone while the insert runs off the UI thread.
                    nameEdit.setText("");
                    this.dismiss();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The color comes from the adapter's selection at the moment this
                            // thread runs, not at the moment Done was pressed.
                            DeckColor color = (DeckColor) colorGrid.getItemAtPosition(colorAdapter.selectedIndex);
                            final Deck deck = new Deck();
                            deck.deckName = name;
                            deck.color = color.toString();

                            // When insertDeck returns null, no broadcast goes out and the callback
                            // is skipped, but the refresh listener still runs.
                            final Deck insertDeck = DeckDao.insertDeck(DatabaseHelper.getInstance(context).getWritableDatabase(), deck);
                            if (insertDeck != null) {
                                // The broadcast carries the action, the table name and the stored
                                // deck. The cast that follows requires the dialog's context to be
                                // an Activity.
                                context.sendBroadcast(new DBBroadcastIntent("create", "Deck", insertDeck));
                            }

                            ((Activity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (callback != null && insertDeck != null) {
                                        callback.onDeckSelected(insertDeck);
                                    }
                                    // Runs on the UI thread after the insert has finished.
                                    if (listener != null) {
                                        listener.onRefresh();
                                    }
                                }
                            });
                        }
                    })
                            .start();
                    AnalyticsTracker.logEvent(context, "Click_CreateDeckDialog_Submit");
                }
                break;

            default:
                break;
        }
    }

    /**
     * The text, hint and divider line all take one color, so the whole input area shows the chosen
     * deck color.
     */
    private void applyColor(final int color) {
        nameEdit.setTextColor(color);
        nameEdit.setHintTextColor(color);
        divider.setBackgroundColor(color);
    }

}
