/*
 * Decodes compressed image bytes into Android bitmaps in three ways: drawing a scaled or cropped
 * copy into a region of a caller-supplied bitmap, returning a standalone decoded bitmap, or
 * reading only the pixel size. The region-drawing decode runs in a fixed order. It reads the
 * bounds, works out a target size from the centering options, picks a subsampling factor,
 * optionally paints fill bands around the target area, and then decodes and draws. Each method
 * builds its own BitmapFactory.Options, so calls share no state.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.axhive.cache.atlas.ImageSize;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class TunekastImageDecoder implements ImageDecoder {

	/**
	 * Crop keeps the original scale and cuts a centered window; for example, 800x600 into 400x300
	 * gives source rect (200,150,600,450). Fit scales to the rect width, then to its height if the
	 * image is still too tall. The default branch only shrinks images that are larger than the
	 * rect.
	 */
	@Override
	public ImageSize decode(byte[] array, Bitmap dest, Rect rect,
			EnumSet<CenteringOptions> options, Integer fillColor) {
		
		ImageSize result = null;
		// Get sizes
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(array, 0, array.length, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		double aspectRatio = (double) w / h;
		
		int newW = w;
		int newH = h;
		Rect bitmapRect = new Rect(0, 0, w, h);
		if(options.contains(CenteringOptions.Crop)){
			int left, right;
			if(newW > rect.width()) {
				left = (newW - rect.width()) / 2;
				newW = rect.width();
				right = left + rect.width();
			} else {
				left = 0;
				right = left + newW;
			}
			int top, bottom;
			if(newH > rect.height()) {
				top = (newH - rect.height()) / 2;
				newH = rect.height();
				bottom = top + rect.height();
			} else {
				top = 0;
				bottom = top + newH;
			}
			bitmapRect = new Rect(left, top, right, bottom);
		} else if (options.contains(CenteringOptions.Fit)){
			newW = rect.width();
			newH = (int) (newW / aspectRatio);
			if(newH > rect.height()) {
				newH = rect.height();
				newW = (int) (newH * aspectRatio);
			}
		} else {
			if(newW > rect.width()) {
				newW = rect.width();
				newH = (int) (newW / aspectRatio);
			}
			if(newH > rect.height()) {
				newH = rect.height();
				newW = (int) (newH * aspectRatio);
			}
		}

		// Increases the divisor only while the next step would still leave both dimensions above
		// the target, so the decoded bitmap is never smaller than the target in both axes. Tracing
		// 800x600 to 400x300: divisor 2 gives exactly 400x300, so the factor stays 1.
		opts.inSampleSize = 1;
		// Pick the sample size for decoding
		if(!options.contains(CenteringOptions.Crop)) {
			while(h > newH && w > newW) {
				h = opts.outHeight / (opts.inSampleSize + 1) ;
				w = opts.outWidth / (opts.inSampleSize + 1) ;
				if(h > newH && w > newW) {
					opts.inSampleSize++;
				}
			}
		}
		// Offsets center the image only in Fit mode; other modes draw from the rect's top-left
		// corner.
		int offsetX = 0;
		int offsetY = 0;
		if(options.contains(CenteringOptions.Fit)) {
			if(options.contains(CenteringOptions.CenterVertical)) {
				offsetY = (rect.height() - newH) / 2;	
			}
			if(options.contains(CenteringOptions.CenterHorizontal)) {
				offsetX = (rect.width() - newW) / 2;	
			}
		}
		
		Canvas canvas = new Canvas(dest);
		// Paints the left, right, top and bottom bands around the image area; with zero offsets
		// the left and top bands are empty.
		if(fillColor != null) {
			Paint paint = new Paint();
			paint.setColor(fillColor);
			canvas.drawRect(new Rect(rect.left, rect.top, rect.left + offsetX, rect.bottom), paint);
			canvas.drawRect(new Rect(rect.left + offsetX + newW, rect.top, rect.right, rect.bottom), paint);
			canvas.drawRect(new Rect(rect.left, rect.top, rect.right, rect.top + offsetY), paint);
			canvas.drawRect(new Rect(rect.left, rect.top + offsetY + newH, rect.right, rect.bottom), paint);
		}

		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, opts);
		if(bitmap != null) {
			// A subsampled bitmap no longer matches the original pixel coordinates, so its full
			// extent becomes the source rect. Crop skips subsampling, so its source rect stays
			// valid.
			if(!options.contains(CenteringOptions.Crop)) {
				bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			canvas.drawBitmap(bitmap, 
					bitmapRect, 
					new Rect(rect.left + offsetX, rect.top + offsetY, rect.left + offsetX + newW, rect.top + offsetY + newH), 
					null);
			// Pixels are already copied onto dest, so the decoded bitmap can be freed at once.
			bitmap.recycle();
			System.gc();
			
			// Fit reports the whole rect, which the image and fill bands cover together; other
			// modes report the drawn image size. If decoding fails the result is null, though any
			// fill bands have already been drawn.
			if (options.contains(CenteringOptions.Fit)) {
				result = new ImageSize(rect.width(), rect.height());
			} else {
				result = new ImageSize(newW, newH);
			}
		}

		return result;
	}

	/**
	 * Returns null for a null or empty array without calling the decoder.
	 */
	@Override
	public Bitmap decode(byte[] array, boolean inputShareable, boolean purgeable, Bitmap.Config preferredConfig) {
		Bitmap bitmap = null;
		if(array != null && array.length > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inInputShareable = inputShareable;
			opts.inPreferredConfig = preferredConfig;
			opts.inPurgeable = purgeable;			
			bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, opts);
		}
		return bitmap;
	}

	/**
	 * Reads only the image header, so no pixel memory is allocated.
	 */
	@Override
	public ImageSize getSize(byte[] array) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(array, 0, array.length, opts);
		return new ImageSize(opts.outWidth, opts.outHeight);
	}
}
