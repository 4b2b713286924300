/*
 * Names the two sides; each has the integer code that fromInt maps back and a string resource for
 * its title.
 */
package com.syvavex.base.game.model;

import com.syvavex.base.R;

public enum Color {

	WHITE(0, R.string.white), BLACK(1, R.string.black);
	public final int value;
	public final int titleRes;
	
	private Color(int value, int titleRes) {
		this.value = value;
		this.titleRes = titleRes;
	}
	
	public static Color fromInt(int val) {
		switch (val) {
		case 0:
			return WHITE;
		case 1:
			return BLACK;
		default:
			return null;
		}
	}
	
	/**
	 * The match ignores case: W or WHITE give WHITE, R or RED give BLACK, and anything else gives
	 * null.
	 */
	public static Color fromString(String val) {
		if (val.equalsIgnoreCase("W") || val.equalsIgnoreCase("WHITE")) {
			return WHITE;
		} if (val.equalsIgnoreCase("R") || val.equalsIgnoreCase("RED")) {
			return BLACK;
		}
		return null;
	}
	
	public Color reverse() {
		return this == WHITE ? BLACK : WHITE;
	}
}
