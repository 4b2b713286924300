/*
 * Holds the checkers on one numbered point in order. Package code attaches at the end and detaches
 * from the front, while topChecker reads the end. getCheckers returns a copy, so callers cannot
 * change the stack through it.
 */
package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;

import java.util.LinkedList;
import java.util.List;

public class CheckersStack {
	private int num;
	private List<Checker> checkers;

	CheckersStack(int num) {
		this.checkers = new LinkedList<Checker>();
		this.num = num;
	}

	public int getNum() {
		return num;
	}

	public int getCheckersCount() {
		return checkers.size();
	}

	public List<Checker> getCheckers() {
		return new LinkedList<Checker>(checkers);
	}

	void attachChecker(Checker checker) {
		checkers.add(checker);
	}

	Checker detachChecker() {
		if (checkers.size() == 0) {
			return null;
		}
		return checkers.remove(0);
	}

	Checker topChecker() {
		if (checkers.size() == 0) {
			return null;
		}
		return checkers.get(checkers.size() - 1);
	}

	void clear() {
		checkers.clear();
	}

	@Override
	public String toString() {
		// Count padded to two characters plus W when the first checker is white, R otherwise, or a
		// space when empty; three white checkers give " 3W".
		String colorStr = " ";
		if (checkers.size() > 0) {
			colorStr = (checkers.get(0).getColor() == Color.WHITE) ? "W" : "R";
		}
		String result = String.format("%2d%s", checkers.size(), colorStr);
		return result;
	}
}
