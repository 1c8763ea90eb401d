package it.selretra.app.fragment;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import it.selretra.app.R;

final class IndicatorPageListener extends ViewPager.SimpleOnPageChangeListener {

    final LinearLayout indicators;
    final SearchResultGridLayoutFragment fragment;

    IndicatorPageListener(SearchResultGridLayoutFragment fragment,
            LinearLayout indicators) {
        this.fragment = fragment;
        this.indicators = indicators;
    }

    /**
     * Selects the child at position and unselects every other child. With two
     * indicators, position 0 selects child 0 and unselects child 1.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (int i = 0; i < indicators.getChildCount(); i++) {
            indicators.getChildAt(i).setBackgroundResource(i == position
                    ? R.drawable.bg_explore_indicator_selected
                    : R.drawable.bg_explore_indicator_unselected);
        }
    }
}
