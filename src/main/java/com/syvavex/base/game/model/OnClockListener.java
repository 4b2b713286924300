/*
 * Callback for a game clock stopping, activating for a colour, and ticking.
 */
package com.syvavex.base.game.model;

public interface OnClockListener {
	void onClockStoped();

	void onClockActivated(Color activatedColor);

	void onClockTick(Color changedColor);
}
