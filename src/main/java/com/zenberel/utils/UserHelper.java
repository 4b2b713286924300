/*
 * Maps a rating score to a coloured square drawable in five bands. It returns null when no Context
 * is given.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.syvavex.base.R;

public class UserHelper {
	
	public static Drawable getRatingDrawableByRatingPoint(Context c, int ratingPoint) {
		if (c != null) {
			// Bands are checked upward: 1000 fails "< 900" but passes "< 1250", so it gets green,
			// and 1900 and above get red.
			if (ratingPoint < 900) {
				return c.getResources().getDrawable(R.drawable.drawable_square_blue);
			}
			if (ratingPoint < 1250) {
				return c.getResources().getDrawable(R.drawable.drawable_square_green);
			}
			if (ratingPoint < 1600) {
				return c.getResources().getDrawable(R.drawable.drawable_square_yellow);
			}
			if (ratingPoint < 1900) {
				return c.getResources().getDrawable(R.drawable.drawable_square_orange);
			}
			if (ratingPoint >= 1900) {
				return c.getResources().getDrawable(R.drawable.drawable_square_red);
			}
		}
		return null;
	}
}
