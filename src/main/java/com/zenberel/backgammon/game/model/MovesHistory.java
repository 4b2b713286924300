package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnHistoryChangedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The game's history text (rolls, moves, notes) plus the moves of the current turn: getMoves() holds
 * only the moves since the last roll (or since the other colour last moved), so undo takes back the
 * last of them.
 */
public class MovesHistory {
	private final List<String> lines = new ArrayList<String>();
	private final List<Move> moves = new ArrayList<Move>();
	private final List<OnHistoryChangedListener> listeners = new LinkedList<OnHistoryChangedListener>();

	public List<Move> getMoves() {
		return new ArrayList<Move>(moves);
	}

	public void appendMove(Move move) {
		if (!moves.isEmpty() && moves.get(0).color != move.color) {
			moves.clear();
		}
		moves.add(move);
		append(line(move));
	}

	public void undoLastMove() {
		if (!moves.isEmpty()) {
			lines.remove(lines.lastIndexOf(line(moves.remove(moves.size() - 1))));
			fire();
		}
	}

	public void appendRoll(Color color, int first, int second) {
		moves.clear();
		append((color == Color.WHITE ? "W" : "B") + ": " + first + "-" + second);
	}

	public void appendCantMove() {
		append("  can't move");
	}

	public void appendText(String text) {
		append(text);
	}

	public void clearHistory() {
		lines.clear();
		moves.clear();
		fire();
	}

	private static String line(Move move) {
		return "  " + move.toString().substring(1);
	}

	private void append(String line) {
		lines.add(line);
		fire();
	}

	private void fire() {
		for (OnHistoryChangedListener listener : listeners) {
			listener.onHistoryChanged();
		}
	}

	public void addOnHistoryChangedListener(OnHistoryChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOnHistoryChangedListener(OnHistoryChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
