/*
 * Shows the photos that DataLoadingService.queryNotes returns for a given note in a RecyclerView,
 * and reports taps by position. The note list is loaded once in the constructor. Each bind loads
 * the note's local image and stores the position in the view's tag, which the holder's click
 * handler reads to tell the CountListener which item was tapped.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.callback.CountListener;
import it.selretra.app.service.DataLoadingService;

import java.util.ArrayList;

public final class RelatedPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private CountListener listener;
    private ArrayList<Note> notes;

    /**
     * @param context  context of caller activity
     * @param note     the photo of which the related photos should be shown
     * @param listener return the item position that user clicked on
     */
    public RelatedPhotosAdapter(Context context, Note note, CountListener listener) {

        inflater = LayoutInflater.from(context);
        // Queried once, so later changes to the stored notes do not reach this adapter.
        notes = DataLoadingService.queryNotes(note);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.item_related_photos, viewGroup, false);
        return new RelatedPhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RelatedPhotoHolder relatedPhotoHolder = (RelatedPhotoHolder) holder;
        String path = notes.get(position).imagePath;

        // Options are rebuilt on every bind. Resetting clears a recycled view before the new image
        // arrives, and RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        String newPath = ImageDownloader.Scheme.FILE.wrap(path);
        ImageLoader.getInstance().displayImage(newPath, relatedPhotoHolder.photoView, options);

        // The tag lets the click handler find the bound position from the clicked view alone.
        relatedPhotoHolder.photoView.setTag(Integer.valueOf(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return notes == null || notes.isEmpty() ? 0 : notes.size();
    }

    public final class RelatedPhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView photoView;

        public RelatedPhotoHolder(View layout) {
            super(layout);
            photoView = (ImageView) layout.findViewById(R.id.iv_relatedphoto);
            // The holder itself is the listener, set once when the view is created rather than on
            // each bind.
            photoView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // Views that were never bound have no tag and ignore clicks.
            if (view.getTag() != null) {
                int position = ((Integer) view.getTag()).intValue();
                Note note = notes.get(position);
                // The listener receives the position, not the note.
                if (listener != null && note != null) {
                    listener.onCountChanged(position);
                }
            }

        }
    }

}
