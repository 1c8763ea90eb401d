/*
 * Supplies the rows of an album drop-down. The constructor loads buckets from the database through
 * BucketDao and, when any exist, puts a combined entry first, built from their counts and from the
 * note NoteManager.getLatestNote returns. getView binds each bucket's name, count label and cover
 * image into a recycled row, and shows a check icon on the row at selectedPosition. Each row looks
 * up its child views once and keeps them in its tag through findCachedView. Clicks go to
 * OnAlbumSelectedListener with the bucket and its position, so setListener has to be called before
 * rows are built.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.Note;
import it.selretra.app.db.BucketDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;

public final class AlbumDropDownAdapter extends BaseAdapter {
  /**
   * Holds the database buckets, with the all-photos entry at index 0 whenever the query returned
   * at least one bucket. It stays null if BucketDao returns null, and getCount and getItem treat
   * that as an empty list.
   */
  private ArrayList<Bucket> buckets = null;
  private Context context;
  private int selectedPosition;
  private OnAlbumSelectedListener listener;

  public AlbumDropDownAdapter(Context context) {
    this.context = context;
    selectedPosition = 0;
    SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getReadableDatabase();
    buckets = BucketDao.getBuckets(db);
    // The all-photos entry sums every bucket's count and uses the cover note's image.
    Bucket allPhotos = new Bucket();
    allPhotos.name = this.context.getString(R.string.all_photos);

    // The note is read before the emptiness check, but its image is used only when buckets exist.
    // With no buckets the all-photos entry is never added, so an empty database gives an empty
    // list rather than a lone zero-count row.
    Note latest = NoteManager.getLatestNote(DatabaseHelper.getInstance(this.context).getReadableDatabase());
    if (buckets != null && buckets.size() > 0) {
      int count = 0;
      for (Bucket bucket : buckets) {
        count += bucket.count;
      }
      if (latest != null) {
        allPhotos.coverUrl = latest.imagePath;
      }

      allPhotos.count = count;
      buckets.add(0, allPhotos);
    }

  }

  @Override
  public int getCount() {
    return buckets != null ? buckets.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return buckets != null ? buckets.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final int pos = position;
    // Inflated without a parent. Recycled rows reuse their child views through the SparseArray
    // kept in their tag.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_drop_down_menu_home_screen, null);
    }

    ImageView albumCheck = (ImageView) findCachedView(convertView, R.id.iv_album_check);

    // setSelectedPosition does not refresh the list, so the caller must call notifyDataSetChanged
    // for the check mark to move.
    if (selectedPosition == position) {
      albumCheck.setVisibility(View.VISIBLE);
    } else {
      albumCheck.setVisibility(View.GONE);
    }

    ImageView albumCover = (ImageView) findCachedView(convertView, R.id.iv_icon);
    SelretraTextView title = (SelretraTextView) findCachedView(convertView, R.id.vtv_folder_name);
    SelretraTextView itemCount = (SelretraTextView) findCachedView(convertView, R.id.vtv_count);

    Bucket bucket = buckets.get(position);
    title.setText(bucket.name);
    
    String phtotoStr = context.getString(R.string.photo);
    // Only counts above one take the plural string. A bucket with 1 renders as "1" plus
    // R.string.photo, and 0 also uses the singular.
    if(bucket.count > 1)
    {
      phtotoStr = context.getString(R.string.photos);
    }
    
    itemCount.setText(bucket.count + " " + phtotoStr.toString());

    String coverPath = bucket.coverUrl;
    if (!TextUtils.isEmpty(coverPath)) {
      String coverUrl0 = ImageDownloader.Scheme.FILE.wrap(coverPath);
      DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .imageScaleType(ImageScaleType.EXACTLY)
          .considerExifParams(true)
          .resetViewBeforeLoading(true)
          .build();
      ImageLoader.getInstance().displayImage(coverUrl0, albumCover, options);
    } else {
      ImageLoader.getInstance().cancelDisplayTask(albumCover);
      albumCover.setImageDrawable(null);
    }

    // A listener set after a row was bound only takes effect when that row is bound again. pos is
    // captured so the click reports the position this row was built for.
    if (listener != null) {
      convertView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          listener.onAlbumSelected(buckets.get(pos), pos);
        }
      });
    }

    return convertView;
  }

  public void setSelectedPosition(int position) {
    selectedPosition = position;
  }

  public void setListener(OnAlbumSelectedListener listener) {
    this.listener = listener;
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T findCachedView(View parentView, int id) {
    SparseArray<View> viewHolder = (SparseArray<View>) parentView.getTag();
    if (viewHolder == null) {
      viewHolder = new SparseArray<View>();
      parentView.setTag(viewHolder);
    }
    View childView = viewHolder.get(id);
    if (childView == null) {
      childView = parentView.findViewById(id);
      viewHolder.put(id, childView);
    }
    return (T) childView;
  }

  /**
   * Receives the clicked Bucket and its adapter position. Position 0 is the all-photos entry
   * whenever buckets exist.
   */
  public interface OnAlbumSelectedListener {
    public void onAlbumSelected(Bucket bucket, int position);
  }

}
