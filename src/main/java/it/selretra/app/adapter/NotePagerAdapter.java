/*
 * Pages through a list of notes, building a DetailFragment for each position with the shared click
 * listener and count callback. A page gets the expanded flag only when it is at expandedPosition
 * and expanded is true. getItemPosition always answers POSITION_NONE, so every data-set change
 * rebuilds all pages. New setExpanded or setExpandedPosition values reach pages already shown only
 * after such a change.
 */
package it.selretra.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import it.selretra.app.bean.Note;
import it.selretra.app.callback.CountListener;
import it.selretra.app.fragment.DetailFragment;

import java.util.ArrayList;
import java.util.List;

public final class NotePagerAdapter extends FragmentStatePagerAdapter {
	public List<Note> notes;
	private View.OnClickListener clickListener;
	private CountListener callback;
	private boolean expanded;
	private int expandedPosition = -1;

	public NotePagerAdapter(FragmentManager fm, ArrayList<Note> notes,
			View.OnClickListener clickListener, CountListener callback) {
		super(fm);
		this.notes = notes;
		this.clickListener = clickListener;
		this.callback = callback;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final void setExpandedPosition(int expandedPosition) {
		this.expandedPosition = expandedPosition;
	}

	@Override
	public final Fragment getItem(int position) {
		if (this.expandedPosition != -1 && this.expandedPosition == position
				&& this.expanded) {
			return DetailFragment.newInstance(notes.get(position),
					clickListener, callback, true);
		}
		return DetailFragment.newInstance(notes.get(position), clickListener,
				callback, false);
	}

	@Override
	public final int getCount() {
		return notes == null ? 0 : notes.size();
	}

	/**
	 * Unlike getItem, this returns null for a null or empty list or an out-of-range index instead
	 * of throwing.
	 */
	public final Note getNote(int index) {
		return (notes == null || notes.isEmpty() || index < 0 || index >= notes
				.size()) ? null : notes.get(index);
	}

	@Override
	public final int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
