/*
 * Callback for game, round, turn, phase and score changes, rejects, and connection loss or
 * recovery of this player or the opponent.
 */
package com.syvavex.base.game.model;

public interface OnGameStateChangedListener {
	void onGameStarted();

	void onGameFinished();

	void onRoundStarted();

	void onRoundFinished();

	void onTurnChanged(Color playerTurn);

	void onPhaseChanged();

	void onScoreChanged();

	void onReject();

	void onConnectionProblemsStart();

	void onConnectionProblemsEnd();

	void onOpponentLostConnection();

	void onOpponentReconnected();
}
