/*
 * Runs under AppTestRunner because the state is built through the app's DataProvider, whose
 * current player decides which seat is this side. state builds table 7 with that player in seat 0
 * and a bot in seat 1. canDouble feeds in a FULL score array and then reads whether doubling is
 * allowed.
 */
package com.zenberel.backgammon.game.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.zenberel.backgammon.model.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.gccolony.backgammon.AppTestRunner;

@RunWith(AppTestRunner.class)
public class GameStateRulesTest {
	/** A state where I sit SOUTH (white) against one opponent. */
	private GameState state(int maxPoints, int minPoints) {
		DataProvider dataProvider = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
		Player me = new Player(1, "me", 1500, 0, false, false, 0);
		dataProvider.setCurrentPlayer(me);
		Table table = new Table(7, new TableOptions.Builder().setMaxPoints(maxPoints).setMinPoints(minPoints).setTimePerMove(60).create());
		table.setPlayer(0, me);
		table.setPlayer(1, new Player(2, "bot", 1500, 0, false, false, 0));
		return new GameState(table);
	}

	/** Score FULL: dice sums, cube value, cube owner (0 black, 1 white), last winner (0 south), scores. */
	private boolean canDouble(GameState state, int... full) {
		state.onScoresRecieved(GameState.ScoresType.FULL.value, full);
		return state.getDoubleCube().isDoubleEnabled();
	}

	@Test
	public void atMostFiveUndosATurn() {
		GameState state = state(5, 1);
		for (int i = 0; i < 5; i++) {
			assertTrue(state.canUndo());
			state.increaseUndos();
		}
		assertFalse(state.canUndo());
	}

	@Test
	public void doublingRules() {
		GameState state = state(5, 1);
		// A cube of 1 in the middle allows doubling. A cube of 2 held by white (1), this side,
		// allows it, but held by black (0) it does not. A cube of 32 never does.
		assertTrue(canDouble(state, 8, 7, 1, -1, -1, 0, 0));
		assertTrue(canDouble(state, 8, 7, 2, 1, -1, 0, 0));
		assertFalse(canDouble(state, 8, 7, 2, 0, -1, 0, 0));
		assertFalse(canDouble(state, 8, 7, 32, 1, -1, 0, 0));
		// Dice sums of 0, a minPoints of 0 or a maxPoints of 1 each block doubling.
		assertFalse(canDouble(state, 0, 0, 1, -1, -1, 0, 0));
		assertFalse(canDouble(state(5, 0), 8, 7, 1, -1, -1, 0, 0));
		assertFalse(canDouble(state(1, 1), 8, 7, 1, -1, -1, 0, 0));
		GameState crawford = state(5, -1);
		// With maxPoints 5 and minPoints -1, a score of 4 to 2 blocks doubling and a score of 3 to
		// 2 allows it.
		assertFalse(canDouble(crawford, 8, 7, 1, -1, 0, 4, 2));
		assertTrue(canDouble(crawford, 8, 7, 1, -1, 0, 3, 2));
	}
}
