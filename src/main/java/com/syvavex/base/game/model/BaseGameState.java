/*
 * Tracks one player's view of a two-seat game table and turns server events into state changes,
 * status text, dialogs and listener callbacks. Incoming actions, moves, reconnection notices and
 * urges arrive through the public onXxxRecieved methods. These update the shared fields (turn,
 * side, progress flags, score, reconnection timer) and then notify OnGameStateChangedListener and
 * OnStatusMessageChangedListener subscribers. Replies go back to the server through
 * SendMessageHelper, often from dialog button callbacks built with Messenger. Subclasses supply
 * game-specific pieces such as the side-to-color mapping, status text, command handling and deal
 * or score parsing.
 */
package com.syvavex.base.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.network.TableOpMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseGameState {

	/**
	 * Score layout selector whose numeric value is matched by fromInt.
	 */
	public enum ScoresType {

		LAST(1), FULL(2), FULL_REV(3);

		public final int value;

		ScoresType(int value) {
			this.value = value;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose value equals
		 * pValue, or null when none match; for example fromInt(2) gives FULL and fromInt(4) gives
		 * null.
		 */
		public static ScoresType fromInt(int pValue) {
			for (int i = 0; i < ScoresType.values().length; i++) {
				ScoresType type = ScoresType.values()[i];
				if (type.value == pValue) {
					return type;
				}
			}
			return null;
		}

	}

	/**
	 * Numeric codes for table actions; the gap between CHECK_TIME(14) and KNOCK(16) means
	 * fromInt(15) returns null.
	 */
	public enum Action {

		START(0), END(1), OFFER_DRAW(2), OFFER_TAKEBACK(3), DRAW(4), RESIGN(5), TAKEBACK(6), START_PRESSED(7), OFFER_ABORT(8), ABORT(9), OFFER_RESTART(10), RESTART(11), REFUSED(12), BREAK(13), CHECK_TIME(14), KNOCK(16), CONTINUE(17), REPEAT(18), OFFER_RESCUR(19), OFFER_RESDBL(20), REVIEW(21), TRNID(
				22), GAME_CHECK_TAKEBACK_YES(23), GAME_CHECK_TAKEBACK_NO(24), SKIP(50), DICE(51), DICE_FIRST(52), DOUBLE_OK(53), CONFIRM(54), GET_FIRST_MOVE(
				61), MELD(305), INIT(400), SCORE(401), NEXT(402), BOGUS(403);

		public final int value;

		Action(int pValue) {
			this.value = pValue;
		}

		/**
		 * Linear lookup by value, returning null for any code not declared above, so callers must
		 * handle a null result before switching on it.
		 */
		public static Action fromInt(int pValue) {
			for (int i = 0; i < Action.values().length; i++) {
				Action action = Action.values()[i];
				if (action.value == pValue) {
					return action;
				}
			}
			return null;
		}
	}

	/**
	 * Some codes are shared with Action (SKIP 50, DICE 51, DICE_FIRST 52, CONFIRM 54,
	 * GET_FIRST_MOVE 61, MELD 305), while others such as DOUBLE_OK differ (526 here, 53 in
	 * Action). There is no reverse lookup, so callers compare value directly.
	 */
	public enum Command {

		INIT_TABLE(521), LOAD_DICE(522), LOAD_HISTORY(523), REPEAT_STATE(524), SKIP(50), DOUBLE_OK(526), DOUBLE_NOK(527), GET_DICE(528), GET_FIRST_DICE(529), SHOW_PRICE(530), RESCUR(531), RESDBL(
				532), LOAD_STATE(533), REPEAT_DICE(534), DICE(51), DICE_FIRST(52), CONFIRM(54), GET_FIRST_MOVE(61), FISH(601), MELD(305), OPEN(602);

		public final int value;

		Command(int pValue) {
			this.value = pValue;
		}

	}

	/**
	 * Minimum gap in milliseconds (30 seconds) between two "please move" popups raised by
	 * onUrgeRecieved.
	 */
	private static final long URGE_MESSAGE_TIMEOUT = 30 * 1000;

	/**
	 * The value of a side (SOUTH 2, NORTH 1) is not the seat or score index; elsewhere SOUTH maps
	 * to index 0 and NORTH to index 1.
	 */
	public enum TableSide {

		SOUTH(2, "SOUTH"), NORTH(1, "NORTH");

		public final int value;
		public final String str;

		TableSide(int pValue, String pStr) {
			this.value = pValue;
			this.str = pStr;
		}

		public static TableSide fromInt(int pValue) {
			for (int i = 0; i < TableSide.values().length; i++) {
				TableSide side = TableSide.values()[i];
				if (side.value == pValue) {
					return side;
				}
			}
			return null;
		}

		/**
		 * Trims the input and compares case-insensitively, so " north " yields NORTH; unknown text
		 * yields null, and a null argument throws on trim().
		 */
		public static TableSide fromString(String pStr) {

			pStr = pStr.trim();

			for (int i = 0; i < TableSide.values().length; i++) {
				TableSide side = TableSide.values()[i];
				if (side.str.compareToIgnoreCase(pStr) == 0) {
					return side;
				}
			}
			return null;
		}

		/**
		 * Returns the opposite side; with only two constants, calling it twice gives back the
		 * original side.
		 */
		public TableSide reverse() {
			return this == SOUTH ? NORTH : SOUTH;
		}
	}

	/**
	 * Wall-clock time in milliseconds of the last urge popup; it starts at 0, so the first urge
	 * always passes the timeout check.
	 */
	private long lastUrge;
	protected ReconnectionTimer reconnectionTimer;
	/**
	 * Holds a new-game offer that arrived while the exit dialog was open, so it can be replayed
	 * when that dialog closes.
	 */
	private Player playerWhoProposedNewGame;
	private boolean shouldShowNewGameDialog;
	private boolean showingExitDialog;
	protected BaseTable table;
	protected Player me;
	protected Clock clock;
	protected int maxPoints;
	protected boolean gameInProgress;
	protected boolean roundInProgress;
	/**
	 * Index 0 holds the SOUTH score and index 1 the NORTH score, as read by getScore.
	 */
	protected int[] score = new int[2];
	protected TableSide currentTurn;
	protected TableSide mySide;
	protected String statusMessage;
	/**
	 * Bound to the main looper, so the delayed reset runnable runs on the UI thread.
	 */
	protected Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	/**
	 * Field initializers run before the constructor body, so client is already set when the
	 * constructor reads its data provider.
	 */
	protected TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
	private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(client);
	protected List<OnGameStateChangedListener> listeners = new LinkedList<OnGameStateChangedListener>();
	protected List<OnStatusMessageChangedListener> statusListeners = new LinkedList<OnStatusMessageChangedListener>();
	protected boolean canMove;
	protected boolean rematch;
	/**
	 * Set when this player's own START_PRESSED echo arrives, and cleared only by
	 * opponentLeftTable.
	 */
	protected boolean waitingForOpponentToStart;
	/**
	 * Set by the "don't ask me" checkbox on abort or resign offers; while true, matching offers
	 * are refused automatically without a dialog.
	 */
	private boolean autoRejectAborts;
	private boolean autoRejectResigns;

	public BaseGameState(BaseTable table){
		super();
		this.table = table;

        // The current player may be null, in which case mySide stays null and the color-based
        // lookups fall back to treating SOUTH as the reference side.
        Player currentPlayer = this.client.getDataProvider().getCurrentPlayer();

		this.me = currentPlayer;

        if(this.me!=null){
            // Seat 1 maps to NORTH and any other seat to SOUTH.
            this.mySide = this.me.getSeat(table) == 1 ? TableSide.NORTH:TableSide.SOUTH;
        }

		// The clock receives this state and the table's per-move time; maxPoints is copied once
		// here, so later option changes need onTableOptionsChanged to refresh anything derived
		// from it.
		this.clock = new Clock(this, table.getOpt().timePerMove);
		maxPoints = table.getOpt().maxPoints;
		statusMessage = null;
	}

	public BaseTable getTable() {
		return table;
	}

	protected Context getContext() {
		return BaseApplication.getInstance();
	}

	public Color getMyColor() {
		return colorForSide(mySide);
	}

	public Color getCurrentTurn() {
		return colorForSide(currentTurn);
	}

	/**
	 * Resolves a color to a seat. With no known side, the color SOUTH plays decides. Otherwise my
	 * own color maps to mySide and any other color to the reverse side. For example, if mySide is
	 * NORTH and pColor is my color, side is NORTH and table player index 1 is returned.
	 */
	public Player getPlayer(Color pColor) {

		TableSide side = null;

		if (mySide == null) {
			side = colorForSide(TableSide.SOUTH) == pColor ? TableSide.SOUTH : TableSide.NORTH;
		}
		else
		{
			side = pColor == getMyColor() ? mySide : mySide.reverse();
		}
		return table.getPlayer(side == TableSide.SOUTH ? 0 : 1);
	}

	/**
	 * Uses the same color-to-side rule as getPlayer, then reads score[0] for SOUTH or score[1] for
	 * NORTH.
	 */
	public int getScore(Color pColor) {

		TableSide side = null;

		if (mySide == null) {
			side = colorForSide(TableSide.SOUTH) == pColor ? TableSide.SOUTH : TableSide.NORTH;
		}
		else
		{
			side = pColor == getMyColor() ? mySide : mySide.reverse();
		}
		return score[side == TableSide.SOUTH ? 0 : 1];
	}

	/**
	 * Returns the color that plays on the given side.
	 */
	protected abstract Color colorForSide(TableSide side);

	public Clock getClock() {
		return clock;
	}

	protected abstract boolean onCommandRecieved(Command pCmd, TableSide pSide, Object pParam);

	protected void onMyTimeExpired() {
		Log.d("My time expired");
	}

	protected void setCurrentTurn(TableSide pSide) {
		setCurrentTurn(pSide, true);
	}

	/**
	 * Listeners hear about the turn change before the clock restarts for the new side's color.
	 * pResetClock decides whether the clock starts from full time or resumes.
	 */
	protected void setCurrentTurn(TableSide pSide, boolean pResetClock) {
		currentTurn = pSide;
		if (Log.LOG_ENABLED) {
			Log.d("Turn changed, it now " + pSide + "'s move (" + colorForSide(pSide) + ")" );
		}
		for (OnGameStateChangedListener listener : listeners) {
			listener.onTurnChanged(colorForSide(currentTurn));
		}
		clock.startClock(colorForSide(pSide), pResetClock);
	}

	public boolean canMove() {
		return gameInProgress && imPlaying() && mySide == currentTurn && canMove;
	}

	/**
	 * Refresh status message.
	 * It must be overriden to show game specific info.
	 */
	protected abstract void refreshStatusMessage();

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Uses a default font size of 14 for listeners.
	 */
	protected void setStatusMessage(String message) {
		setStatusMessage(message, 14);
	}

	/**
	 * Stores the message first, so getStatusMessage returns the new text even to listeners that
	 * read it back during the callback.
	 */
	protected void setStatusMessage(String pMessage, float pFontSize) {
		Log.d("New status message = " + pMessage);
		statusMessage = pMessage;
		for (OnStatusMessageChangedListener listener: statusListeners) {
			listener.onStatusMessageChanged(statusMessage, pFontSize);
		}
	}


	/** @return true if I am not in table players and I watch this game now */
	public boolean imWatching() {
		return !me.isPlaying(table);
	}

	/** @return true if i am in table players */
	public boolean imPlaying() {
		return me.isPlaying(table);
	}

	/**
	 * Watchers always get false. Players compare currentTurn with mySide, so the result is false
	 * before the first turn is set.
	 */
	public boolean isMyTurn() {
		if (imWatching()) {
			return false;
		}
		else
		{
			return currentTurn == mySide;
		}
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}


	/**
	 * rematch is set to true on both start and end. On start, watchers get an empty status while
	 * players see the game-started text. On end, my pid is sent through sendFingerPid before
	 * listeners receive onGameFinished.
	 */
	protected void setGameInProgress(boolean pArgGameInProgress) {
		this.gameInProgress = pArgGameInProgress;
		rematch = true;

		if (Log.LOG_ENABLED) {
			if (pArgGameInProgress) {
				Log.d("Game started");
			}
			else
			{
				Log.d("Game finished");
			}
		}

		if (pArgGameInProgress) {
			if (imWatching())
				setStatusMessage("");
			else
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
			for (OnGameStateChangedListener listener: listeners) {
				listener.onGameStarted();
			}
		}
		else
		{
			if (imPlaying()) {
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED) + ". " + getContext().getString(R.string.MB_PRESSNEWGAME));
			}
			else
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED));

			sendMessageHelper.sendFingerPid(me.getPid());

			for (OnGameStateChangedListener listener: listeners) {
				listener.onGameFinished();
			}

		}
	}

	public boolean isRoundInProgress() {
		return roundInProgress;
	}

	/**
	 * Sets the flag first, then fires onRoundStarted or onRoundFinished on every listener; there
	 * is no status message change here.
	 */
	protected void setRoundInProgress(boolean pArgRoundInProgress) {
		this.roundInProgress = pArgRoundInProgress;

		if (Log.LOG_ENABLED) {
			if (pArgRoundInProgress) {
				Log.d("Round started");
			}
			else
			{
				Log.d("Round finished");
			}
		}

		if (pArgRoundInProgress) {
			for (OnGameStateChangedListener listener: listeners) {
				listener.onRoundStarted();
			}
		}
		else
		{
			for (OnGameStateChangedListener listener: listeners) {
				listener.onRoundFinished();
			}
		}
	}

	/** Called when action is received */
	public void onActionRecieved(final Player player, final Action action, byte[] data) {

		// Seat 0 becomes SOUTH and any other seat becomes NORTH, so the sender's side is derived
		// per call rather than stored.
		TableSide side = null;
		int seat = player.getSeat(table);

		if ( seat == 0 )
		{
			side = TableSide.SOUTH;
		}
		else
		{
			side = TableSide.NORTH;
		}

		// Decodes the payload with the platform default charset; it becomes part of the resign
		// offer text and is replaced by a chat line for REFUSED and REVIEW.
		String message = new String(data);

		if (Log.LOG_ENABLED) {
			Log.d("Action recieved: " + action + " (data = " + message + ", sender = " + side + ")");
		}

		// Any action from another player counts as proof they are connected, so a running
		// reconnection countdown is stopped.
		if (player.getPid() != me.getPid())
		{
			destroyReconnectionTimer();
		}

		switch (action)
		{
			// The round flag is set before the game flag so listeners see onRoundStarted first.
			// The explicit game-started message then overrides the empty status setGameInProgress
			// gives watchers. setCurrentTurn starts the clock again with a reset, so the sender
			// moves first on full time.
			case START:
				setRoundInProgress(true);
				setGameInProgress(true);
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
				clock.startClock(colorForSide(side), true);
				setCurrentTurn(side);

				// Abort auto-refusal is cleared each round unless a subclass opts out, whereas
				// resign auto-refusal is always cleared at round start.
				if( resetAbortFlagEveryRound() == true )
				{
					autoRejectAborts = false;
				}

				autoRejectResigns = false;
				break;
			case START_PRESSED:
				// Only my own press sets the waiting flag. An opponent's press only raises a
				// system notification, and only when no activity is in front.
				if (player.getPid() == me.getPid()) {
					waitingForOpponentToStart = true;
					setStatusMessage(getContext().getString(R.string.waiting_for_opponent_to_start));
				}
				else {
					if(BaseActivity.getCurrentActivity() == null)
						showNotification(player.getName() + getContext().getString(R.string._pressed_start_));
				}
				break;
			case CONTINUE:
				if (player.getPid() == me.getPid()) {
					setStatusMessage( String.format("%s '%s'", getContext().getString(R.string.MB_WAITINGFOR), getContext().getString(R.string.MB_CONTINUE)) );
			    }
			    else
			    {
			    	if (isContinuePressed()) {
			    		setStatusMessage( getContext().getString(R.string.please_wait) );
					}
			    	else {
			    		setStatusMessage( String.format("%s %s", getContext().getString(R.string.MB_PRESS), "CONTINUE") );
					}
			    }
				break;
			case OFFER_RESTART:

				// My own restart offer echoes back too and is ignored; only the opponent's offer
				// opens the dialog, which may be deferred behind the exit dialog.
				if (player.getPid() != me.getPid()) {

		        	showNewGameDialog(player);

		        }
				break;
			case OFFER_ABORT:

				if (player.getPid() != me.getPid()) {

				    // The return leaves the whole method, which is harmless here because nothing
				    // runs after the switch.
				    if( autoRejectAborts )
				    {
				    	sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
				    	return;
				    }

                    // No, cancel and dismissal all send ACTION_REFUSED, and only Yes sends
                    // ABORT_OK. The checkbox updates autoRejectAborts immediately, even if the
                    // dialog is then answered with Yes.
                    Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
                    messageBuilder.setTitle(getContext().getString(R.string.MB_OPPREQ));
                    messageBuilder.setMessage(String.format(getContext().getString(R.string.PLAY_ASK_ABORT_1s), player.getName()));
                    messageBuilder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });
                    messageBuilder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							sendMessageHelper.sendPlay(PlayCommand.ABORT_OK, player.getPid(), table.getTid());
                        }
                    });
                    messageBuilder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							autoRejectAborts = isChecked;
						}
					});
                    messageBuilder.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
							sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });
                    Messenger.getInstance().postMessage(messageBuilder.create(), true);
				}
				break;

			// Both resign offers share one dialog; the Yes handler picks RESCUR_OK or RESDBL_OK
			// from the captured action.
			case OFFER_RESDBL:
			case OFFER_RESCUR:

				if (player.getPid() != me.getPid()) {

				    if( autoRejectResigns )
				    {
				    	sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
				    	return;
				    }

                    Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
                    messageBuilder.setTitle(getContext().getString(R.string.MB_OPPREQ));

                    // The format receives the offering player's name and the decoded payload as
                    // its two arguments.
                    messageBuilder.setMessage(String.format(getContext().getString(R.string.MBG_RES_THIS), player.getName(), message));
                    messageBuilder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });
                    messageBuilder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							PlayCommand playCommand = action == Action.OFFER_RESCUR ? PlayCommand.RESCUR_OK : PlayCommand.RESDBL_OK;
							sendMessageHelper.sendPlay(playCommand, player.getPid(), table.getTid());
                        }
                    });
                    messageBuilder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							autoRejectResigns = isChecked;
						}
					});
                    messageBuilder.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
							sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });
                    Messenger.getInstance().postMessage(messageBuilder.create(), true);
				}

				break;
			// Shows a refusal line in the table chat with message type 0, then tells listeners
			// through onReject.
			case REFUSED:
				message = "> " + getContext().getString(R.string.PLAY_REFUSED);
				client.getDataProvider().showMessage(message, table.getTid(), 0);

				for (OnGameStateChangedListener listener: listeners) {
					listener.onReject();
				}

				break;
			// REVIEW has no break: after posting its chat line it falls through to the END
			// handling, so the game also ends.
			case REVIEW:
				destroyReconnectionTimer();
				message = "> " + getContext().getString(R.string.PLAY_REVIEW);
				client.getDataProvider().showMessage(message, table.getTid(), 0);
			case BREAK:
			case END:
				// The order matters: progress flags go off first, the clock stops, then both
				// scores are zeroed before listeners receive onScoreChanged.
				destroyReconnectionTimer();
				setRoundInProgress(false);
				setGameInProgress(false);
				autoRejectAborts = false;
				autoRejectResigns = false;
				clock.stopClock();
				score[0] = score[1] = 0;
				for (OnGameStateChangedListener listener: listeners) {
					listener.onScoreChanged();
				}
				break;
			default:
				break;
		}
	}

	/** Called when move is received */
	public void onMoveRecieved(Player player, String jsonMove) {
		// Only an opponent's move stops the reconnection timer; a null player is ignored.
		if (player != null && player.getPid() != me.getPid()) {
			destroyReconnectionTimer();
		}
	}

	/** Called when a player joins the table */
	public void onPlayerJoined(Player player) {
		// Asking to start needs both seats filled and me among the players; otherwise the status
		// invites another player.
		if (table.isAllPlaying() && imPlaying()) {
			setStatusMessage(getContext().getString(R.string.PLAY_NO_START));

			if(BaseActivity.getCurrentActivity() == null) {
				if(player != null && me != null) {
					if(player.getPid() != me.getPid()) {
						showNotification(player.getName() + getContext().getString(R.string._joined_your_table_));
					}
				}
			}
		}
		else {
			setStatusMessage(getContext().getString(R.string.INVITE_PLAYER));
		}
	}

	/** Called when some player left the table */
	public void onPlayerLeft(Player player) {
		// rematch is cleared after setGameInProgress(false), which sets it to true, so this order
		// leaves it false.
		setRoundInProgress(false);
		setGameInProgress(false);
		if(imWatching()) {
			setStatusMessage("");
		}
		else {
			setStatusMessage(getContext().getString(R.string.TABLE_OPPONENT_LEFT) + " INVITE");
		}
		rematch = false;
	}

	public void onGameDelayReceived(boolean pHasDelay) {

	}

	public ReconnectionTimer getReconnectionTimer() {
		return reconnectionTimer;
	}

	/**
	 * Creates the timer lazily for my pid and this table, and fires onOpponentLostConnection only
	 * when a new timer is made.
	 */
	private void ensureReconnectionTimerExists() {

		if (reconnectionTimer == null) {
			reconnectionTimer = new ReconnectionTimer(me.getPid(), table.getTid());

			for (OnGameStateChangedListener listener : listeners) {
				listener.onOpponentLostConnection();
			}
		}
	}

	/**
	 * The timer is discarded, and onOpponentReconnected fired, only if stopping it actually left
	 * it stopped; otherwise it stays in place.
	 */
	private void destroyReconnectionTimer(){
		if(reconnectionTimer != null){
			reconnectionTimer.stopTimer();
			if(reconnectionTimer.isStopped()){
				reconnectionTimer = null;

				for (OnGameStateChangedListener listener : listeners) {
					listener.onOpponentReconnected();
				}
			}
		}
	}

	/**
	 * Same as the no-argument form, but stops only the given player's countdown, so a timer
	 * tracking others stays alive.
	 */
	private void destroyReconnectionTimer(int playerID){
		if(reconnectionTimer != null){
			reconnectionTimer.stopTimer(playerID);
			if(reconnectionTimer.isStopped()){
				reconnectionTimer = null;

				for (OnGameStateChangedListener listener : listeners) {
					listener.onOpponentReconnected();
				}
			}
		}
	}

	/** Handle player reconnection */
	public void onReconnectionRecieved(DataProvider.GameCommand type, Player player, int timeout) {

		// This local DataProvider shadows the TCPClient field of the same name for the rest of the
		// method.
		DataProvider client = this.client.getDataProvider();

		switch(type){
			case POSTPONE:

				// Seated players get a countdown whose type comes from the timeout value plus a
				// sound, while watchers get a chat line. The clock stops in both cases.
				if (imPlaying()) {
					ensureReconnectionTimerExists();
					reconnectionTimer.setType(ReconnectionTimer.TimerType.fromValue(timeout));
					reconnectionTimer.startTimer(player.getPid());
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
				} else {
					client.showMessage("> " + player.getName() + getContext().getString(R.string._has_lost_connection_to_the_game_server_), table.getTid(), 0);
				}

				clock.stopClock();
				break;
			case R_STOP:

                // The clock resumes for the current turn without a reset, so the mover keeps the
                // time left before the disconnect.
                if(imPlaying()) {
                	destroyReconnectionTimer(player.getPid());
                    client.showMessage("> " + getContext().getString(R.string.your_opponent_has_reconnected_to_the_game), table.getTid(), 0);
                }
                else {
                    client.showMessage("> " + player.getName() + getContext().getString(R.string._has_reconnected_to_the_game), table.getTid(), 0);
                }
                clock.startClock(getCurrentTurn(), false);
                break;
			case R_ENABLE:

                // Marks the timer ready and stops this player's countdown, creating a timer first
                // if none exists.
                if(imPlaying()) {
                    ensureReconnectionTimerExists();
                    reconnectionTimer.setReady(true);
                    reconnectionTimer.stopTimer(player.getPid());
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
			case R_WAIT:

                // Stopping and then starting the same player's countdown restarts it from the
                // beginning.
                if(imPlaying()) {
                    ensureReconnectionTimerExists();
                    reconnectionTimer.setReady(true);
                    reconnectionTimer.stopTimer(player.getPid());
                    reconnectionTimer.startTimer(player.getPid());
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
			case PM_REQ:

                // Sets the ready and pm flags before starting the countdown so the timer starts in
                // that mode.
                if(imPlaying()) {
                    ensureReconnectionTimerExists();

                    reconnectionTimer.setReady(true);
                    reconnectionTimer.setPm(true);

                    reconnectionTimer.startTimer(player.getPid());
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;

			case PM_INFO:

                // Falls back to a generic opponent label when no player is given.
                setStatusMessage((player != null ? player.getName() : getContext().getString(R.string.opponent)) + getContext().getString(R.string._warned_if_no_moves_made_you_will_control_the_game));
                break;
			case PM_WAIT:

                // Unlike R_STOP, the clock restarts with a reset, so the current mover gets a full
                // move time.
                if(imPlaying()) {
                	destroyReconnectionTimer(player.getPid());
                	clock.startClock(getCurrentTurn(), true);
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
			default:
				break;
		}
	}


    /**
     * Only acts on my turn. The chat line and sound happen every time, but the popup appears only
     * when the table is not visible and at least 30 seconds have passed since the last popup. For
     * example, with lastUrge at 10,000 ms, a popup at 35,000 ms is skipped and one at 40,001 ms is
     * shown.
     */
    public void onUrgeRecieved() {

        if (isMyTurn()) {
            DataProvider client = this.client.getDataProvider();

            client.showMessage("> " + getContext().getString(R.string.please_move_), table.getTid(), 0);

			SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);

			if (SoundEngine.getInstance().isGameTableVisible() == false &&
					lastUrge + URGE_MESSAGE_TIMEOUT < System.currentTimeMillis()) {
				lastUrge = System.currentTimeMillis();
				Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
				messageBuilder.setTitle(getContext().getString(R.string.please_move_));
				Messenger.getInstance().postMessage(messageBuilder.create(), true);
			}
        }
    }

	/**
	 * Duplicate registrations are ignored, so each listener is called once per event.
	 */
	public void addOnGameStateChangedListener(OnGameStateChangedListener pListener) {
		if (!listeners.contains(pListener)) {
			listeners.add(pListener);
		}
	}

	public void removeOnGameStateChangedListener(OnGameStateChangedListener pListener) {
		listeners.remove(pListener);
	}

	public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener pListener) {
		if (!statusListeners.contains(pListener)) {
			statusListeners.add(pListener);
		}
	}

	public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener pListener) {
		statusListeners.remove(pListener);
	}

	protected abstract boolean isContinuePressed();

	/**
	 * Schedules reset after 60 seconds, so a deferred new-game offer is replayed even if no close
	 * callback ever arrives.
	 */
	public void onExitDialogAppear() {
		showingExitDialog = true;
		mainLoopHandler.postDelayed(reset, 60 * 1000);
	}

	public void onExitDialogDisapper(boolean pDidQuit) {
		if (showingExitDialog) {
			mainLoopHandler.removeCallbacks(reset);
			showingExitDialog = false;
			if (!pDidQuit) {
				if (shouldShowNewGameDialog &&
						playerWhoProposedNewGame != null &&
						playerWhoProposedNewGame.isPlaying(table)) {
					showNewGameDialog(playerWhoProposedNewGame);
				}
			}
			shouldShowNewGameDialog = false;
			playerWhoProposedNewGame = null;
		}
	}

	/**
	 * Other player has left the table so stop waiting for him to start
	 */
	public void opponentLeftTable(){
		waitingForOpponentToStart = false;
	}

	/**
	 * Shows dialog about new game offer.
	 * While the exit dialog is shown, the offer is kept and shown after it closes.
	 */
	protected void showNewGameDialog(final Player pPlayer) {
		// Only the latest offer is kept while deferred; an earlier proposer is overwritten.
		if (showingExitDialog) {
			shouldShowNewGameDialog = true;
			playerWhoProposedNewGame = pPlayer;
			return;
		}

		// The notification is an extra when no activity is in front; the dialog below is still
		// posted.
		if(BaseActivity.getCurrentActivity() == null) {
			showNotification(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), pPlayer.getName()));
		}

		Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
		messageBuilder.setTitle(getContext().getString(R.string.MB_OPPREQ));
		messageBuilder.setMessage(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), pPlayer.getName()));
		messageBuilder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//refuse new game
				if(table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
					sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, pPlayer.getPid(), table.getTid());

					if(me.isMyTable(table)) {
						if(table.getOwner() != me.getPid()) {
							sendMessageHelper.sendTableOp(me.getPid(), table.getTid(), TableOpMode.BAR);
						}
						else {
                            sendMessageHelper.sendTableOp(pPlayer.getPid(), table.getTid(), TableOpMode.BAR);
						}
					}
					onRestartRefused();
				}
			}
		});
		messageBuilder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//accept new game
				if(table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
					sendMessageHelper.sendPlay(PlayCommand.RESTART_OK, pPlayer.getPid(), table.getTid());
					onRestartAccepted();
				}
			}
		});
		messageBuilder.setCancelable(false);
		messageBuilder.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//refuse new game
				if(table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
					sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, pPlayer.getPid(), table.getTid());

					if(me.isMyTable(table)) {
						if(table.getOwner() != me.getPid()) {
                            sendMessageHelper.sendTableOp(me.getPid(), table.getTid(), TableOpMode.BAR);
						}
						else {
                            sendMessageHelper.sendTableOp(pPlayer.getPid(), table.getTid(), TableOpMode.BAR);
						}
					}
					onRestartRefused();
				}
			}
		});
		Messenger.getInstance().postMessage(messageBuilder.create(), true);

	}

	/**
	 * Uses the app name as the notification title.
	 */
	protected void showNotification(String pMessage) {
		NotificationService.setNotificationText(BaseApplication.getInstance().getString(R.string.app_name), pMessage);
	}

	public abstract void onDealRecieved(int playerId, String data);

	public abstract void onScoresRecieved(int playerId, int[] data);

	/** Table optionns has changed. Game state might want to refresh UI */
	protected abstract void onTableOptionsChanged();

	/** Called when the new game offer was accepted */
	protected void onRestartAccepted() {
	}

	/** Called when the new game offer was refused */
	protected void onRestartRefused() {
	}

	/** Recreate this GameState with new parameters */
	public abstract void loadGame(byte pVerb, byte pGameType, int[] pParams, String pState);

	public void onStartButtonVisibility(boolean visible) {
	}

	/** A flag to clear abort requests at every round. */
	protected boolean resetAbortFlagEveryRound() {
		return true;
	}

	protected boolean shouldUrgeOtherPlayer() {
		return true;
	}

	public void onScoresRecieved(String pData) {
	}

	public void onMoveRecieved(String pData) {

	}

	/**
	 * Removes any pending reset and stops the clock so neither runs after the game view is gone.
	 */
	public void onShutdown() {
		mainLoopHandler.removeCallbacks(reset);
		clock.stopClock();
	}

	public void onStartOpenGame() {

	}

	/**
	 * Acts as if the exit dialog closed without quitting, which replays a deferred new-game offer.
	 */
	private Runnable reset = new Runnable() {

		@Override
		public void run() {
			onExitDialogDisapper(false);
		}
	};


}
