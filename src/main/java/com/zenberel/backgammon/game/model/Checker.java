/*
 * A checker's color and board position, parsed from a string whose first character is the color
 * and the rest the position number.
 */
package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;

public class Checker {
	private Color color;
	private int position;

	/**
	 * Strings shorter than two characters are rejected, and a position that isn't an integer makes
	 * parseInt throw NumberFormatException.
	 */
	public static Checker fromString(String s) {
		if (s == null || s.length() < 2) {
			throw new IllegalArgumentException("Cannot create checker from string: " + s);
		}
		String colorStr = s.substring(0, 1);
		String posStr = s.substring(1);
		return new Checker(Color.fromString(colorStr), Integer.parseInt(posStr));
	}

	public Checker(Color color, int position) {
		this.color = color;
		this.position = position;
	}

	public Color getColor() {
		return color;
	}

	public int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}
}
