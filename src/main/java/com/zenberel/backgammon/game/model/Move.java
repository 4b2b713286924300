package com.zenberel.backgammon.game.model;

import com.syvavex.base.game.model.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// One checker move. Wire string: <C><from>-<to>[*]/<dice>. C is 'W' (white) or 'R' (black); from/to
// are board indexes (0 white off, 1..24 points, 25 black off, 26 black bar, 27 white bar); '*' marks
// a hit; dice is the die used, negative for an undo (the reverse move, whose '*' brings the hit
// checker back from the bar). E.g. "W24-18/6", "R1-7*/6", "W18-24/-6".
public class Move {
	private static final Pattern FORMAT = Pattern.compile("([WR])(\\d+)-(\\d+)(\\*?)/(-?\\d+)");

	public final Color color;
	public final int from;
	public final int to;
	public final boolean offBar;
	public final int diceIndication;

	public Move(Color color, int from, int to, boolean offBar, int diceIndication) {
		this.color = color;
		this.from = from;
		this.to = to;
		this.offBar = offBar;
		this.diceIndication = diceIndication;
	}

	public static Move fromString(String s) {
		Matcher m = FORMAT.matcher(s.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Cannot parse move: " + s);
		}
		return new Move(Color.fromString(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
				m.group(4).length() > 0, Integer.parseInt(m.group(5)));
	}

	public boolean isUndoMove() {
		return diceIndication < 0;
	}

	public Move getReverseMove() {
		return new Move(color, to, from, offBar, -diceIndication);
	}

	@Override
	public String toString() {
		return (color == Color.WHITE ? "W" : "R") + from + "-" + to + (offBar ? "*" : "") + "/" + diceIndication;
	}
}
