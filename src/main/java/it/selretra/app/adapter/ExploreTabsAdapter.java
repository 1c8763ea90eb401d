/*
 * Serves a two-page pager: page 0 is an ExploreLocalFragment and page 1 a SuggestionFragment. Each
 * fragment is created on first request and then kept, and page titles come from the array passed
 * in.
 */
package it.selretra.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import it.selretra.app.fragment.ExploreLocalFragment;
import it.selretra.app.fragment.SuggestionFragment;

public final class ExploreTabsAdapter extends FragmentPagerAdapter {
	private ExploreLocalFragment localFragment;
	private SuggestionFragment suggestionFragment;
	private String[] pageTitles;

	public ExploreTabsAdapter(FragmentManager fm, String[] tabs) {
		super(fm);
		pageTitles = tabs;
	}

	@Override
	public Fragment getItem(int pos) {
		Fragment frag = null;
		// Positions other than 0 and 1 return null; getCount limits the pager to those two.
		switch (pos) {
		case 0:
			if (localFragment == null) {
				localFragment = new ExploreLocalFragment();
			}
			frag = localFragment;
			break;
		case 1:
			if (suggestionFragment == null) {
				suggestionFragment = new SuggestionFragment();
			}
			frag = suggestionFragment;
			break;
		}
		return frag;

	}

	// After the activity is re-created the pager shows the fragments the manager restored, not getItem's.
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Points the field at whichever SuggestionFragment the manager returns.
		Object frag = super.instantiateItem(container, position);
		if (frag instanceof SuggestionFragment) {
			suggestionFragment = (SuggestionFragment) frag;
		}
		return frag;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// tabs needs at least two entries, one per page, or this throws.
		return pageTitles[position];
	}
}
