/*
 * Crops a picture to the mask's circle and returns it as a file Uri. The picture named by the
 * "image_path" extra is shown in a TouchImageView under a CropCoverView. Pressing done snapshots
 * the whole content view, cuts out the circle's bounding rectangle, writes it as JPEG to a fixed
 * file on external storage, and returns that file's Uri with RESULT_OK. Back, toolbar navigation
 * or a failed save return RESULT_CANCELED. onDestroy deletes the source file only when its path
 * ends with ".temp_avatar.avatar".
 */
package it.selretra.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.CropCoverView;
import it.selretra.app.widgets.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCropActivity extends BaseActivity implements View.OnClickListener {

	/** path of the image to crop */
	private String picturePath;

	private TouchImageView imageView;

	/** mask layer */
	private CropCoverView cropView;

	/** content view of this activity */
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated by hand and kept in a field because onClick snapshots this view's drawing
		// cache.
		contentView = LayoutInflater.from(this).inflate(R.layout.activity_photo_crop, null);
		setContentView(contentView);

		Intent intent = getIntent();
		picturePath = intent.getStringExtra("image_path");

		imageView = (TouchImageView) findViewById(R.id.iv_picture);
		cropView = (CropCoverView) findViewById(R.id.crop);
		findViewById(R.id.done).setOnClickListener(this);

		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888; EXIF orientation is applied
		// so the image shows upright.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).resetViewBeforeLoading(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(picturePath), imageView, options);

		// 返回
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_gray));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any other path, including null or empty, is never deleted.
		if (TextUtils.isEmpty(picturePath) || !picturePath.endsWith(".temp_avatar.avatar")) {
			Logger.logDebug("PhotoCropActivity", "no such temp file");
			return;
		}

		File temp = new File(picturePath);
		if (temp.exists()) {
			if (temp.delete()) {
				Logger.logDebug("PhotoCropActivity", "temp file deleted");
			} else {
				Logger.logDebug("PhotoCropActivity", "unable to delete temp file");
			}
		} else {
			Logger.logDebug("PhotoCropActivity", "temp file doesn't exists");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			// 得到截图
			contentView.setDrawingCacheEnabled(true);
			contentView.buildDrawingCache();

			// The rectangle is used directly as pixel coordinates in the content view's snapshot,
			// so the bounds must be relative to that view.
			RectF rect = cropView.getCircleBounds();
			// The cast truncates each value, for example left 100.7 and right 400.9 give x 100 and
			// width 300.
			int width = (int) (rect.right - rect.left);
			int height = (int) (rect.bottom - rect.top);

			// createBitmap throws IllegalArgumentException if the rectangle extends past the
			// snapshot's edges.
			Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache(), (int) rect.left,
					(int) rect.top, width, height);

			// 释放对象
			contentView.destroyDrawingCache();
			// If saveBitmap returns null, the crop is reported as cancelled.
			Uri avatar = saveBitmap(bitmap);
			if (avatar == null) {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}

			// fill data to intent
			Intent intent = new Intent();
			intent.setData(avatar);
			setResult(RESULT_OK, intent);

			finish();
			break;
		}

	}

	/**
	 * save bitmap to local path
	 * 
	 * @param bitmap
	 * @return local url of the image
	 */
	private static Uri saveBitmap(Bitmap bitmap) {
		// A null bitmap yields null, which the caller reports as cancelled.
		if (bitmap == null) {
			return null;
		}

		// 创建字节输出流对象
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 将bitmap压缩成JPEG编码，质量为100%存储
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		// 新建文件存储压缩后的图片
		String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/.vibinavatar";
		// 判断要保存的路径目录是否存在
		File fileDir = new File(SDCardRoot);
		if (!fileDir.exists()) {
			// 若不存在，则创建目录
			fileDir.mkdirs();
		}
		// The name is fixed, so each crop overwrites the previous one in the same directory.
		File targetFile = new File(SDCardRoot + File.separator + ".avatar.avatar");
		// Marks the file for deletion when the Java VM exits normally.
		targetFile.deleteOnExit();

		FileOutputStream fos = null;
		try {
			// 创建文件输出流对象，用来向文件中写入数据
			fos = new FileOutputStream(targetFile);
			// 将字节数组输出流中的数据写入到文件中，即保存到了手机中
			fos.write(baos.toByteArray());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write yields null, so onClick returns RESULT_CANCELED.
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The Uri is returned only if writing succeeded.
		return Uri.fromFile(targetFile);
	}
}
