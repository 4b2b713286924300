/*
 * Checks CheckerPosition's move rules on boards built from short tokens. The dice order, the color
 * to move and the board are fixed per case. board() expands tokens such as "R22x2" into "R22,R22"
 * for GameBoard.moveCheckersToPositions. cp() wraps that board with a color and the dice.
 * checkerAvailableMoves returns distances from a point: each die in order, then running totals.
 * Points 27 and 26 hold white's and black's bar checkers.
 */
package com.zenberel.backgammon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.game.model.Color;
import com.zenberel.backgammon.game.model.GameBoard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CheckerPositionTest {
	/** A board from tokens like "W13x14" (14 white checkers on 13); null gives the start position. */
	static GameBoard board(String spec) {
		GameBoard board = new GameBoard();
		if (spec != null) {
			List<String> checkers = new ArrayList<String>();
			for (String token : spec.split(",")) {
				String[] t = token.split("x");
				// A token without "x" counts as one checker, and "W13x14" adds "W13" fourteen
				// times.
				for (int i = 0; i < (t.length > 1 ? Integer.parseInt(t[1]) : 1); i++) {
					checkers.add(t[0]);
				}
			}
			board.moveCheckersToPositions(String.join(",", checkers));
		}
		return board;
	}

	static CheckerPosition cp(String spec, Color color, Integer... dice) {
		return new CheckerPosition(board(spec), color, Arrays.asList(dice));
	}

	@Test
	public void legalMovesSkipBlockedPointsAndOfferTheSum() {
		// From 24 with 6 and 5 the distances are the larger die first, then the sum. Black's
		// mirror move from 1 gives the same list.
		assertEquals(Arrays.asList(6, 11), cp(null, Color.WHITE, 6, 5).checkerAvailableMoves(24));
		assertEquals(Arrays.asList(6, 11), cp(null, Color.BLACK, 6, 5).checkerAvailableMoves(1));
		// With 3 and 1 the list keeps the dice order given, 3 then 1, before the sum 4.
		assertEquals(Arrays.asList(3, 1, 4), cp(null, Color.WHITE, 3, 1).checkerAvailableMoves(8));
		assertFalse(cp(null, Color.WHITE, 6, 5).isAvailableMove(12, 6, null));
	}

	@Test
	public void barCheckersEnterFirst() {
		CheckerPosition white = cp("W27,W13x14,R22x2,R1x13", Color.WHITE, 3, 4);
		assertFalse(white.isAvailableMove(13, 4, null));
		assertFalse(white.isAvailableMove(27, 3, null));
		// The white bar checker enters like a move from 25: 25-3 = 22 is held by two red checkers,
		// so only 4 (to 21) and 4+3 (to 18) remain.
		assertEquals(Arrays.asList(4, 7), white.checkerAvailableMoves(27));
		assertEquals(21, white.changeSourcePoint(27, 4, white.getCurrentPosition()));
		// Black enters from 0: 3 lands on white's fifteen checkers on 3, so only 2 and 2+3 = 5 are
		// offered.
		CheckerPosition black = cp("R26,R1x14,W3x15", Color.BLACK, 2, 3);
		assertEquals(Arrays.asList(2, 5), black.checkerAvailableMoves(26));
		// Red holds 19 through 24, which are all six entry points 25-1 to 25-6, so the bar checker
		// blocks every white move.
		assertFalse(board("W27,W13x14,R19x2,R20x2,R21x2,R22x2,R23x2,R24x2,R12x3").hasAnyMoves(Color.WHITE));
	}

	@Test
	public void aSingleOpposingCheckerIsHit() {
		CheckerPosition white = cp("W13x15,R8,R1x14", Color.WHITE, 5, 2);
		assertTrue(white.isAvailableMove(13, 5, null));
		// 13-5 lands on the lone red checker on 8, which counts as a hit, while 13-2 = 11 is
		// empty.
		assertTrue(white.checkOffbarPosition(13, 5, white.getCurrentPosition()));
		assertFalse(white.checkOffbarPosition(13, 2, white.getCurrentPosition()));
	}

	@Test
	public void bearOffNeedsAllHomeAndTheExactOrFarthestDie() {
		// One white checker still on 13 stops any bear-off, even an exact 6 from 6.
		assertFalse(cp("W13,W6x14,R24x15", Color.WHITE, 6, 1).isAvailableMove(6, 6, null));
		CheckerPosition home = cp("W6x5,W5x5,W4x5,R24x15", Color.WHITE, 6, 5);
		assertTrue(home.isAvailableMove(6, 6, null));
		assertTrue(home.isAvailableMove(5, 5, null));
		// A 6 cannot bear off from 4 while checkers remain on 5 and 6. Once 4 is the farthest
		// point, the next case allows it.
		assertFalse(home.isAvailableMove(4, 6, null));
		assertTrue(cp("W4x5,W3x5,W2x5,R24x15", Color.WHITE, 6, 5).isAvailableMove(4, 6, null));
		assertTrue(cp("R19x5,R20x10,W1x15", Color.BLACK, 6, 5).isAvailableMove(19, 6, null));
		// Black bears off toward 25: 19 is exactly 6 away, and 20 must wait while 19 is occupied.
		assertFalse(cp("R19x5,R20x10,W1x15", Color.BLACK, 6, 5).isAvailableMove(20, 6, null));
	}

	@Test
	public void whenOnlyOneDieCanBePlayedTheLargerIsForced() {
		// 13-5 = 8 and 13-2 = 11 are both open, but 8-2 and 11-5 both reach the red point 6, so
		// only one die can be used. The 5 is forced in either dice order.
		assertEquals(Arrays.asList(5), cp("W13,W0x14,R6x2,R25x13", Color.WHITE, 5, 2).checkerAvailableMoves(13));
		assertEquals(Arrays.asList(5), cp("W13,W0x14,R6x2,R25x13", Color.WHITE, 2, 5).checkerAvailableMoves(13));
	}

	@Test
	public void doublesAreFourStepsAsRunningTotals() {
		// With doubles the totals stop at the first blocked step. The fourth 3 from 13 would reach
		// red's point 1, so the list ends at 9, while 2s from 24 give all four.
		assertEquals(Arrays.asList(3, 6, 9), cp(null, Color.WHITE, 3, 3, 3, 3).checkerAvailableMoves(13));
		assertEquals(Arrays.asList(2, 4, 6, 8), cp(null, Color.WHITE, 2, 2, 2, 2).checkerAvailableMoves(24));
	}
}
