/*
 * Crops a bitmap to the smallest box holding all its non-transparent pixels and draws that box
 * back at its old position, so the drawable still measures and scales like the full image. build
 * finds and copies the box. save and load keep the box and four ints, the offset and the original
 * size, in two files of a directory. draw maps the box through the ratio of the bounds to the
 * original size.
 */
package com.mirabex.tunekast3.optimization;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.axhive.logging.LogFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image kept without its fully transparent border. Only the bounding box of the visible pixels
 * is stored, with its offset in the original image; the drawable still reports the original size
 * and draws the box where it was, scaled to the bounds.
 */
public class SimpleTrimDrawable extends Drawable {
	private static final String IMAGE_FILE = "trimmed.png";
	private static final String INFO_FILE = "trimmed.info";

	private final Bitmap bitmap;
	private final int offsetX;
	private final int offsetY;
	private final int originalWidth;
	private final int originalHeight;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF destination = new RectF();

	private SimpleTrimDrawable(Bitmap bitmap, int offsetX, int offsetY, int originalWidth, int originalHeight) {
		this.bitmap = bitmap;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
	}

	public static SimpleTrimDrawable build(Resources resources, Bitmap src, Bitmap.Config config) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		// left and top start past the last index and right and bottom at -1, so the first visible
		// pixel sets all four; right still below 0 after the scan means none was found.
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The top byte of an ARGB pixel is its alpha, and any non-zero alpha counts.
				// Example: in a 10 x 10 image whose only visible pixels are (2, 3) and (5, 7), the
				// box spans x 2..5 and y 3..7.
				if ((pixels[y * width + x] >>> 24) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			// Nothing visible: keep one transparent pixel.
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
		}
		// Box edges are inclusive, hence the + 1: the example gives a 4 x 5 bitmap with offset (2,
		// 3).
		Bitmap trimmed = Bitmap.createBitmap(right - left + 1, bottom - top + 1, config);
		// Drawing src shifted by -left, -top puts the box's corner at the new bitmap's origin and
		// clips everything outside it.
		new Canvas(trimmed).drawBitmap(src, -left, -top, null);
		return new SimpleTrimDrawable(trimmed, left, top, width, height);
	}

	/**
	 * Writes the trimmed image and its offset and original size into dir.
	 */
	public void save(File dir) {
		try {
			FileOutputStream image = new FileOutputStream(new File(dir, IMAGE_FILE));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, image);
			} finally {
				image.close();
			}
			DataOutputStream info = new DataOutputStream(new FileOutputStream(new File(dir, INFO_FILE)));
			try {
				info.writeInt(offsetX);
				info.writeInt(offsetY);
				info.writeInt(originalWidth);
				info.writeInt(originalHeight);
			} finally {
				info.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(SimpleTrimDrawable.class, "can`t save trimmed drawable to " + dir, e);
		}
	}

	/**
	 * Returns null when dir does not hold a saved drawable or the files can't be read.
	 */
	public static SimpleTrimDrawable load(Resources resources, File dir) {
		File imageFile = new File(dir, IMAGE_FILE);
		File infoFile = new File(dir, INFO_FILE);
		if (!imageFile.exists() || !infoFile.exists()) {
			return null;
		}
		try {
			DataInputStream info = new DataInputStream(new FileInputStream(infoFile));
			try {
				int offsetX = info.readInt();
				int offsetY = info.readInt();
				int originalWidth = info.readInt();
				int originalHeight = info.readInt();
				FileInputStream image = new FileInputStream(imageFile);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(image);
				} finally {
					image.close();
				}
				if (bitmap == null) {
					return null;
				}
				return new SimpleTrimDrawable(bitmap, offsetX, offsetY, originalWidth, originalHeight);
			} finally {
				info.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(SimpleTrimDrawable.class, "can`t load trimmed drawable from " + dir, e);
			return null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float scaleX = (float) bounds.width() / originalWidth;
		float scaleY = (float) bounds.height() / originalHeight;
		// Example: an original of 100 x 50 drawn into 200 x 100 bounds gives both scales 2. With
		// offset (10, 5) and a 30 x 20 box, the destination runs from left + 20, top + 10 to left
		// + 80, top + 50.
		destination.set(bounds.left + offsetX * scaleX, bounds.top + offsetY * scaleY,
				bounds.left + (offsetX + bitmap.getWidth()) * scaleX,
				bounds.top + (offsetY + bitmap.getHeight()) * scaleY);
		// A null source rectangle draws the whole trimmed bitmap into destination.
		canvas.drawBitmap(bitmap, null, destination, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		// The original size rather than the bitmap's, so layout treats the drawable like the
		// untrimmed image.
		return originalWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return originalHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
