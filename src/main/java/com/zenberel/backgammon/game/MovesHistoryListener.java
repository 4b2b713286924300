package com.zenberel.backgammon.game;

public interface MovesHistoryListener {
	void setHistory();
}
