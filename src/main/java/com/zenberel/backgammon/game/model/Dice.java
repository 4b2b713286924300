/*
 * Tracks the moves of a dice roll as two lists, moves still to play and moves already played, and
 * notifies listeners when values are set, a move is consumed or a move is undone. consumeTurn
 * moves one matching value from available to consumed, and undoTurn moves it back. Each throws
 * IllegalStateException when no match exists. Values given as an array may be negative to mark
 * them as already played, which lets a partly played roll be rebuilt.
 */
package com.zenberel.backgammon.game.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Dice {
	private List<Integer> availableMoves;
	private List<Integer> consumedMoves;

	private List<OnDiceListener> listeners;

	public Dice() {
		this.availableMoves = new ArrayList<Integer>(4);
		this.consumedMoves = new ArrayList<Integer>(4);
		listeners = new LinkedList<OnDiceListener>();
	}

	/**
	 * Zero is skipped, a positive value is available, and a negative value is stored by its
	 * absolute value as consumed; {3, -5} gives available [3] and consumed [5].
	 */
	private void addValueToAvailableMoves(int value) {
		if (value == 0) {
			return;
		}
		if (value > 0) {
			availableMoves.add(value);
		} else {
			consumedMoves.add(-value);
		}
	}

	void setValues(int first, int second) {
		consumedMoves.clear();
		availableMoves.clear();

		// A double becomes four moves; zero or negative pairs are excluded so empty dice and
		// played markers are not expanded.
		if (first == second && first > 0) {
			for (int i = 0; i < 4; i++) {
				availableMoves.add(first);
			}
		} else {
			addValueToAvailableMoves(first);
			addValueToAvailableMoves(second);
		}

		for (OnDiceListener listener : listeners) {
			listener.onDiceRolled();
		}
	}

	/**
	 * Unlike the two-argument form, doubles are not expanded here: the array has to list every
	 * move, four entries for a double.
	 */
	void setValues(int[] values) {
		consumedMoves.clear();
		availableMoves.clear();

		for (int i = 0; i < values.length; i++) {
			addValueToAvailableMoves(values[i]);
		}

		for (OnDiceListener listener : listeners) {
			listener.onDiceRolled();
		}
	}

	public List<Integer> getAvailableMoves() {
		return new ArrayList<Integer>(availableMoves);
	}

	public List<Integer> getConsumedMoves() {
		return new ArrayList<Integer>(consumedMoves);
	}

	void consumeTurn(int turn) {
		for (int i = 0; i < availableMoves.size(); i++) {
			// Only the first match moves, so a double of 4s needs four consume calls to empty the
			// available list.
			if (availableMoves.get(i) == turn) {
				availableMoves.remove(i);
				consumedMoves.add(turn);
				for (OnDiceListener listener : listeners) {
					listener.onTurnConsumed(turn);
				}
				return;
			}
		}
		throw new IllegalStateException("Cannot consume turn " + turn + " (turns: " + availableMoves.toString() + ")");
	}

	void undoTurn(int turn) {
		// A negative turn is taken by its absolute value, matching how negative values are stored
		// as consumed.
		if (turn < 0) {
			turn = -turn;
		}

		for (int i = 0; i < consumedMoves.size(); i++) {
			if (consumedMoves.get(i) == turn) {
				consumedMoves.remove(i);
				availableMoves.add(turn);
				for (OnDiceListener listener : listeners) {
					listener.onTurnUndo(turn);
				}
				return;
			}
		}

		throw new IllegalStateException("Cannot undo turn " + turn + " (consumed turns: " + consumedMoves.toString()
				+ ")");
	}

	public void addOnDiceListener(OnDiceListener listener) {
		// Adding a listener twice is ignored, so each event reaches it once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOnDiceListener(OnDiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Consumed moves: ");
		for (int i : consumedMoves) {
			sb.append(Integer.toString(i));
			sb.append(" ");
		}
		sb.append("; available moves: ");
		for (int i : availableMoves) {
			sb.append(Integer.toString(i));
			sb.append(" ");
		}
		return sb.toString();
	}
}
