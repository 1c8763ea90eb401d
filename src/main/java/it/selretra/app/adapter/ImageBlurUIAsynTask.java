/*
 * Loads an image file at a reduced size on a background thread, blurs it and shows the result in
 * an ImageView. doInBackground decodes the file and passes the bitmap to blur. blur makes a
 * horizontal running-sum pass and then a vertical one over the pixels. onPostExecute runs on the
 * main thread, sets the bitmap and makes the overlay view visible.
 */
package it.selretra.app.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.util.Logger;

class ImageBlurUIAsynTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView = null;
	private View overlay = null;

	@Override
	protected Bitmap doInBackground(String... params) {
		// params[0] is a file path, wrapped into the loader's file-scheme URI. ImageSize(200, 200)
		// asks the loader to decode the image near that size, which keeps the blur loops short.
		return blur(ImageLoader.getInstance().loadImageSync(
				ImageDownloader.Scheme.FILE.wrap(params[0]), new ImageSize(200, 200)));
	}

	// Stack blur with a radius of 5 pixels; the source bitmap is recycled
	private static Bitmap blur(Bitmap source) {
		if (source == null || source.isRecycled()) {
			return null;
		}
		long startTime = System.currentTimeMillis();
		Bitmap.Config config = source.getConfig();
		if (config == null) {
			return null;
		}
		// setPixels needs a mutable bitmap, so a mutable copy is made and the source is recycled
		// at once. The bitmap passed in cannot be used after this call.
		Bitmap bitmap = source.copy(config, true);
		source.recycle();
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width == 0 || height == 0) {
			return null;
		}
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int widthMax = width - 1;
		int heightMax = height - 1;
		int pixelCount = width * height;
		int[] red = new int[pixelCount];
		int[] green = new int[pixelCount];
		int[] blue = new int[pixelCount];
		int[] edgeOffsets = new int[Math.max(width, height)];
		// Each output channel is a weighted sum over 11 neighbours with weights
		// 1,2,3,4,5,6,5,4,3,2,1, which add up to 36. This table divides by 36 without a division
		// per pixel. The largest possible sum, 255 * 36 = 9180, stays below the table size.
		int[] divideTable = new int[9216];
		for (int i = 0; i < 9216; i++) {
			divideTable[i] = i / 36;
		}
		int[][] stack = new int[11][3];

		int rowStart = 0;
		int index = 0;
		for (int y = 0; y < height; y++) {
			int redInSum = 0;
			int greenInSum = 0;
			int blueInSum = 0;
			int redOutSum = 0;
			int greenOutSum = 0;
			int blueOutSum = 0;
			int redSum = 0;
			int greenSum = 0;
			int blueSum = 0;
			// Fills the 11-slot window for the row. Positions left of 0 repeat the first pixel and
			// positions past the edge repeat the last one. Slots at or left of the centre add to
			// the out sums, and slots to the right add to the in sums.
			for (int i = -5; i <= 5; i++) {
				int pixel = pixels[Math.min(widthMax, Math.max(i, 0)) + index];
				int[] entry = stack[i + 5];
				entry[0] = (0xff0000 & pixel) >> 16;
				entry[1] = (0xff00 & pixel) >> 8;
				entry[2] = pixel & 0xff;
				int weight = 6 - Math.abs(i);
				redSum += entry[0] * weight;
				greenSum += entry[1] * weight;
				blueSum += weight * entry[2];
				if (i > 0) {
					redInSum += entry[0];
					greenInSum += entry[1];
					blueInSum += entry[2];
				} else {
					redOutSum += entry[0];
					greenOutSum += entry[1];
					blueOutSum += entry[2];
				}
			}
			int stackPointer = 5;
			// Each step writes the averaged centre, then subtracts the out sum so every left
			// weight drops by one. It replaces the oldest slot with the pixel six to the right,
			// clamped to the edge, and adds the in sum. Finally it moves the new centre's value
			// from in to out.
			for (int x = 0; x < width; x++) {
				red[index] = divideTable[redSum];
				green[index] = divideTable[greenSum];
				blue[index] = divideTable[blueSum];
				redSum -= redOutSum;
				greenSum -= greenOutSum;
				blueSum -= blueOutSum;
				int[] entry = stack[(stackPointer - 5 + 11) % 11];
				redOutSum -= entry[0];
				greenOutSum -= entry[1];
				blueOutSum -= entry[2];
				if (y == 0) {
					// Filled only on the first row, because the clamped offsets are the same for
					// every row. The vertical pass later reuses this array for row offsets.
					edgeOffsets[x] = Math.min(x + 5 + 1, widthMax);
				}
				int pixel = pixels[edgeOffsets[x] + rowStart];
				entry[0] = (0xff0000 & pixel) >> 16;
				entry[1] = (0xff00 & pixel) >> 8;
				entry[2] = pixel & 0xff;
				redInSum += entry[0];
				greenInSum += entry[1];
				blueInSum += entry[2];
				redSum += redInSum;
				greenSum += greenInSum;
				blueSum += blueInSum;
				stackPointer = (stackPointer + 1) % 11;
				int[] next = stack[stackPointer];
				redOutSum += next[0];
				greenOutSum += next[1];
				blueOutSum += next[2];
				redInSum -= next[0];
				greenInSum -= next[1];
				blueInSum -= next[2];
				index++;
			}
			rowStart += width;
		}

		for (int x = 0; x < width; x++) {
			int redInSum = 0;
			int greenInSum = 0;
			int blueInSum = 0;
			int redOutSum = 0;
			int greenOutSum = 0;
			int blueOutSum = 0;
			int redSum = 0;
			int greenSum = 0;
			int blueSum = 0;
			// Starts five rows above the top. Math.max keeps the first six slots on row 0, and the
			// heightMax check stops at the last row. For height 3, the slots hold rows
			// 0,0,0,0,0,0,1,2,2,2,2.
			int rowOffset = width * -5;
			for (int i = -5; i <= 5; i++) {
				int source_index = Math.max(0, rowOffset) + x;
				int[] entry = stack[i + 5];
				entry[0] = red[source_index];
				entry[1] = green[source_index];
				entry[2] = blue[source_index];
				int weight = 6 - Math.abs(i);
				redSum += red[source_index] * weight;
				greenSum += green[source_index] * weight;
				blueSum += blue[source_index] * weight;
				if (i > 0) {
					redInSum += entry[0];
					greenInSum += entry[1];
					blueInSum += entry[2];
				} else {
					redOutSum += entry[0];
					greenOutSum += entry[1];
					blueOutSum += entry[2];
				}
				if (i < heightMax) {
					rowOffset += width;
				}
			}
			int target = x;
			int stackPointer = 5;
			for (int y = 0; y < height; y++) {
				// Keeps the original alpha byte and replaces red, green and blue with averages of
				// the horizontal pass results.
				pixels[target] = 0xff000000 & pixels[target] | divideTable[redSum] << 16
						| divideTable[greenSum] << 8 | divideTable[blueSum];
				redSum -= redOutSum;
				greenSum -= greenOutSum;
				blueSum -= blueOutSum;
				int[] entry = stack[(stackPointer - 5 + 11) % 11];
				redOutSum -= entry[0];
				greenOutSum -= entry[1];
				blueOutSum -= entry[2];
				if (x == 0) {
					edgeOffsets[y] = Math.min(y + 6, heightMax) * width;
				}
				int source_index = edgeOffsets[y] + x;
				entry[0] = red[source_index];
				entry[1] = green[source_index];
				entry[2] = blue[source_index];
				redInSum += entry[0];
				greenInSum += entry[1];
				blueInSum += entry[2];
				redSum += redInSum;
				greenSum += greenInSum;
				blueSum += blueInSum;
				stackPointer = (stackPointer + 1) % 11;
				int[] next = stack[stackPointer];
				redOutSum += next[0];
				greenOutSum += next[1];
				blueOutSum += next[2];
				redInSum -= next[0];
				greenInSum -= next[1];
				blueInSum -= next[2];
				target += width;
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		Logger.logDebug("ImageUtils",
				">>> time is : " + (System.currentTimeMillis() - startTime) + "ms");
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result, from a failed load or copy, clears the image, but the overlay is still
		// made visible.
		imageView.setImageBitmap(result);
		overlay.setVisibility(View.VISIBLE);
	}

	public ImageBlurUIAsynTask(ImageView iv, View overlay) {
		this.imageView = iv;
		this.overlay = overlay;
	}

}
