/*
 * Checks the GameBoard model without Android: the start position, a hit and its undo as a position
 * listener sees them, and the end of a game by bearing off.
 */
package com.zenberel.backgammon.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.game.model.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GameBoardTest {
	@Test
	public void startPositionHas167PipsEach() {
		GameBoard board = new GameBoard();
		assertEquals(167, board.getPips(Color.WHITE));
		assertEquals(167, board.getPips(Color.BLACK));
		assertEquals(2, board.getStack(24).getCheckersCount());
		assertEquals(Color.BLACK, board.getStack(1).getCheckers().get(0).getColor());
		assertTrue(board.hasAnyMoves(Color.WHITE));
		assertFalse(board.isGameFinished());
	}

	@Test
	public void aHitGoesToTheBarFirstAndItsUndoBringsItBack() {
		GameBoard board = new GameBoard();
		// Letters give the colour (W white, R black) and numbers give the point: two white
		// checkers on 13 and single black checkers on 8 and 1.
		board.moveCheckersToPositions("W13,W13,R8,R1");
		final List<String> events = new ArrayList<String>();
		board.addOnBoardPositionChangeListener(new OnBoardPositionChangeListener() {
			public void onMove(Checker checker, int from, int to) {
				events.add(from + ">" + to);
			}

			public void onPositionReset() {
			}
		});
		Move hit = new Move(Color.WHITE, 13, 8, true, 5);
		board.moveChecker(hit);
		assertEquals(1, board.getBar(Color.BLACK).getCheckersCount());
		// Black counts from the other side: the checker on the bar counts 25 and the one on point
		// 1 counts 24, so 49 in all.
		assertEquals(25 + 24, board.getPips(Color.BLACK));
		board.moveChecker(hit.getReverseMove());
		// The hit checker goes to black's bar, 26, before the moving checker lands; the undo
		// replays both steps in reverse order.
		assertEquals(Arrays.asList("8>26", "13>8", "8>13", "26>8"), events);
		assertEquals(0, board.getBar(Color.BLACK).getCheckersCount());
		assertEquals(Color.BLACK, board.getStack(8).getCheckers().get(0).getColor());
	}

	@Test
	public void gameEndsWhenFifteenAreBorneOff() {
		GameBoard board = new GameBoard();
		// Fourteen white checkers are already off at 0, so moving the fifteenth from point 1
		// finishes the game.
		board.moveCheckersToPositions("W1,W0,W0,W0,W0,W0,W0,W0,W0,W0,W0,W0,W0,W0,W0,R20");
		assertFalse(board.isGameFinished());
		board.moveChecker(new Move(Color.WHITE, 1, 0, false, 1));
		assertTrue(board.isGameFinished());
	}
}
