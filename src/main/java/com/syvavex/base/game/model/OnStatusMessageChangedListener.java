/*
 * Callback receiving a new status message with the text size to draw it in.
 */
package com.syvavex.base.game.model;

public interface OnStatusMessageChangedListener {
	void onStatusMessageChanged(String newStatusMessage, float newStatusTextSize);
}
