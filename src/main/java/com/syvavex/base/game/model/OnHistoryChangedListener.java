/*
 * Callback telling that the game history has changed.
 */
package com.syvavex.base.game.model;

public interface OnHistoryChangedListener {
	void onHistoryChanged();
}
