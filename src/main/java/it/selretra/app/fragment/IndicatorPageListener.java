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
     * Selects the child at position and unselects its mirror at count - 1 - position. With two
     * indicators, position 0 selects child 0 and unselects child 1. No other children are touched.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicators.getChildAt(position).setBackgroundResource(
                R.drawable.bg_explore_indicator_selected);
        indicators.getChildAt(indicators.getChildCount() - 1 - position)
                .setBackgroundResource(R.drawable.bg_explore_indicator_unselected);
    }
}
