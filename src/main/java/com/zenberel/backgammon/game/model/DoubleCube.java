/*
 * Holds the doubling cube's value and holder together with the match rules for it, and tells
 * listeners when either changes. isDoubleAllowed checks only the rules and, through the shared
 * GameState, the Crawford round. isDoubleEnabled adds conditions from the state of play.
 */
package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class DoubleCube {
	private int maxScore;
	private boolean crawford;
	private boolean noDouble;

	private int cubeValue;
	private Color cubeHolder;

	private List<OnDoubleCubeListener> listeners = new LinkedList<OnDoubleCubeListener>();
	private GameState state;

	DoubleCube(GameState state) {
		this.state = state;
	}

	void setRules(int maxScore, boolean crawford, boolean noDouble) {
		this.maxScore = maxScore;
		this.crawford = crawford;
		this.noDouble = noDouble;

		for (OnDoubleCubeListener listener : listeners) {
			listener.onDoubleCubeRulesChanged();
		}
	}

	public int getCubeValue() {
		return cubeValue;
	}

	public Color getCubeHolder() {
		return cubeHolder;
	}

	void setCubeState(Color holder, int value) {
		if (Log.LOG_ENABLED) {
			Log.d("Double cube state: holder: " + holder + " value: " + value);
		}
		this.cubeValue = value;
		this.cubeHolder = holder;

		for (OnDoubleCubeListener listener : listeners) {
			listener.onDoubleCubeChanged(holder, value);
		}
	}

	public boolean isDoubleAllowed() {
		if (noDouble) {
			return false;
		}
		if (crawford && state.isCrawfordRound()) {
			return false;
		}
		return true;
	}

	public boolean isDoubleEnabled() {
		if (!isDoubleAllowed()) {
			return false;
		}
		if (maxScore == 1) {
			return false;
		}
		// Off when the opponent, the reverse of my color, holds the cube, and at value 32.
		if (cubeHolder == state.getMyColor().reverse()) {
			return false;
		}
		if (cubeValue == 32) {
			return false;
		}

		// Off when both colors' dice sums are zero.
		if (state.getDiceSum(Color.WHITE) + state.getDiceSum(Color.BLACK) == 0) {
			return false;
		}

		return true;
	}

	/**
	 * No duplicate check here, unlike Dice, so a listener added twice is notified twice per
	 * change.
	 */
	public void addOnDoubleCubeListener(OnDoubleCubeListener listener) {
		listeners.add(listener);
	}

	public void removeOnDoubleCubeListener(OnDoubleCubeListener listener) {
		listeners.remove(listener);
	}
}
