/*
 * Logs which explore tab the user picks and, when the first page is selected, dismisses the
 * snackbar shown by the suggestion fragment on the second page.
 */
package it.selretra.app.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;

import it.selretra.app.adapter.ExploreTabsAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.fragment.SuggestionFragment;

final class ExplorePageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
	private ExploreTabsAdapter pagerAdapter;

	private Context context;

	ExplorePageChangeListener(Context context, ExploreTabsAdapter pagerAdapter)
	{
		this.pagerAdapter = pagerAdapter;
		this.context = context;
	}

	@Override
	public final void onPageSelected(int position)
	{
		if (position == 0)
		{
			((SuggestionFragment) pagerAdapter.getItem(1)).dismissSnackbar();
			AnalyticsTracker.logEvent(context, "Click_ExploreScreen_ToggleExplore");
		}
		else
			AnalyticsTracker.logEvent(context, "Click_ExploreScreen_ToggleCollections");
	}
}
