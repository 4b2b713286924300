package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;
import com.zenberel.backgammon.game.CheckerPosition;
import com.zenberel.utils.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The board model: stacks 0..27 (0 white off, 1..24 points, 25 black off, 26 black bar, 27 white
 * bar). White moves toward 0, black toward 25.
 */
public class GameBoard {
	private final CheckersStack[] stacks = new CheckersStack[28];
	private final List<OnBoardPositionChangeListener> listeners = new LinkedList<OnBoardPositionChangeListener>();

	public GameBoard() {
		for (int i = 0; i < stacks.length; i++) {
			stacks[i] = new CheckersStack(i);
		}
		moveCheckersToPositions();
	}

	public CheckersStack getStack(int num) {
		return stacks[num];
	}

	public CheckersStack getBar(Color color) {
		return stacks[color == Color.WHITE ? 27 : 26];
	}

	/** Pips left to bear off: a white checker counts its point, a black one 25 minus it; a bar 25. */
	public int getPips(Color color) {
		int pips = getBar(color).getCheckersCount() * 25;
		for (int i = 1; i <= 24; i++) {
			for (Checker checker : stacks[i].getCheckers()) {
				if (checker.getColor() == color) {
					pips += color == Color.WHITE ? i : 25 - i;
				}
			}
		}
		return pips;
	}

	/** True when the colour can play one of the dice left. */
	public boolean hasMoves(Color color, Dice dice) {
		return new CheckerPosition(this, color, dice.getAvailableMoves()).hasMove();
	}

	/** True when the colour could play some die value at all (false when it is shut out). */
	public boolean hasAnyMoves(Color color) {
		for (int die = 1; die <= 6; die++) {
			if (new CheckerPosition(this, color, Collections.singletonList(die)).hasMove()) {
				return true;
			}
		}
		return false;
	}

	public boolean isGameFinished() {
		return stacks[0].getCheckersCount() == 15 || stacks[25].getCheckersCount() == 15;
	}

	/** The standard start position. */
	public void moveCheckersToPositions() {
		clear();
		int[] points = {24, 24, 13, 13, 13, 13, 13, 8, 8, 8, 6, 6, 6, 6, 6};
		for (int point : points) {
			put(new Checker(Color.WHITE, point));
			put(new Checker(Color.BLACK, 25 - point));
		}
		firePositionReset();
	}

	/** A position as comma-separated checkers, each a colour letter and a stack index, e.g. "W24,R1". */
	public void moveCheckersToPositions(String position) {
		clear();
		for (String checker : position.split(",")) {
			put(Checker.fromString(checker.trim()));
		}
		firePositionReset();
	}

	/** Plays a move: a hit sends the hit checker to its bar first; an undo brings it back after. */
	public void moveChecker(Move move) {
		if (move.offBar && !move.isUndoMove()) {
			move(move.to, getBar(move.color.reverse()).getNum());
		}
		move(move.from, move.to);
		if (move.offBar && move.isUndoMove()) {
			move(getBar(move.color.reverse()).getNum(), move.from);
		}
	}

	private void move(int from, int to) {
		Checker checker = stacks[from].detachChecker();
		if (checker == null) {
			throw new IllegalStateException("No checker to move from " + from + " to " + to);
		}
		checker.setPosition(to);
		stacks[to].attachChecker(checker);
		for (OnBoardPositionChangeListener listener : listeners) {
			listener.onMove(checker, from, to);
		}
	}

	private void put(Checker checker) {
		stacks[checker.getPosition()].attachChecker(checker);
	}

	private void clear() {
		for (CheckersStack stack : stacks) {
			stack.clear();
		}
	}

	private void firePositionReset() {
		for (OnBoardPositionChangeListener listener : listeners) {
			listener.onPositionReset();
		}
	}

	public void printPosition() {
		StringBuilder sb = new StringBuilder();
		for (CheckersStack stack : stacks) {
			sb.append(stack.getNum()).append(':').append(stack).append(' ');
		}
		Log.d(sb.toString());
	}

	public void addOnBoardPositionChangeListener(OnBoardPositionChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOnBoardPositionChangeListener(OnBoardPositionChangeListener listener) {
		listeners.remove(listener);
	}
}
