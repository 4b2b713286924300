/*
 * Builds the same win message and store URL as Sharing.createSharingObject, but as an instance
 * method that reads the opponent's name directly from the game state.
 */
package com.syvavex.base.utils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.Player;

import java.util.Locale;

public class SharingHelper {

    public Sharing.SharingObject createSharingObject(Player me, BaseGameState gameState) {
        String youWonTheGame = BaseApplication.getInstance().getString(R.string.share_won_game);
        String gameName = BaseApplication.getInstance().getString(R.string.game_name);
        String vs = BaseApplication.getInstance().getString(R.string.share_won_game_vs);
        // Requires a player on the reversed colour, because getName is called on the result
        // without a null check.
        String opponentName = gameState.getPlayer(gameState.getMyColor().reverse()).getName();
        String gameResult = String.format(Locale.US, "(%d - %d)", gameState.getScore(gameState.getMyColor()), gameState.getScore(gameState.getMyColor().reverse()));

        String message = youWonTheGame + gameName + vs + opponentName + gameResult;
        String url = "http://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();

        return new Sharing.SharingObject(message, url);
    }

}
