/*
 * Base activity for photo search result screens that hosts a result grid fragment in R.id.main and
 * drives it from the toolbar. Menu taps open a sort/unfiled popup, enter or act on multi-select,
 * start search, or delete. Filter changes reload results through SearchResultService using
 * resultSource, sortDirection and unfiledOnly. The fragment reports selection state and counts
 * back through the listener callbacks, which swap toolbar menus and slide the bottom bar in or
 * out. Scroll progress fades the toolbar background. This class reads toolbar, titleView,
 * bottomBar, context and resultSource but never assigns them, so they must be set before the
 * callbacks run.
 */
package it.selretra.app.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import it.selretra.app.R;
import it.selretra.app.adapter.NoteSelectionAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.fragment.AddQuickNoteFragment;
import it.selretra.app.fragment.SearchResultGridLayoutFragment;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.loader.SearchResultDataLoader;
import it.selretra.app.model.Direction;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.util.Logger;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.SelretraGridView;
import it.selretra.app.widgets.SelretraTextView;

import java.util.HashMap;

public class PhotolyticsBaseSearchResultActivity extends BaseActivity
        implements Toolbar.OnMenuItemClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, NoteSelectionAdapter.SelectionListener, SelretraGridView.ProgressListener {
    protected Context context;
    protected Toolbar toolbar;
    protected SelretraTextView titleView;
    protected View bottomBar;
    /**
     * True while the grid is in multi-select; decides what the menu, back key and count callbacks
     * do.
     */
    protected boolean selectMode = false;
    /**
     * Tracks whether the bottom bar is slid into view; the back key also uses it to look for an
     * open add-note fragment.
     */
    protected boolean addNoteShown = false;
    private Direction sortDirection = Direction.DESC;
    private boolean unfiledOnly = false;
    protected SearchResultDataLoader.TagSearchParams resultSource;
    /**
     * Kept so the checkbox and radio handlers can close the popup once a choice is made.
     */
    private PopupWindow sortPopup;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Replaces the add-note container with a quick-note fragment flagged as opened from
            // this activity, then logs how many photos are selected.
            case R.id.add_quick_note:
                Fragment fragment = new AddQuickNoteFragment();
                Bundle data = new Bundle();
                data.putBoolean("isPhotolyticsResultActivity", true);
                fragment.setArguments(data);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.bottom_in, 0);
                // commitAllowingStateLoss lets the transaction go through even after the
                // activity's state has been saved.
                transaction.replace(R.id.add_note, fragment).commitAllowingStateLoss();
                final Fragment resultFragment = getSupportFragmentManager().findFragmentById(R.id.main);
                if (resultFragment instanceof SearchResultGridLayoutFragment) {
                    HashMap<String, String> stringsMap = new HashMap<String, String>();
                    stringsMap.put("select_count", String
                            .valueOf(((SearchResultGridLayoutFragment) resultFragment).getSelectedCount()));
                    Logger.logDebug("FlurryAgent", "select_count : " + stringsMap.get("select_count"));
                    AnalyticsTracker.logEvent(context, "Click_GridView_AddNoteToMultiplePhotos", stringsMap);
                }
                break;
        }
    }


    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
                case R.id.item_menu:
                // In select mode the overflow icon opens the fragment's selection menu; otherwise
                // it opens the sort popup.
                if (selectMode) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
                    if (fragment instanceof SearchResultGridLayoutFragment) {
                        ((SearchResultGridLayoutFragment) fragment).showSelectionMenu();
                    }
                } else {
                    AnalyticsTracker.logEvent(context, "Click_SearchResult_TopBar3DotIcon");
                    View target = findViewById(R.id.item_menu);
                    View popup = LayoutInflater.from(context).inflate(R.layout.view_menu_sort, null);
                    sortPopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                            .WRAP_CONTENT);
                    sortPopup.setFocusable(true);
                    sortPopup.setOutsideTouchable(true);
                    RadioGroup sortGroup = (RadioGroup) popup.findViewById(R.id.rg_sort_menu);
                    CheckBox unfiledPhotos = (CheckBox) popup.findViewById(R.id.cb_unfiled_photos);
                    unfiledPhotos.setChecked(unfiledOnly);
                    RadioButton sortByNewest = (RadioButton) popup.findViewById(R.id.rb_sort_by_newest);
                    RadioButton sortByOldest = (RadioButton) popup.findViewById(R.id.rb_sort_by_oldest);
                    if (sortDirection == Direction.ASC) {
                        sortByOldest.setChecked(true);
                    } else {
                        sortByNewest.setChecked(true);
                    }
                    unfiledPhotos.setOnCheckedChangeListener(this);
                    sortGroup.setOnCheckedChangeListener(this);

                    // Pre-Lollipop uses a white background with an 8dp inset; later versions use a
                    // shadow drawable and no horizontal inset. yPos is the anchor's height minus
                    // the inset. If dpToPx returns 24 for 8.0f, a 168 px anchor gives yPos 144.
                    if (!VersionUtils.isLollipopOrLater()) {
                        int yOffset = ScreenUtils.dpToPx(context, 8.0f);
                        int yPos = target.getBottom() - target.getTop() - yOffset;
                        ColorDrawable transparent = new ColorDrawable(getResources().getColor(R.color.white));
                        sortPopup.setBackgroundDrawable(transparent);
                        sortPopup.showAtLocation(target, Gravity.TOP | Gravity.RIGHT, yOffset, yPos);
                    } else {
                        int yOffset = ScreenUtils.dpToPx(context, 16.0f);
                        int yPos = target.getBottom() - target.getTop() - yOffset;
                        sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_shadow));
                        sortPopup.showAtLocation(target, Gravity.TOP | Gravity.RIGHT, 0, yPos);
                    }
                }
                break;
            case R.id.item_mutli_select:
            // Both items share one action: outside select mode they enter it with a "0" title, and
            // inside it they log the selected count and save the selection to a deck.
            case R.id.item_home_deck: {
                    final Fragment resultFragment = getSupportFragmentManager().findFragmentById(R.id.main);
                    if (resultFragment instanceof SearchResultGridLayoutFragment) {
                        if (selectMode) {
                            HashMap<String, String> stringsMap = new HashMap<String, String>();
                            stringsMap.put("photo_count", String
                                    .valueOf(((SearchResultGridLayoutFragment) resultFragment).getSelectedCount()));
                            Logger.logDebug("FlurryAgent", "photo count = " + stringsMap.get("photo_count"));
                            AnalyticsTracker.logEvent(context, "Click_GridView_TopBarSaveToDeckIcon", stringsMap);
                            ((SearchResultGridLayoutFragment) resultFragment).addSelectedToDeck();
                        } else {
                            ((SearchResultGridLayoutFragment) resultFragment).enterSelectMode();
                            toolbar.setTitle("0");
                            AnalyticsTracker.logEvent(context, "Click_GridView_TopBarSelectIcon");
                        }
                    }
                break;
            }
             case R.id.item_global_search:
                  case R.id.menu_search:
                AnalyticsTracker.logEvent(context, "CLick_ExploreScreen_TopBarSearchIcon");
                startActivity(new Intent(context, SearchActivity.class));

                break;

            case R.id.item_home_delete: {
                final Fragment resultFragment = getSupportFragmentManager().findFragmentById(R.id.main);
                // Deletion runs only in select mode with the grid fragment present.
                if (selectMode && resultFragment instanceof SearchResultGridLayoutFragment) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
                    if (fragment instanceof SearchResultGridLayoutFragment) {
                        HashMap<String, String> stringMap = new HashMap<String, String>();
                        stringMap.put("photo_count", String.valueOf(((SearchResultGridLayoutFragment) resultFragment).getSelectedCount()));
                        AnalyticsTracker.logEvent(context, "Click_GridView_DeletePhoto", stringMap);
                        ((SearchResultGridLayoutFragment) fragment).deleteSelected();
                    }
                }

                break;
            }
        }
        // Always reports the item as not consumed.
        return false;
    }

    /**
     * entered/exited the select mode.
     *
     * @param active If set to <b>true</b> user is currently in select mode.
     */
    @Override
    public final void onSelectionActiveChanged(boolean active) {
        // Each branch runs only on a real change, so repeated reports of the same state do
        // nothing.
        if (active && !selectMode) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.activity_main_select_mode);
            toolbar.setNavigationIcon(R.drawable.ic_edit_cancel);
            selectMode = true;
            titleView.setVisibility(View.GONE);
        } else if (selectMode && !active) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_photolytics_mutiple_select);
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
            selectMode = false;
            if (addNoteShown) {
                // Slides the bottom bar out by animating its bottom margin from 0 to minus its
                // height over 100 ms. This needs a RelativeLayout parent and a measured height.
                ValueAnimator animator = ValueAnimator.ofInt(0, -1 * bottomBar.getHeight());
                animator.setTarget(bottomBar);
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int margin = (java.lang.Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                        params.bottomMargin = margin;
                        bottomBar.setLayoutParams(params);
                    }
                });
                animator.start();
                addNoteShown = false;
            }
            titleView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * @param count number of selected items.
     */
    @Override
    public final void onSelectedCountChanged(int count) {
        // The first positive count in select mode slides the bottom bar in, from minus its height
        // to 0; later counts only update the title.
        if (count > 0 && selectMode) {
            toolbar.setTitle(String.valueOf(count));
            if (!addNoteShown) {
                ValueAnimator animator = ValueAnimator.ofInt(-1 * bottomBar.getHeight(), 0);
                animator.setTarget(bottomBar);
                animator.setDuration(100);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int margin = (java.lang.Integer) animation.getAnimatedValue();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                        params.bottomMargin = margin;
                        bottomBar.setLayoutParams(params);
                    }
                });
                animator.start();
                addNoteShown = true;
            }
        }
        // A count of zero keeps select mode but shows "0". Outside select mode the title is
        // cleared whatever the count.
        if (count == 0 && selectMode) {
            toolbar.setTitle("0");
            toolbar.collapseActionView();
        } else if (!selectMode) {
            toolbar.setTitle("");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open add-note fragment, then leaves select mode, and only then
        // leaves the activity.
        if (addNoteShown) {
            Fragment addNoteFragment = getSupportFragmentManager().findFragmentById(R.id.add_note);
            if (addNoteFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(0, R.anim.bottom_out);
                transaction.remove(addNoteFragment).commit();
                return;
            }
        }
        if (selectMode) {
            exitSelectionMode();
        } else {
            AnalyticsTracker.logEvent(this, "Click_Global_Back");
            super.onBackPressed();
        }
    }

    /**
     * Exit the select mode.
     */
    public final void exitSelectionMode() {
        // Clears selectMode here as well, whether or not the fragment's own exit calls back.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main);
        if (fragment instanceof SearchResultGridLayoutFragment) {
            ((SearchResultGridLayoutFragment) fragment).exitSelectMode();
        }
        selectMode = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
        // Ignores a check that matches the current state, so only a real toggle reloads the
        // results and logs the event.
        if (unfiledOnly != isChecked) {
            unfiledOnly = isChecked;
            if (sortPopup != null && sortPopup.isShowing()) {
                sortPopup.dismiss();
            }
            SearchResultService.reload(resultSource, sortDirection, unfiledOnly);
            AnalyticsTracker.logEvent(context, "Select_SearchResult_TopBar3DotUnfiled");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each choice stores the direction and reloads with the current unfiled flag, then closes
        // the popup. Other ids are ignored.
        switch (checkedId) {
            case R.id.rb_sort_by_newest:
                AnalyticsTracker.logEvent(context, "Select_SearchResult_TopBar3DotSortByNewest");
                sortDirection = Direction.DESC;
                SearchResultService.reload(resultSource, sortDirection, unfiledOnly);
                if (sortPopup != null && sortPopup.isShowing()) {
                    sortPopup.dismiss();
                }
                break;
            case R.id.rb_sort_by_oldest:
                AnalyticsTracker.logEvent(context, "Select_SearchResult_TopBar3DotSortByOldest");
                sortDirection = Direction.ASC;
                SearchResultService.reload(resultSource, sortDirection, unfiledOnly);
                if (sortPopup != null && sortPopup.isShowing()) {
                    sortPopup.dismiss();
                }
                break;
        }
    }

    @Override
    public void onProgress(float percent) {
        // Progress above 1 is capped so the background alpha cannot go below 0. For example, 0.4
        // gives round(0.6 * 255) = 153.
        if (percent > 1.0f) {
            percent = 1.0f;
        }
        if (toolbar != null) {
            Drawable bg = toolbar.getBackground();
            if (bg != null) {
                bg.setAlpha(Math.round((1 - percent) * 255));
            }
            // The title is fully opaque only when progress is exactly 0 and is hidden for any
            // other value.
            if (titleView != null && (1 - percent) == 1) {
                titleView.setAlpha(1.0f - percent);
            } else if (titleView != null) {
                titleView.setAlpha(0.0f);
            }
        }
    }

    public final Toolbar getToolbar() {
        return toolbar;
    }

}
