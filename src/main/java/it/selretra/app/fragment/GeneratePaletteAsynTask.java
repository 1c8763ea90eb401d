/*
 * Builds a Palette from a bitmap off the UI thread, then recolors a note's views with the
 * resulting swatch and saves its colors with the note. doInBackground returns the palette's a
 * result, or null. onPostExecute accepts only a swatch with alpha 255, decides whether to apply
 * its colors, stores them as a "background,text" string in the note and the database, and redraws
 * through refreshViews. The constructor pulls every view from a SparseArray keyed by layout id and
 * frees the more button's width on the right of the scroll view. setColors only stores values, so
 * refreshViews must run after it before they show; setDecks swaps the deck list and redraws.
 */
package it.selretra.app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Venue;
import it.selretra.app.dao.DeckDao;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.framework.util.DisplayUtils;
import it.selretra.app.repository.NoteRepository;
import it.selretra.app.widgets.EditTextForKeyBoard;
import it.selretra.app.widgets.SelretraHorizontalScrollView;
import it.selretra.app.widgets.SelretraImageButtonWithText;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.List;

class GeneratePaletteAsynTask extends AsyncTask<Bitmap, Void, Palette.Swatch> {
    private Context context;
    private List<String> deckNames;
    private Note note;
    private View deckListContainer;
    private View contentContainer;
    private ImageView topBarBackground;
    private View dividerView;
    private LinearLayout deckListLayout;
    private SelretraImageButtonWithText moreButton;
    private SelretraHorizontalScrollView deckScrollView;
    private SelretraTextView createTimeText;
    private EditTextForKeyBoard noteEditText;
    private int whiteColor;
    private int textColor;
    private int accentColor;
    private final int maxVisibleDecks = 5;
    private int availableWidth;
    private int moreButtonWidth;

    @Override
    protected Palette.Swatch doInBackground(Bitmap... bitmaps) {
        Palette palette = Palette.generate(bitmaps[0]);
        return palette != null ? palette.a() : null;
    }

