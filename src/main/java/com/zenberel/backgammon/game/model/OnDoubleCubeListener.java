package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;

public interface OnDoubleCubeListener {
	void onDoubleCubeRulesChanged();

	void onDoubleCubeChanged(Color newOwner, int newValue);
}
