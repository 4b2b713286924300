/*
 * Keeps a per-move countdown for the white and black sides and ticks once a second on the main
 * thread by posting itself to a Handler. startClock picks the running side, can reset its seconds
 * to timePerMove, and restarts the one-second schedule; stopClock clears the side and cancels the
 * schedule. Each tick lowers the running side's seconds and reports the expiry of my own time to
 * the game state once. It also asks the server to check time when the opponent's clock sits at
 * zero, then tells the listeners.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class Clock implements Runnable {

	/**
	 * Milliseconds between check-time requests while a clock sits at zero.
	 */
	private static final long URGE_DELAY = 4000;
	
	private Handler mainThreadHandler;
	private int timePerMove;
	private int whiteSeconds;
	private int redSeconds;
	private Color activeColor;
	private List<OnClockListener> listeners;
	private BaseGameState gameState;
	private TCPClient client;
	private long lastUrge;

	Clock(BaseGameState gameState, int timePerMove) {
		client = BaseApplication.getInstance().getConnectManager().getTcpClient();
		mainThreadHandler = new Handler(Looper.getMainLooper());
		listeners = new LinkedList<OnClockListener>();
		this.gameState = gameState;
		this.timePerMove = timePerMove;
		this.whiteSeconds = timePerMove;
		this.redSeconds = timePerMove;
	}

	public void stopClock() {
		activeColor = null;
		mainThreadHandler.removeCallbacks(this);
		for (OnClockListener l: listeners) {
			l.onClockStoped();
		}
	}
	
	public void startClock(Color color, boolean forceRestart) {
		if (color == null) {
			stopClock();
		} else {
			activeColor = color;
			if (forceRestart) {
				if (color == Color.WHITE) {
					whiteSeconds = timePerMove;
				} else {
					redSeconds = timePerMove;
				}
			}
			// Drops any pending tick first, so a restart never leaves two ticks scheduled each
			// second.
			mainThreadHandler.removeCallbacks(this);
			mainThreadHandler.postDelayed(this, 1000);
			for (OnClockListener l: listeners) {
				l.onClockActivated(activeColor);
			}
		}
	}

	public void setTime(Color clockColor, int timeLeft) {
		Log.d("set time " + timeLeft + " for color " + clockColor);
		switch (clockColor) {
		case WHITE:
			// Negative values become 0: setTime(WHITE, -3) stores 0. A clock set straight to 0
			// never calls onMyTimeExpired, because that needs a tick down from a positive value.
			whiteSeconds = Math.max(0, timeLeft);
			break;
		case BLACK:
			redSeconds = Math.max(0, timeLeft);
			break;
		}
	}

	public int getRemainingTime(Color clockColor) {
		return clockColor == Color.WHITE ? whiteSeconds : redSeconds;
	}
	
	/**
	 * Example: timePerMove 30 with 12 seconds left gives 18.
	 */
	public int getElapsedTime(Color clockColor) {
		return timePerMove - getRemainingTime(clockColor);
	}

	public Color getActiveClock() {
		return activeColor;
	}
	
	/**
	 * Sends only for the side that is not my colour, and at most once per URGE_DELAY. With
	 * lastUrge at 0 the first call sends at once, and calls in the next 4000 ms are skipped.
	 */
	private void urgePlayer(Color c) {
		if (!gameState.shouldUrgeOtherPlayer()) {
			return;
		}
		DataProvider dp = client.getDataProvider();
		Player p = dp.getCurrentPlayer();
		BaseTable t = dp.getMyTable();
		if (p != null && t != null && t.getGameState().isGameInProgress() && p.isPlaying(t)) {
			if (t.getGameState().getMyColor() != c 
					&& lastUrge + URGE_DELAY < System.currentTimeMillis()) {
				
				Log.d("Sending check time");
				SendMessageHelper.Companion.getInstance(client).sendPlay(PlayCommand.CHECK_TIME, p.getPid(), t.getTid());
				lastUrge = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void run() {
		if (activeColor == Color.WHITE) {
			int prevWhite = whiteSeconds--;
			if (whiteSeconds <=0) {
				whiteSeconds = 0;
				urgePlayer(Color.WHITE);
			}
			// True only on the tick that takes the clock from 1 to 0, so onMyTimeExpired runs once
			// per expiry.
			if (whiteSeconds == 0 && prevWhite > 0) {
				DataProvider dp = client.getDataProvider();
				Player p = dp.getCurrentPlayer();
				BaseTable t = dp.getMyTable();
				// the clock is not rescheduled when the current player is not playing at this table
				if (p == null || t == null || !t.getGameState().isGameInProgress() || !p.isPlaying(t)) {
					return;
				}
				if (t.getGameState().getMyColor() == Color.WHITE) {
					gameState.onMyTimeExpired();
				}
			}
		}
		if (activeColor == Color.BLACK) {
			int prevRed = redSeconds--;
			if (redSeconds <=0) {
				redSeconds = 0;
				urgePlayer(Color.BLACK);
			}
			if (redSeconds == 0 && prevRed > 0) {
				DataProvider dp = client.getDataProvider();
				Player p = dp.getCurrentPlayer();
				BaseTable t = dp.getMyTable();
				if (p == null || t == null || !t.getGameState().isGameInProgress() || !p.isPlaying(t)) {
					return;
				}
				if (t.getGameState().getMyColor() == Color.BLACK) {
					gameState.onMyTimeExpired();
				}
			}
		}
		// Rescheduled before the listeners run, so a listener that calls stopClock cancels the
		// next tick.
		mainThreadHandler.postDelayed(this, 1000);
		for (OnClockListener l: listeners) {
			l.onClockTick(activeColor);
		}
	}

	/**
	 * Duplicates are ignored, so each listener gets one callback per event.
	 */
	public void addOnClockListener(OnClockListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public void removeOnClockListener(OnClockListener l) {
		listeners.remove(l);
	}
}
