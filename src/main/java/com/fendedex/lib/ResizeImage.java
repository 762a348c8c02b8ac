/*
 * One static helper that rounds each scaled side and builds a filtered copy.
 */
package com.fendedex.lib;

import android.graphics.Bitmap;

/**
 * Scales a bitmap by one factor in both directions.
 */
class ResizeImage {

	/** Returns a copy of bitmap scaled by scale; the source bitmap is left as it is. */
	static Bitmap getResizedBitmap(Bitmap bitmap, float scale) {
		// Math.max keeps each side at least 1 px, because createScaledBitmap rejects zero: width 3
		// at scale 0.1 rounds to 0 and becomes 1.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
