/*
 * Gives the shared game framework the backgammon game state and activity. createGameState casts
 * the table to the backgammon Table, so any other BaseTable type fails with ClassCastException.
 */
package com.zenberel.backgammon.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.backgammon.model.Table;

public class GameFactory extends AbstractGameFactory
{
	@Override
	public BaseGameState createGameState(BaseTable table)
	{
		return new GameState((Table)table);
	}

	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass()
	{
		return GameActivity.class;
	}
}
