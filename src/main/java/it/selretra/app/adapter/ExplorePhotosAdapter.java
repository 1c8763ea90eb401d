/*
 * Binds SearchCriteria entries to cards as wide as the screen in a RecyclerView. Each bind starts
 * an ImageBlurUIAsynTask, which loads and blurs the cover image off the main thread. The bind then
 * fills in the note counter, the title and an optional icon. The same list reference goes to every
 * ExplorePhotosViewHolder, which reads it on click at the position stored during binding.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.selretra.app.R;
import it.selretra.app.bean.SearchCriteria;
import it.selretra.app.framework.util.ScreenUtils;

import java.util.List;

public final class ExplorePhotosAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<SearchCriteria> photos;

	public ExplorePhotosAdapter(Context context, List<SearchCriteria> photos) {
		this.context = context;
		this.photos = photos;
	}

	@Override
	public final int getItemCount() {
		return photos == null ? 0 : photos.size();
	}

	// Creates the view holder for an item, sized to the screen width
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_header_explore_photos,
				viewGroup, false);
		// Inflating against viewGroup with attachToRoot false gives the view layout params from
		// that parent. That is why getLayoutParams is not null here and only the width needs to
		// change.
		ViewGroup.LayoutParams pm = itemView.getLayoutParams();
		pm.width = ScreenUtils.getScreenWidth(context);
		itemView.setLayoutParams(pm);
		return new ExplorePhotosViewHolder(itemView, context, this.photos);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ExplorePhotosViewHolder mViewHolder = (ExplorePhotosViewHolder) viewHolder;
		if (photos != null && photos.size() > 0) {
			SearchCriteria photoExplore = photos.get(position);
			// Stored before the null check, so the holder's click handler looks up the entry at
			// the index the card was last bound to.
			mViewHolder.position = position;
			if (photoExplore == null)
				return;
			// When the task finishes, it sets the blurred bitmap on thumbnail and then makes
			// maskView visible. A new task is made for each bind, because an AsyncTask can be
			// executed only once.
			ImageBlurUIAsynTask task = new ImageBlurUIAsynTask(mViewHolder.thumbnail,
					mViewHolder.maskView);
			task.execute(photoExplore.coverPath);
			if (photoExplore.noteCount > 0) {
				// The count is singular for exactly 1. At 0 or below, the counter text is cleared.
				if (photoExplore.noteCount == 1) {
					mViewHolder.counterText.setText(photoExplore.noteCount + " "
							+ context.getString(R.string.explore_photos_photo));
				} else {
					mViewHolder.counterText.setText(photoExplore.noteCount + " "
							+ context.getString(R.string.explore_photos_photos));
				}
			} else {
				mViewHolder.counterText.setText("");
			}
			mViewHolder.hintText.setText(photoExplore.title);
			// -1 hides the icon.
			if (photoExplore.iconRes == -1) {
				mViewHolder.icon.setVisibility(View.INVISIBLE);
			} else {
				mViewHolder.icon.setVisibility(View.VISIBLE);
				mViewHolder.icon.setImageResource(photoExplore.iconRes);
			}
		}
	}

}
