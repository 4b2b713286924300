/*
 * Checks Move's wire text in both directions, its reverse used for undo, and which moves
 * MovesHistory keeps for the current turn.
 */
package com.zenberel.backgammon.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.game.model.Color;

import org.junit.Test;

public class MoveTest {
	@Test
	public void wireStringBothWays() {
		assertEquals("W24-18/6", new Move(Color.WHITE, 24, 18, false, 6).toString());
		// The fourth constructor argument is written as * and read back into offBar; 26, black's
		// bar in GameBoardTest, is written as it is.
		assertEquals("R26-3*/3", new Move(Color.BLACK, 26, 3, true, 3).toString());
		Move m = Move.fromString("R1-7*/6");
		assertEquals(Color.BLACK, m.color);
		assertEquals(1, m.from);
		assertEquals(7, m.to);
		assertTrue(m.offBar);
		assertEquals(6, m.diceIndication);
		assertFalse(m.isUndoMove());
	}

	@Test
	public void undoIsTheReverseWithANegativeDie() {
		Move undo = Move.fromString("W13-8*/5").getReverseMove();
		// The reverse swaps the two points, keeps the * and negates the die, and its text parses
		// back as an undo.
		assertEquals("W8-13*/-5", undo.toString());
		assertTrue(Move.fromString(undo.toString()).isUndoMove());
	}

	@Test
	public void movesOfATurnStartAfterTheRollAndUndoTakesBackTheLast() {
		MovesHistory history = new MovesHistory();
		history.appendMove(Move.fromString("R1-7/6"));
		history.appendRoll(Color.WHITE, 6, 5);
		history.appendMove(Move.fromString("W24-18/6"));
		history.appendMove(Move.fromString("W18-13/5"));
		history.undoLastMove();
		assertEquals(1, history.getMoves().size());
		assertEquals("W24-18/6", history.getMoves().get(0).toString());
		// The text drops the colour letter from moves and adds a line for each roll.
		assertEquals("  1-7/6\nW: 6-5\n  24-18/6\n", history.toString());
		history.appendMove(Move.fromString("R12-18/6"));
		// A black move appended after white's roll leaves getMoves at one.
		assertEquals(1, history.getMoves().size());
	}
}
