/*
 * Supplies a two-page pager for one country. Page 0 is a PhotolyticsStaggeredFragment given the
 * country name and tag groups. Page 1 is a SearchResultGridLayoutFragment that searches the
 * country name and reports selections to the given listener. Each fragment is built on its first
 * request and kept in a field, so every later getItem call hands back the same instance.
 */
package it.selretra.app.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import it.selretra.app.R;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.fragment.PhotolyticsStaggeredFragment;
import it.selretra.app.fragment.SearchResultGridLayoutFragment;

import java.util.ArrayList;

public final class CoverPagerAdapter extends FragmentStatePagerAdapter {
    private String countryName;
    private ArrayList<TagGroup> tagGroups;
    private NoteSelectionAdapter.SelectionListener resultsListener;
    /**
     * Cached page instances, null until getItem first asks for their position.
     */
    private PhotolyticsStaggeredFragment staggeredFragment;
    private SearchResultGridLayoutFragment gridFragment;

    public CoverPagerAdapter(FragmentManager fm, ArrayList<TagGroup> tagGroup, String countryName, NoteSelectionAdapter.SelectionListener resultsListener) {
        super(fm);
        this.tagGroups = tagGroup;
        this.countryName = countryName;
        this.resultsListener = resultsListener;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 fall through to null; getCount keeps the pager from asking
        // for them.
        Fragment fragment = null;

        switch (position) {
            case 0:
                if (staggeredFragment == null) {
                    staggeredFragment = new PhotolyticsStaggeredFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("country_name", countryName);
                    // ArrayList is Serializable, so the whole tag group list travels inside the
                    // arguments Bundle.
                    bundle.putSerializable("tag_group", tagGroups);
                    staggeredFragment.setArguments(bundle);
                }
                fragment = staggeredFragment;
                break;
            case 1:
                if (gridFragment == null) {
                    gridFragment = new SearchResultGridLayoutFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("rows", 3);
                    bundle.putInt("header", 0);
                    bundle.putString("term", countryName);
                    bundle.putString("share_cover_title", countryName);
                    bundle.putInt("share_cover_drawable", R.drawable.bg_travel);
                    bundle.putInt("share_cover_color", Color.argb(255, 40, 181, 245));
                    gridFragment.setArguments(bundle);
                    // The listener is set on the instance rather than put in the Bundle, so it is
                    // attached only when the fragment is first created here.
                    gridFragment.setSelectionListener(resultsListener);
                }
                fragment = gridFragment;
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager call getItem again after
        // notifyDataSetChanged, and it then receives the cached fragments.
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Get the number of pages in the pagerView
     *
     * @return 2
     */
    @Override
    public int getCount() {
        return 2;
    }
}