    @Override
    protected void onPostExecute(Palette.Swatch result) {
        boolean updateUI = false;
        // A swatch that is null or not fully opaque saves nothing, and the views are redrawn with
        // the colors already held.
        if (result != null && Color.alpha(result.a()) == 255) {
            int bg = result.a();
            int text = result.d();
            // Colors are applied when the note has non-blank text or at least one deck. A note
            // with neither is recolored only if DeckDao returns a venue with a nonzero latitude or
            // longitude. With no note, colors are never applied.
            if (note != null) {
                if ((note.text == null || note.text.trim().equals("")) && (deckNames == null || deckNames.size() <= 0)) {
                    Venue venue = DeckDao.getVenue(context, note.id);
                    if (venue != null && (venue.latitude != 0 || venue.longitude != 0)) {
                        updateUI = true;
                    }
                } else {
                    updateUI = true;
                }
            } else {
                updateUI = false;
            }
            if (updateUI) {
                // The background value fills both the background and accent slots, so the content
                // area and the top bar get one color.
                setColors(bg, bg, text);
            }
            // Two decimal ints are joined by a comma; e.g. bg -16777216 and text -1 become
            // "-16777216,-1". Because alpha is 255, the background value is always negative here.
            StringBuilder su = new StringBuilder();
            su.append(String.valueOf(bg));
            su.append(",");
            su.append(String.valueOf(text));

            // Without a note, nothing is stored and only the redraw happens.
            if (note == null) {
                refreshViews();
                return;
            }
            note.paletteColor = su.toString();
            String noteId = note.id;
            String paletteColor = su.toString();
            if (paletteColor == null) {
                throw new IllegalArgumentException("palette color is wrong");
            }
            // The write runs on the UI thread inside a transaction. On any exception the trace is
            // printed and endTransaction, with no successful mark, rolls the write back, while
            // note.paletteColor keeps the new string.
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            try {
                NoteRepository.updatePaletteColor(db, noteId, paletteColor);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // Every path through this method ends in a redraw, whether or not colors changed.
        refreshViews();
    }

    /**
     * viewArray must hold every layout id looked up here, and each cast assumes the widget type
     * matching that id.
     */
    GeneratePaletteAsynTask(Context context, ArrayList<String> deckNames, SparseArray<View> viewArray, Note note) {
        this.deckListContainer = viewArray.get(R.id.rl_deck_list);
        this.contentContainer = viewArray.get(R.id.content_text_and_time);
        this.noteEditText = (EditTextForKeyBoard) viewArray.get(R.id.et_note);
        this.deckListLayout = (LinearLayout) viewArray.get(R.id.ll_deck_list);
        this.context = context;
        this.deckNames = deckNames;
        this.topBarBackground = (ImageView) viewArray.get(R.id.bg_top_bar);
        this.dividerView = viewArray.get(R.id.view_line);
        this.moreButton = (SelretraImageButtonWithText) viewArray.get(R.id.iv_more);
        this.deckScrollView = (SelretraHorizontalScrollView) viewArray.get(R.id.sv_deck_list);
        this.createTimeText = (SelretraTextView) viewArray.get(R.id.tv_create_time);
        this.note = note;
        // availableWidth is 284dp in pixels. The more button gets the screen width minus 316dp;
        // e.g. a 1080px screen at density 3 gives 1080 - 948 = 132px.
        availableWidth = DisplayUtils.dpToPx(this.context, 284);
        moreButtonWidth = DisplayUtils.getScreenWidth(this.context) - DisplayUtils.dpToPx(this.context, 316);

        // The scroll view's right margin equals moreButtonWidth, leaving that width free at its
        // right edge.
        RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams) deckScrollView.getLayoutParams();
        scrollViewParams.rightMargin = moreButtonWidth;
        deckScrollView.setLayoutParams(scrollViewParams);

        // These defaults stay in use until setColors replaces them.
        Resources res = this.context.getResources();
        this.whiteColor = res.getColor(R.color.white);
        this.textColor = res.getColor(R.color.black);
        this.accentColor = res.getColor(R.color.basic_photo_notes_color);
    }

    /**
     * The old list is cleared in place unless the same list is passed again, so a different list
     * the caller passed earlier is emptied too.
     */
    public final void setDecks(List<String> deckNames) {
        if (this.deckNames != null && this.deckNames != deckNames && this.deckNames.size() > 0) {
            this.deckNames.clear();
        }
        this.deckNames = deckNames;
        refreshViews();
    }

    /**
     * Nothing is redrawn here; onPostExecute calls refreshViews afterwards so the new colors
     * appear.
     */
    public final void setColors(int backgroundColor, int accentColor, int textColor) {
        this.whiteColor = backgroundColor;
        this.accentColor = accentColor;
        this.textColor = textColor;
    }

    public final void refreshViews() {
        // Deck chips are rebuilt from scratch on each call, so old ones are removed first.
        if (deckListLayout != null && deckListLayout.getChildCount() > 0) {
            deckListLayout.removeAllViewsInLayout();
        }

        if (deckNames != null && deckNames.size() > 0) {
            this.deckListContainer.setVisibility(View.VISIBLE);

            // At most maxVisibleDecks names are drawn; e.g. with 8 names only the first 5 are
            // tried.
            int tempCount = deckNames.size();
            int deckCount = 0;
            if (deckNames.size() > maxVisibleDecks) {
                deckCount = maxVisibleDecks;
            } else {
                deckCount = tempCount;
            }
            for (int i = 0; i < deckCount; i++) {
                String deckName = deckNames.get(i);
                // Names with no Deck from DeckDao are skipped, so fewer chips than deckCount can
                // appear, while the more-button checks still use deckNames.size().
                Deck deck = DeckDao.getDeck(context, deckName);
                if (deck != null) {
                    SelretraTextView noteDeckName = new SelretraTextView(context);
                    LinearLayout.LayoutParams paramss = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    paramss.rightMargin = DisplayUtils.dpToPxFloat(context, 12.0F);
                    noteDeckName.setLayoutParams(paramss);
                    noteDeckName.setText(deck.name);
                    noteDeckName.setGravity(Gravity.CENTER_VERTICAL);
                    noteDeckName.setTextColor(textColor);
                    noteDeckName.setTextSize(14);

                    // A 20dp oval in the text color sits left of the name; setCompoundDrawables
                    // uses the drawable's bounds as given, so they are set first.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(context, 20), DisplayUtils.dpToPx(context, 20));
                    drawable.setShape(GradientDrawable.OVAL);
                    drawable.setColor(textColor);
                    noteDeckName.setCompoundDrawables(drawable, null, null, null);
                    noteDeckName.setCompoundDrawablePadding(DisplayUtils.dpToPxFloat(context, 4.0F));

                    deckListLayout.addView(noteDeckName);
                }
            }
            // Measure the deck list to decide whether the more button is needed
            ViewGroup vg = deckListLayout;
            ViewGroup.LayoutParams p = vg.getLayoutParams();
            if (p == null) {
                p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // The width is left unconstrained unless the layout has a fixed width, so
            // measuredWidth is the chips' full natural width rather than a width clipped to the
            // screen.
            int childHeightSpec = ViewGroup.getChildMeasureSpec(0, 0, p.height);
            int lpWidth = p.width;
            int childWidthSpec;
            if (lpWidth > 0) {
                childWidthSpec = View.MeasureSpec.makeMeasureSpec(lpWidth, View.MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            vg.measure(childWidthSpec, childHeightSpec);
            int measuredWidth = deckListLayout.getMeasuredWidth();

            RelativeLayout.LayoutParams moreButtonLayoutParams = (RelativeLayout.LayoutParams) moreButton
                    .getLayoutParams();
            moreButtonLayoutParams.width = moreButtonWidth;
            moreButtonLayoutParams.leftMargin = DisplayUtils.dpToPx(context, 8);
            moreButton.setLayoutParams(moreButtonLayoutParams);
            moreButton.applyColor(textColor);
            // Chips wider than 284dp while the button is not expanded show the button with an
            // empty label.
            if (measuredWidth > availableWidth && !moreButton.expanded) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setLabel("");
            }
            // "More" appears when there are more than five names and the chips fit, or when they
            // overflow and the button is expanded; e.g. 7 names measuring under 284dp give a
            // visible "More".
            if ((measuredWidth < availableWidth && deckNames.size() > maxVisibleDecks)
                    || (measuredWidth > availableWidth && deckNames.size() > maxVisibleDecks && moreButton.expanded)) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setLabel("More");
            }
            // With five or fewer names the button hides if the chips fit, or if they overflow
            // while it is expanded. At exactly availableWidth none of the three checks match, and
            // the button keeps its earlier state.
            if ((measuredWidth < availableWidth && deckNames.size() <= maxVisibleDecks)
                    || (measuredWidth > availableWidth && deckNames.size() <= maxVisibleDecks && moreButton.expanded)) {
                moreButton.setVisibility(View.GONE);
            }
        } else {
            this.deckListContainer.setVisibility(View.GONE);
        }

        // The deck background and the divider are recolored only while the deck list is shown.
        if (deckListContainer.getVisibility() == View.VISIBLE) {
            deckListContainer.setBackgroundColor(whiteColor);
            dividerView.setBackgroundColor(textColor);
        }

        contentContainer.setBackgroundColor(whiteColor);

        // After a usable swatch, accentColor equals the background color, so the top bar becomes a
        // flat fill of it.
        ColorDrawable topBackgroundDrawable = new ColorDrawable(accentColor);

        topBarBackground.setImageDrawable(topBackgroundDrawable);

        noteEditText.setTextColor(textColor);
        noteEditText.setHintTextColor(textColor);
        createTimeText.setTextColor(textColor);
    }

}
