/*
 * Lets the user pick a deck colour from a grid and saves it to the deck. The constructor works out
 * pixel widths from the screen size. onCreate builds a grid of square cells from those widths and
 * sets the window width. A grid tap only records the chosen index in the adapter. Submit writes
 * that colour into the Deck and persists it through DatabaseController, while Cancel only closes
 * the dialog.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import it.selretra.app.R;
import it.selretra.app.adapter.DeckColorAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.framework.util.ScreenUtils;

@SuppressLint("InflateParams")
public final class ColorPickerDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * The deck being edited; Submit changes its color field in place.
     */
    private Deck deck;

    private GridView colorGrid;
    DeckColorAdapter adapter;

    private int screenWidth = 0;
    private int dialogWidth = 0;
    private int columnWidth = 0;

    public ColorPickerDialog(Context context, Deck deck) {
        super(context, R.style.AppTheme_Dialog);
        this.context = context;
        this.deck = deck;

        adapter = new DeckColorAdapter(this.context);
        screenWidth = ScreenUtils.getScreenWidth(this.context);
        // Example on a 1080 px screen at 3 px per dp: dialogWidth = 1080 - 120 = 960, and
        // columnWidth = (960 - 144 - 27) / 4 = 197 after integer division.
        dialogWidth = screenWidth - ScreenUtils.dpToPx(this.context, 40);
        // Four columns inside the dialog's side padding and three gaps.
        columnWidth = (dialogWidth - ScreenUtils.dpToPx(context, 24) * 2 - ScreenUtils.dpToPx(context, 3) * 3) / 4;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_color_picker, null);

        // The item height equals the column width, so each colour cell is square.
        adapter.setItemHeight(columnWidth);
        colorGrid = (GridView) dialogView.findViewById(R.id.gv_note_color);
        colorGrid.setAdapter(adapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the selection, and notifyDataSetChanged redraws the grid so
                // the highlight follows the tap; Submit reads the same index.
                adapter.selectedIndex = position;
                adapter.notifyDataSetChanged();
            }
        });
        colorGrid.setColumnWidth(columnWidth);

        TextView submitTextView = (TextView) dialogView.findViewById(R.id.tv_submit);
        TextView cancelTextView = (TextView) dialogView.findViewById(R.id.tv_cancel);
        submitTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);

        setContentView(dialogView);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The width is applied after setContentView so it overrides the dialog theme's default
        // width.
        layoutParams.width = dialogWidth;
        window.setAttributes(layoutParams);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_submit:
                // The isShowing check stops a repeated tap from dismissing twice or logging the
                // event twice, but the colour is still saved below.
                if (isShowing()) {
                    dismiss();

                    // Analytics
                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_SubmitChooseDeckColor");
                }

                // The grid returns the adapter's item at the stored index, which is expected to be
                // a DeckColor, and its toString form is what gets stored on the deck.
                DeckColor color = (DeckColor) colorGrid.getItemAtPosition(adapter.selectedIndex);
                // The Deck passed in is changed in place, so callers holding it see the new value.
                deck.color = color.toString();
                DatabaseController.updateDeck(context, deck);

                break;

            case R.id.tv_cancel:
                // Cancel leaves the deck unchanged and only closes the dialog.
                if (isShowing()) {
                    dismiss();

                    // Analytics
                    AnalyticsTracker.logEvent(context, "Click_ManageDeck_CancelChooseDeckColor");
                }

                break;

            default:
                break;
        }
    }

}
