package com.zenberel.backgammon.game.model;

public interface OnBoardPositionChangeListener {
	void onMove(Checker checker, int from, int to);

	void onPositionReset();
}
