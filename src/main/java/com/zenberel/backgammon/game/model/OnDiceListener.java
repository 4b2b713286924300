package com.zenberel.backgammon.game.model;

public interface OnDiceListener {
	void onDiceRolled();

	void onTurnConsumed(int turn);

	void onTurnUndo(int turn);
}
