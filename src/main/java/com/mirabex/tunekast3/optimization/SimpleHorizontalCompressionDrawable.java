/*
 * Turns a bitmap into a narrower one by dropping columns that repeat the column before them, and
 * draws it back at the original width. build scans and packs the columns, and save and load move
 * the packed bitmap and its runs through two files in a directory. draw then widens each run back
 * into place. The bitmap's width must equal runs.length, which load checks. originalWidth, the sum
 * of the runs, drives both the intrinsic width and the drawing scale.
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
import android.graphics.drawable.Drawable;

import com.axhive.logging.LogFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image stored with each run of identical neighbouring columns kept as one column (as in a
 * stretched background bar). runs[i] is how many original columns column i of the stored bitmap
 * stands for; drawing widens each column back to its run, scaled to the bounds.
 */
public class SimpleHorizontalCompressionDrawable extends Drawable {
	private static final String IMAGE_FILE = "compressed.png";
	private static final String INFO_FILE = "compressed.info";

	private final Bitmap bitmap;
	private final int[] runs;
	/**
	 * Equals the width of the bitmap given to build; draw divides the bounds width by it.
	 */
	private final int originalWidth;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect source = new Rect();
	private final Rect destination = new Rect();

	private SimpleHorizontalCompressionDrawable(Bitmap bitmap, int[] runs) {
		this.bitmap = bitmap;
		this.runs = runs;
		int width = 0;
		for (int run : runs) {
			width += run;
		}
		originalWidth = width;
	}

	public static SimpleHorizontalCompressionDrawable build(Bitmap src, Resources resources, Bitmap.Config config) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		// Sized for the case where no two neighbouring columns match; only the first count entries
		// are used and copied out at the end.
		int[] runs = new int[width];
		int[] keptColumns = new int[width];
		int count = 0;
		// Each column is compared with the first column of the current run, which equals every
		// column in it. Example: columns A A B C C give keptColumns [0, 2, 3], runs [2, 1, 2] and
		// count 3, so the packed bitmap is 3 columns wide.
		for (int x = 0; x < width; x++) {
			if (count > 0 && sameColumn(pixels, width, height, keptColumns[count - 1], x)) {
				runs[count - 1]++;
			} else {
				keptColumns[count] = x;
				runs[count] = 1;
				count++;
			}
		}
		Bitmap compressed = Bitmap.createBitmap(count, height, config);
		int[] column = new int[height];
		for (int i = 0; i < count; i++) {
			for (int y = 0; y < height; y++) {
				column[y] = pixels[y * width + keptColumns[i]];
			}
			compressed.setPixels(column, 0, 1, i, 0, 1, height);
		}
		int[] usedRuns = new int[count];
		System.arraycopy(runs, 0, usedRuns, 0, count);
		return new SimpleHorizontalCompressionDrawable(compressed, usedRuns);
	}

	/**
	 * True only when every row holds the same ARGB value, so columns differing in alpha alone
	 * start a new run.
	 */
	private static boolean sameColumn(int[] pixels, int width, int height, int a, int b) {
		for (int y = 0; y < height; y++) {
			if (pixels[y * width + a] != pixels[y * width + b]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the stored columns and their runs into dir.
	 */
	public void save(File dir) {
		// The info file holds the run count and then each run as big-endian ints, the order load
		// reads back; an IOException is only logged.
		try {
			FileOutputStream image = new FileOutputStream(new File(dir, IMAGE_FILE));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, image);
			} finally {
				image.close();
			}
			DataOutputStream info = new DataOutputStream(new FileOutputStream(new File(dir, INFO_FILE)));
			try {
				info.writeInt(runs.length);
				for (int run : runs) {
					info.writeInt(run);
				}
			} finally {
				info.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can`t save compressed drawable to " + dir, e);
		}
	}

	/**
	 * Returns null when dir does not hold a saved drawable or the files can't be read.
	 */
	public static SimpleHorizontalCompressionDrawable load(Resources resources, File dir) {
		File imageFile = new File(dir, IMAGE_FILE);
		File infoFile = new File(dir, INFO_FILE);
		if (!imageFile.exists() || !infoFile.exists()) {
			return null;
		}
		try {
			DataInputStream info = new DataInputStream(new FileInputStream(infoFile));
			try {
				int[] runs = new int[info.readInt()];
				for (int i = 0; i < runs.length; i++) {
					runs[i] = info.readInt();
				}
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
				// A bitmap whose width differs from the run count would not line up with runs in
				// draw, so the pair is rejected.
				if (bitmap == null || bitmap.getWidth() != runs.length) {
					return null;
				}
				return new SimpleHorizontalCompressionDrawable(bitmap, runs);
			} finally {
				info.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can`t load compressed drawable from " + dir, e);
			return null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// With runs [2, 1, 2] and bounds 100 pixels wide, scale is 100 / 5 = 20; height is
		// stretched through destination's top and bottom.
		float scale = (float) bounds.width() / originalWidth;
		int x = 0;
		int i = 0;
		while (i < runs.length) {
			// Neighbouring single columns are drawn together, a longer run is widened on its own.
			int end = i + 1;
			int width = runs[i];
			if (runs[i] == 1) {
				while (end < runs.length && runs[end] == 1) {
					end++;
				}
				width = end - i;
			}
			// Tracing runs [2, 1, 2] at scale 20: stored column 0 fills 0..40, column 1 fills
			// 40..60 and column 2 fills 60..100 of the bounds.
			source.set(i, 0, end, bitmap.getHeight());
			// Both edges come from the running total x, so after truncation each piece's right
			// edge is the next one's left edge and no gap opens.
			destination.set(bounds.left + (int) (x * scale), bounds.top,
					bounds.left + (int) ((x + width) * scale), bounds.bottom);
			canvas.drawBitmap(bitmap, source, destination, paint);
			x += width;
			i = end;
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return originalWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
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
