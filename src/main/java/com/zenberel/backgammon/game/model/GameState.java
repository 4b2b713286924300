/*
 * Holds the client-side state of one backgammon table and moves it forward as server events
 * arrive. Actions, commands, moves, scores and reconnection notices come in through the
 * on…Recieved callbacks. They update the board, dice, double cube, move history, scores and
 * current turn, then settle the game into a Phase, mostly through analizePosition and setPhase.
 * setPhase re-enables moving and rolling, cancels the pending connection-problems check, rebuilds
 * the status text and notifies the game-state listeners. Two-slot per-player arrays use slot 0 for
 * SOUTH and slot 1 for NORTH, and colours follow sides, with WHITE on SOUTH and BLACK on NORTH.
 */
package com.zenberel.backgammon.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Clock;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;
import com.syvavex.base.game.model.ReconnectionTimer;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.Player;
import com.gccolony.backgammon.R;
import com.zenberel.backgammon.BackgammonApplication;
import com.zenberel.backgammon.game.MovesHistoryListener;
import com.zenberel.backgammon.model.Table;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Long class containing complete state of the table.
 * 
 */
public class GameState extends BaseGameState
{

    /**
     * Contains predefined constants for each possible state of the game.
     * 
     */
    public static enum Phase
    {
        /**
         * Used to indicate that state of the game is unknown.
         */
        UNKNOWN(0),

        /**
         * Active player rolls the dice.
         */
        ACTIVATE(501),

        /**
         * After active player's dice roll, the player moves his checkers.
         */
        CONTINUE(502),

        /**
         * Opponent's phase
         */
        DEACTIVATE(503),

        /**
         * If a player has a checker on the bar (between two sides of the board), the player should move it first.
         */
        FIRST_FROM_BAR(504),

        /**
         * Player has no moves to make
         */
        NO_ANY_MOVE(505),

        STOP(506),

        /**
         * Wait for opponent to move
         */
        WAIT_FOR_OP(507),

        WANT_TO_START(508),

        /**
         * When a third person is watching a game
         */
        WATCHER(509),

        /**
         * Round is finished and the score is shown.
         */
        SHOW_SCORE(510),

        /**
         * Set for the player on turn once no remaining die value can be played. The turn is then
         * closed by choosing the dice, which calls sendDice. analizePosition passes the turn only
         * when it runs again with this phase already set.
         */
        CONTINUE1(511),

        /**
         * Counterpart of CONTINUE1 for the side that is not moving, and for watchers: the mover
         * has no playable dice left and the turn is not yet confirmed.
         */
        WAIT_FOR_OP1(512);

        /**
         * Numeric code matched by fromInt. For example, LOAD_STATE content "502" becomes CONTINUE.
         */
        public final int value;

        private Phase(int value)
        {
            this.value = value;
        }

        /**
         * Linear search over all constants. It returns the one with a matching code, or null when
         * none matches: 0 gives UNKNOWN, 600 gives null.
         */
        public final static Phase fromInt(int value)
        {
            for (int i = 0; i < Phase.values().length; i++)
            {
                Phase val = Phase.values()[i];
                if (val.value == value)
                    return val;
            }

            return null;
        }
    };

    /**
     * Kinds of score update passed to onScoresRecieved as codes 1 to 3. LAST uses only the first
     * two values, while FULL and FULL_REV are read up to index 6.
     */
    public static enum ScoresType
    {
        LAST(1), FULL(2), FULL_REV(3);

        public final int value;

        private ScoresType(int value)
        {
            this.value = value;
        }

        /**
         * Same lookup as Phase.fromInt, giving null for any code other than 1, 2 or 3.
         */
        public final static ScoresType fromInt(int value)
        {
            for (int i = 0; i < ScoresType.values().length; i++)
            {
                ScoresType val = ScoresType.values()[i];
                if (val.value == value)
                    return val;
            }

            return null;
        }
    }

    private GameBoard board;
    private DoubleCube doubleCube;
    private MovesHistory history;

    private Dice dice;

    /**
     * Per-side dice sums, set by DICE actions and FULL score updates; INIT_TABLE and an empty
     * score update zero them.
     */
    private int[] diceSum;
    /**
     * Match score per side. LAST and FULL updates overwrite it, and END and an empty update zero
     * it.
     */
    private int[] score;

    /**
     * Starts as UNKNOWN and is changed only through setPhase.
     */
    private Phase phase;
    /**
     * Side that won the last round, or null when a LAST update shows no single side gaining. It
     * feeds isCrawfordRound and the SHOW_SCORE status.
     */
    private TableSide lastWinnerSide;

    /**
     * Undo counter for the current turn: increaseUndos adds one, CONFIRM resets it to 0, and
     * canUndo allows undo while it is below 5.
     */
    private int undos;
    /**
     * Both flags are set true by every setPhase call and cleared by sendDice, so at most one dice
     * request goes out per phase; canMove also gates the canMove() query.
     */
    private boolean canRollDice;
    private boolean canMove;
    private boolean rematch;

    /**
     * True from OFFER_TAKEBACK until REFUSED or DOUBLE_OK. While set, R_STOP restarts the clock
     * for the side opposite the current turn.
     */
    private boolean takebackOffered;

    /**
     * Set from the "don't ask me" checkbox of the abort and resign dialogs. While true, matching
     * offers are refused without a dialog; START clears both flags.
     */
    private boolean autoRejectAborts;
    private boolean autoRejectResigns;

    private TCPClient tcpClient;
    private ReconnectionTimer reconnectionTimer;
    private DataProvider dataProvider;
    private SendMessageHelper sendMessageHelper;

    /**
     * Set once pressContinue has sent CONTINUE. setPhase clears it only when the phase actually
     * changes, so CONTINUE goes out at most once per phase.
     */
    private boolean continuePressed;

    /**
     * Main-looper handler used for the delayed status refresh after DICE and for the
     * connection-problems check.
     */
    private Handler mainLoopHandler;

    /**
     * Observer lists. The add methods skip duplicates, and notifications walk the lists in
     * insertion order.
     */
    private List<MovesHistoryListener> movesHistoryListeners;
    private List<com.syvavex.base.game.model.OnGameStateChangedListener> listeners;
    private List<com.syvavex.base.game.model.OnStatusMessageChangedListener> statusListeners;
    private boolean buyTicketsBannerTriggered;
    /**
     * True after listeners were told of connection problems and before they are told the problems
     * ended.
     */
    private boolean connectionProblems;
    /**
     * Wait in milliseconds after a dice request before connection problems are reported. The
     * request's delay is added, so a roll delayed by 1500 ms is checked after 3500 ms.
     */
    private int ALLOWED_DELAY_MS = 2000;

    /**
     * Posted by sendDice and removed by every setPhase call. If it runs, no phase change followed
     * the dice request in time, and listeners get onConnectionProblemsStart once until setPhase
     * ends the episode.
     */
    private Runnable connectionProblemsTimer = new Runnable()
    {
        @Override
        public void run()
        {
            if (!connectionProblems)
            {
                connectionProblems = true;
                for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                    listener.onConnectionProblemsStart();
            }
        }
    };

    /**
     * Creates an empty board, history, dice, cube and listener lists, then applies the table
     * options. onTableOptionsChanged must come after the double cube exists, because it configures
     * that cube.
     */
    public GameState(Table table)
    {
        super(table);

        undos = 0;

        board = new GameBoard();

        history = new MovesHistory();

        tcpClient = BaseApplication.Companion.getInstance().getConnectManager().getTcpClient();
        dataProvider = client.getDataProvider();
        sendMessageHelper = SendMessageHelper.Companion.getInstance(client);

        phase = Phase.UNKNOWN;
        dice = new Dice();
        diceSum = new int[2];
        score = new int[2];
        // The cube keeps a reference back to this state.
        doubleCube = new DoubleCube(this);
        mainLoopHandler = new Handler(Looper.getMainLooper());
        movesHistoryListeners = new ArrayList<MovesHistoryListener>();
        listeners = new LinkedList<OnGameStateChangedListener>();
        statusListeners = new LinkedList<OnStatusMessageChangedListener>();

        onTableOptionsChanged();
    }

    @Override
    public Table getTable()
    {
        return (Table) table;
    }

    @Override
    protected void onTableOptionsChanged()
    {
        // Reads the match length and the minPoints code. A value of -1 turns on the Crawford rule
        // and 0 turns on automatic mode; any other value leaves both off.
        int maxPoints = table.getOpt().maxPoints;
        boolean crawford = table.getOpt().minPoints == -1;
        boolean auto = table.getOpt().minPoints == 0;

        doubleCube.setRules(maxPoints, crawford, auto);
    }

    @Override
    protected Context getContext()
    {
        return BackgammonApplication.getInstance();
    }

    /**
     * Resolves string resources through the application context, so no activity is needed.
     */
    private String getString(int resId)
    {
        return BackgammonApplication.getInstance().getString(resId);
    }

    /**
     * Calculates the mapping between colors and sides. White is always on the
     * South side of the screen. Black is its antipode.
     * 
     * @param side
     *            - side of the screen
     */
    @Override
    protected Color colorForSide(TableSide side)
    {
        return side == TableSide.SOUTH ? Color.WHITE : Color.BLACK;
    }

    @Override
    public Color getMyColor()
    {
        return colorForSide(mySide);
    }

    @Override
    public Color getCurrentTurn()
    {
        return colorForSide(currentTurn);
    }

    @Override
    public Player getPlayer(Color color)
    {
        // For my colour the side is mySide, and for any other colour its reverse. SOUTH reads seat
        // 0 and NORTH reads seat 1.
        TableSide side = color == getMyColor() ? mySide : mySide.reverse();
        return table.getPlayer(side == TableSide.SOUTH ? 0 : 1);
    }

    public boolean canUndo()
    {
        // True while 0 to 4 undos are recorded. After five increaseUndos calls it stays false
        // until CONFIRM resets the counter.
        return undos < 5;
    }

    public void increaseUndos()
    {
        ++undos;
    }

    public int getDiceSum(Color color)
    {
        // Uses the same colour-to-side mapping as getPlayer, then slot 0 for SOUTH and 1 for
        // NORTH.
        TableSide side = color == getMyColor() ? mySide : mySide.reverse();
        return diceSum[side == TableSide.SOUTH ? 0 : 1];
    }

    @Override
    public int getScore(Color color)
    {
        TableSide side = color == getMyColor() ? mySide : mySide.reverse();
        return score[side == TableSide.SOUTH ? 0 : 1];
    }

    public GameBoard getBoard()
    {
        return board;
    }

    @Override
    public Clock getClock()
    {
        return clock;
    }

    @Override
    protected void setCurrentTurn(TableSide side)
    {
        // Defaults to firing the clock.
        setCurrentTurn(side, true);
    }

    @Override
    protected void setCurrentTurn(TableSide side, boolean doFire)
    {
        // The side is stored first so listeners reading getCurrentTurn see the new turn; the clock
        // for that side's colour starts after them.
        currentTurn = side;

        if (Log.LOG_ENABLED)
            Log.d("Turn changed, it now " + side + "'s move (" + colorForSide(side) + ")");

        for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
            listener.onTurnChanged(colorForSide(currentTurn));

        clock.startClock(colorForSide(side), doFire);
    }

    public Dice getDice()
    {
        return dice;
    }

    public DoubleCube getDoubleCube()
    {
        return doubleCube;
    }

    @Override
    public String getStatusMessage()
    {
        return statusMessage;
    }

    @Override
    protected void setStatusMessage(String statusMessage)
    {
        // Stores the text and pushes it to every status listener. An empty string is pushed as
        // well, which is how callers clear the status.
        this.statusMessage = statusMessage;
        for (com.syvavex.base.game.model.OnStatusMessageChangedListener listener : statusListeners)
        {
            listener.onStatusMessageChanged(statusMessage, 14);
        }
    }

    @Override
    protected void refreshStatusMessage()
    {
        // Builds the text for the current phase and viewer. Phases with no case here, and
        // WAIT_FOR_OP for a watcher, leave the builder empty, so the previous message stays.
        StringBuilder statusBuilder = new StringBuilder();

        switch (phase)
        {
            case ACTIVATE:
                if (!imWatching())
                {
                    statusBuilder.append(getString(R.string.select_dice_to_roll));
                }
                else
                {
                    statusBuilder.append(getString(getCurrentTurn().titleRes));
                    statusBuilder.append(getString(R.string._s_turn_to_roll_dice));
                }
                break;

            case CONTINUE:
                statusBuilder.append(getString(R.string.move)).append(" ");

                // Lists the die values still available, separated by " : " (with 3 and 5 left it
                // reads "3 : 5"). UNDO is offered once a value has been used and the undo limit is
                // not reached.
                List<Integer> moves = dice.getAvailableMoves();

                for (int i = 0; i < moves.size(); ++i)
                {
                    if (i != 0)
                        statusBuilder.append(" : ");

                    statusBuilder.append(moves.get(i));
                }

                if (dice.getConsumedMoves().size() > 0 && canUndo())
                {
                    statusBuilder.append(" ").append(getString(com.syvavex.base.R.string.or)).append(" UNDO");
                }
                break;

            case CONTINUE1:
                // Every die value is used, so the player only has to confirm by choosing the dice.
                if (dice.getAvailableMoves().size() == 0)
                {
                    statusBuilder.append(getString(R.string.select_dice_to_confirm_or));
                    if (canUndo())
                        statusBuilder.append(" ").append(getString(com.syvavex.base.R.string.or)).append(" UNDO");
                }
                else
                {
                    // Values remain unused, as when analizePosition found no playable move.
                    boolean hasMoves = dice.getConsumedMoves().size() > 0;

                    boolean hasOnlyEntranceMoves = true;
                    // getMoves() holds this turn's moves only; any move from a point clears
                    // hasOnlyEntranceMoves.
                    for (Move move : history.getMoves())
                    {
                        if (move.from != 26 && move.from != 27)
                        {
                            hasOnlyEntranceMoves = false;
                            break;
                        }
                    }

                    // If at least one move was made and not all moves start from 26 or 27, the
                    // player confirms by hand. Otherwise the turn is sent on automatically: after
                    // 1500 ms when nothing was moved, at once when something was.
                    if (hasMoves && !hasOnlyEntranceMoves)
                    {
                        statusBuilder.append(getString(R.string.no_moves_select_dice_to_confirm_or));
                        if (canUndo())
                            statusBuilder.append(" ").append(getString(com.syvavex.base.R.string.or)).append(" UNDO");
                    }
                    else
                    {
                        statusBuilder.append(getString(R.string.no_moves));
                        // sendDice acts here because setPhase sets canRollDice before it calls
                        // this method, and CONTINUE1 is one of the phases sendDice accepts.
                        sendDice(!hasMoves ? 1500 : 0);
                    }
                }
                break;

            case WAIT_FOR_OP1:
                statusBuilder.append(getString(R.string.waiting_for_));
                if (!imWatching())
                {
                    statusBuilder.append(getString(R.string.opponent));
                }
                else
                {
                    statusBuilder.append(getString(getCurrentTurn().titleRes));
                }

                statusBuilder.append(getString(R.string._to_confirm));
                break;

            // Only a player sees the opponent's remaining values. A watcher gets no text here and
            // keeps the previous status.
            case WAIT_FOR_OP:
                if (!imWatching())
                {
                    statusBuilder.append(getString(R.string.opponent_to_move_));
                    moves = dice.getAvailableMoves();

                    for (int i = 0; i < moves.size(); ++i)
                    {
                        if (i != 0)
                            statusBuilder.append(" : ");

                        statusBuilder.append(moves.get(i));
                    }
                }
                break;

            case FIRST_FROM_BAR:
                if (imWatching())
                {
                    statusBuilder.append(getString(getCurrentTurn().titleRes)).append(" ").append(getString(R.string.has_to_move_from_the_bar));
                }
                else
                {
                    statusBuilder.append(getString(R.string.you_have_to_move_from_the_bar));
                }
                break;

            case DEACTIVATE:
                if (!imWatching())
                {
                    statusBuilder.append(getString(R.string.wait_for_opponent_s_rolling_dice));
                }
                else
                {
                    statusBuilder.append(getString(getCurrentTurn().titleRes));
                    statusBuilder.append(getString(R.string._s_turn_to_roll_dice));
                }
                break;

            case NO_ANY_MOVE:
                if (imWatching())
                {
                    // Uses the reverse of the current turn, the side that could not move, because
                    // analizePosition passes the turn before it sets NO_ANY_MOVE.
                    statusBuilder.append(getString(getCurrentTurn().reverse().titleRes)).append(" ").append(getString(R.string.can_t_make_any_move));
                }
                else
                {
                    statusBuilder.append(getString(com.syvavex.base.R.string.wait_for_opponent_s_move));
                }
                break;

            case WATCHER:
                // The available values are appended after the formatted prefix, each preceded by "
                // : ".
                statusBuilder.append(String.format(getString(R.string._s_available_moves_), getString(getCurrentTurn().titleRes)));

                for (Integer dice : dice.getAvailableMoves())
                {
                    statusBuilder.append(" : ").append(dice);
                }
                break;

            case SHOW_SCORE:
                if (imWatching())
                {
                    // Watchers see the winner's colour. Players see won or lost for their own side
                    // and a prompt to press CONTINUE.
                    statusBuilder.append(getString(colorForSide(lastWinnerSide).titleRes)).append(" ").append(getString(com.syvavex.base.R.string.won_));
                }
                else
                {
                    statusBuilder.append(getString(R.string.you)).append(" ").append(lastWinnerSide == mySide ? getString(com.syvavex.base.R.string.won_) : getString(com.syvavex.base.R.string.lost_))
                            .append(" ").append(getContext().getString(R.string.MB_PRESS)).append(" ").append("CONTINUE");
                }
                break;
        }

        if (statusBuilder.length() > 0)
            setStatusMessage(statusBuilder.toString());
    }

    /**
     * True when the last round's winner is at most one point from maxPoints. Example: with
     * maxPoints 5, my score 4 and my win last round, 5 - 4 = 1 gives true. With maxPoints 1 the
     * result is always false.
     */
    public boolean isCrawfordRound()
    {
        int maxPoints = table.getOpt().maxPoints;
        if (maxPoints == 1)
            return false;

        // Tests my side's slot first, then the opponent's slot in the next check.
        if (maxPoints - score[mySide == TableSide.SOUTH ? 0 : 1] <= 1 && lastWinnerSide == mySide)
            return true;

        if (maxPoints - score[mySide == TableSide.SOUTH ? 1 : 0] <= 1 && lastWinnerSide != mySide)
            return true;

        return false;
    }

    public boolean isRematch()
    {
        return rematch;
    }

    /**
     * Settles the phase after dice or a move. While the side on turn still has a playable move, it
     * steps in only when my bar holds checkers. Otherwise, outside a restore, the first call parks
     * the turn in CONTINUE1 or WAIT_FOR_OP1 and returns. A later call with that phase already set,
     * as on CONFIRM, either ends the round with SHOW_SCORE or passes the turn. In a restore the
     * parking step is skipped, and the turn passes only when LOAD_STATE left a phase outside
     * ACTIVATE, DEACTIVATE, CONTINUE1 and WAIT_FOR_OP1.
     */
    private void analizePosition(boolean restoredFromServerState)
    {
        if (board.hasMoves(colorForSide(currentTurn), dice))
        {
            // When my colour's bar is not empty, the phase becomes FIRST_FROM_BAR on my turn,
            // WAIT_FOR_OP on the opponent's turn, and WATCHER for a watcher.
            if (board.getBar(colorForSide(mySide)).getCheckersCount() != 0)
            {
                if (!imWatching())
                {
                    setPhase(mySide == currentTurn ? Phase.FIRST_FROM_BAR : Phase.WAIT_FOR_OP);
                }
                else
                {
                    setPhase(Phase.WATCHER);
                }
            }
        }
        else
        {
            if (!restoredFromServerState)
            {
                // My turn goes to CONTINUE1, and the opponent's turn or a watcher goes to
                // WAIT_FOR_OP1. Returning keeps the turn with the mover until the next call.
                if (mySide == currentTurn && phase != Phase.CONTINUE1 && !imWatching())
                {
                    setPhase(Phase.CONTINUE1);
                    return;
                }
                else
                {
                    if (mySide != currentTurn && phase != Phase.WAIT_FOR_OP1 && !imWatching())
                    {
                        setPhase(Phase.WAIT_FOR_OP1);
                        return;
                    }
                    else if (phase != Phase.WAIT_FOR_OP1 && imWatching())
                    {
                        setPhase(Phase.WAIT_FOR_OP1);
                        return;
                    }
                }
            }

            if (board.isGameFinished())
            {
                setPhase(Phase.SHOW_SCORE);
            }
            else if (!restoredFromServerState || !EnumSet.of(Phase.ACTIVATE, Phase.DEACTIVATE, Phase.CONTINUE1, Phase.WAIT_FOR_OP1).contains(phase))
            {
                // The turn passes before the new phase is chosen, so mySide == currentTurn below
                // means the next turn is mine.
                setCurrentTurn(currentTurn.reverse()); // change turn
                if (!imWatching())
                {
                    if (mySide == currentTurn)
                    {
                        // if my turn, activate button for dice
                        setPhase(Phase.ACTIVATE);
                    }
                    else
                    {
                        // My turn has just ended. If the opponent's colour has no move at all, or
                        // all my values were used, the phase is DEACTIVATE. Otherwise my unused
                        // values are recorded as a can't-move entry and NO_ANY_MOVE is shown.
                        if (!board.hasAnyMoves(colorForSide(mySide.reverse())))
                        {
                            setPhase(Phase.DEACTIVATE);
                        }
                        else if (dice.getAvailableMoves().size() == 0)
                        {
                            setPhase(Phase.DEACTIVATE);
                        }
                        else
                        {
                            history.appendCantMove();
                            setPhase(Phase.NO_ANY_MOVE);
                        }
                    }
                }
                else
                {
                    // For watchers, unused values of the finished turn produce a can't-move entry
                    // and NO_ANY_MOVE; with none left the phase is DEACTIVATE.
                    if (dice.getAvailableMoves().size() == 0)
                    {
                        setPhase(Phase.DEACTIVATE);
                    }
                    else
                    {
                        history.appendCantMove();
                        setPhase(Phase.NO_ANY_MOVE);
                    }
                }
            }
        }
    }

    /**
     * Shows the opponent's request as a Messenger dialog with the pip counts of both colours. The
     * two button listeners clear the status and reply TAKEBACK_OK or TAKEBACK_NOK for the
     * opponent's pid. The info listener only puts an explanation in the status line.
     */
    public void showDoubleDialog()
    {
        // The opponent is the player of the colour opposite to mine.
        final Player player = getPlayer(getMyColor().reverse());

        View.OnClickListener takebackOkListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setStatusMessage("");
                sendMessageHelper.sendPlay(PlayCommand.TAKEBACK_OK, player.getPid(), table.getTid());
            }
        };

        View.OnClickListener takebackNokListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setStatusMessage("");
                sendMessageHelper.sendPlay(PlayCommand.TAKEBACK_NOK, player.getPid(), table.getTid());
            }
        };

        View.OnClickListener doubleInfoListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setStatusMessage(getContext().getString(com.syvavex.base.R.string.MBG_DOUBLE_STATUS));
            }
        };

        Messenger.DoubleMessage message = new Messenger.DoubleMessage(getContext().getString(R.string.MB_OPPREQ), String.format(getContext().getString(
                com.syvavex.base.R.string.MBG_ASK_DOUBLE), player.getName()), String.format(getContext().getString(com.syvavex.base.R.string.MBG_WHITE_BLACK_PIP), getBoard().getPips(Color.WHITE), getBoard()
                .getPips(Color.BLACK)), takebackOkListener, takebackNokListener, doubleInfoListener);

        Messenger.getInstance().postMessage(message, true);
    }

    /**
     * Processes on different type of recieved actions from one user to another.
     * The actions handled are: CONFIRM, DICE, DICE_FIRST, START, START_PRESSED,
     * CONTINUE, OFFER_RESTART, OFFER_DRAW, OFFER_TAKEBACK, TAKEBACK,
     * OFFER_ABORT, GAME_CHECK_TAKEBACK_YES, OFFER_RESCUR, OFFER_RESDBL,
     * REFUSED, END, REVIEW, BREAK, SKIP, DOUBLE_OK
     * 
     * @param player
     *            - Sender of the action.
     * @param action
     *            - Action type.
     * @param content
     *            - Data sent as content(dice sums, selected moves,...).
     */
    @Override
    public void onActionRecieved(final Player player, final Action action, byte[] content)
    {
        // Seat 0 maps to SOUTH and every other seat to NORTH. The content bytes are decoded with
        // the platform default charset.
        TableSide sender = player.getSeat(table) == 0 ? TableSide.SOUTH : TableSide.NORTH;
        String data = new String(content);

        if (Log.LOG_ENABLED)
            Log.d("Action recieved: " + action + " (data = " + data + ", sender = " + sender + ")");
        // An action from another player shows that player reached the server, so a running
        // reconnection countdown is stopped and listeners get onOpponentReconnected.
        if (player.getPid() != me.getPid())
        {
            destroyReconnectionTimer();
        }

        switch (action)
        {
            case OFFER_TAKEBACK:
                takebackOffered = true;
                clock.startClock(player.getPid() != me.getPid() ? getMyColor() : getMyColor().reverse(), true);
                if (player.getPid() != me.getPid())
                {
                    showDoubleDialog();
                }
                break;

            // A resign offer from the opponent is refused at once if "don't ask me" was ticked.
            // Otherwise a yes/no dialog shows the name and the data string: yes sends RESDBL_OK,
            // and no or cancelling sends ACTION_REFUSED.
            case OFFER_RESDBL:
                if (player.getPid() != me.getPid())
                {
                    if (autoRejectResigns)
                    {
                        sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        break;
                    }

                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.MB_OPPREQ));

                    builder.setMessage(String.format(getContext().getString(R.string.MBG_RES_THIS), player.getName(), data));

                    builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(action == Action.OFFER_RESCUR ? PlayCommand.RESCUR_OK : PlayCommand.RESDBL_OK, player.getPid(), table.getTid());
                        }
                    });

                    // Ticking the box sets autoRejectResigns until the next START clears it.
                    builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            autoRejectResigns = isChecked;
                        }
                    });

                    builder.setCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    Messenger.getInstance().postMessage(builder.create(), true);
                }
                break;

            // The request dialog appears only when this action carries my own pid.
            case GAME_CHECK_TAKEBACK_YES:
                if (player.getPid() == me.getPid())
                {
                    showDoubleDialog();
                }
                break;

            // An abort offer from the opponent follows the same pattern as a resign offer: yes
            // sends ABORT_OK, and the checkbox sets autoRejectAborts.
            case OFFER_ABORT:
                if (player.getPid() != me.getPid())
                {
                    if (autoRejectAborts)
                    {
                        sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        break;
                    }

                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.MB_OPPREQ));

                    builder.setMessage(String.format(getContext().getString(R.string.PLAY_ASK_ABORT_1s), player.getName()));

                    builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ABORT_OK, player.getPid(), table.getTid());
                        }
                    });

                    builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener()
                    {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            autoRejectAborts = isChecked;
                        }
                    });

                    builder.setCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    Messenger.getInstance().postMessage(builder.create(), true);
                }
                break;

            // Handled like OFFER_RESDBL, except that yes sends RESCUR_OK.
            case OFFER_RESCUR:
                if (player.getPid() != me.getPid())
                {
                    if (autoRejectResigns)
                    {
                        sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        break;
                    }

                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.MB_OPPREQ));

                    builder.setMessage(String.format(getContext().getString(R.string.MBG_RES_THIS), player.getName(), data));

                    builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(action == Action.OFFER_RESCUR ? PlayCommand.RESCUR_OK : PlayCommand.RESDBL_OK, player.getPid(), table.getTid());
                        }
                    });

                    builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            autoRejectResigns = isChecked;
                        }
                    });

                    builder.setCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    Messenger.getInstance().postMessage(builder.create(), true);
                }
                break;

            // Any refusal clears a pending takeback offer, writes a chat line for the table and
            // notifies listeners through onReject.
            case REFUSED:
                takebackOffered = false;
                String str = "> " + getContext().getString(R.string.PLAY_REFUSED);
                dataProvider.showMessage(str, table.getTid(), 0);

                for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                    listener.onReject();
                break;

            // Game over: both progress flags are cleared, each notifying listeners, then the clock
            // stops and the match score goes back to 0-0.
            case END:
                setRoundInProgress(false);
                setGameInProgress(false);

                clock.stopClock();

                score[0] = 0;
                score[1] = 0;

                for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                    listener.onScoreChanged();

                break;

            // Review ends play like BREAK, adds a chat line and asks for a new game in the status.
            case REVIEW:
                String log = "> " + getContext().getString(R.string.PLAY_REVIEW);
                dataProvider.showMessage(log, table.getTid(), 0);

                setRoundInProgress(false);
                setGameInProgress(false);

                destroyReconnectionTimer();

                setStatusMessage(getContext().getString(R.string.PLAY_REVIEW) + ". " + getContext().getString(R.string.MB_PRESSNEWGAME));
                break;

            case BREAK:
                destroyReconnectionTimer();

                setRoundInProgress(false);
                setGameInProgress(false);
                break;

            case START_PRESSED:
                if (player.getPid() == me.getPid())
                {
                    setStatusMessage(getContext().getString(R.string.waiting_for_opponent_to_start));
                }
                else
                {
                    // The notification is shown only when BaseActivity reports no current
                    // activity.
                    if (BaseActivity.getCurrentActivity() == null)
                    {
                        showNotification(player.getName() + getContext().getString(R.string._pressed_start_));
                    }
                }

                break;

            // New game: the cube returns to value 1 with no owner, board and history are reset,
            // and the sender gets the first turn and clock. The "don't ask me" choices last only
            // until the next START.
            case START:
                SoundEngine.getInstance().playSound(SoundEngine.Sound.DICE, SoundEngine.Category.YOUR_MOVE);// dice roll
                doubleCube.setCubeState(null, 1);

                setRoundInProgress(true);
                setGameInProgress(true);

                setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
                history.clearHistory();
                board.moveCheckersToPositions();
                clock.startClock(colorForSide(sender), true);
                setCurrentTurn(sender);

                // reset preferences
                autoRejectAborts = false;
                autoRejectResigns = false;

                break;

            case CONTINUE:

                if (player.getPid() == me.getPid())
                {
                    setStatusMessage(String.format("%s '%s'", getContext().getString(R.string.MB_WAITINGFOR), getContext().getString(R.string.MB_CONTINUE)));
                }
                else
                {
                    if (isContinuePressed())
                    {
                        setStatusMessage(getContext().getString(R.string.please_wait));
                    }
                    else
                    {
                        setStatusMessage(String.format("%s %s", getContext().getString(R.string.MB_PRESS), "CONTINUE"));
                    }
                }
                break;

            // Draw offers have no auto-reject: yes sends DRAW_OK, and no or cancel sends
            // ACTION_REFUSED.
            case OFFER_DRAW:
                if (player.getPid() != me.getPid())
                {
                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
                    builder.setMessage(String.format(getContext().getString(com.syvavex.base.R.string.PLAY_OFFER_DRAW_1s), player.getName()));

                    builder.addOption(getContext().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    builder.addOption(getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.DRAW_OK, player.getPid(), table.getTid());
                        }
                    });

                    builder.setCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            sendMessageHelper.sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
                        }
                    });

                    Messenger.getInstance().postMessage(builder.create(), true);
                }
                break;

            case OFFER_RESTART:
                if (player.getPid() != me.getPid())
                {
                    showNewGameDialog(player);
                }
                break;

            // Opening roll: the history gets the colour banner and SOUTH moves first.
            case DICE_FIRST:
                SoundEngine.getInstance().playSound(SoundEngine.Sound.DICE, SoundEngine.Category.GLOBAL);

                history.appendText("*****************\n**** White W ****\n**** Black B ****\n*****************");
                setCurrentTurn(TableSide.SOUTH);
                break;

            case DICE:
                SoundEngine.getInstance().playSound(SoundEngine.Sound.DICE, player.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);

                // Content is "d1,d2,sum0,sum1"; for example, "3,5,12,20" sets dice 3 and 5,
                // SOUTH's sum to 12 and NORTH's to 20. Fewer than four fields, or a field that is
                // not a number, throws.
                String[] values = data.split(",");

                int t1 = Integer.parseInt(values[0]);
                int t2 = Integer.parseInt(values[1]);

                this.dice.setValues(t1, t2);
                this.diceSum[0] = Integer.parseInt(values[2]);
                this.diceSum[1] = Integer.parseInt(values[3]);

                history.appendRoll(colorForSide(currentTurn), t1, t2);

                // The phase is set before analizePosition, so that method can replace it with
                // FIRST_FROM_BAR, CONTINUE1, WAIT_FOR_OP1 or a turn change.
                if (imWatching())
                {
                    setPhase(Phase.WATCHER);
                }
                else
                {
                    setPhase(currentTurn == mySide ? Phase.CONTINUE : Phase.WAIT_FOR_OP);
                }

                analizePosition(false);

                // The status is cleared now and rebuilt 750 ms later on the main thread,
                // overriding any text set in between.
                setStatusMessage("");
                mainLoopHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshStatusMessage();
                    }
                }, 750);
                break;

            // Confirms a finished turn. The undo counter restarts, and analizePosition, seeing
            // CONTINUE1 or WAIT_FOR_OP1 already set, passes the turn. Unless the round ended, the
            // turn must then belong to the side opposite the sender; otherwise an
            // IllegalStateException is thrown.
            case CONFIRM:
                undos = 0;
                SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE, player.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
                analizePosition(false);
                if (phase != Phase.SHOW_SCORE && currentTurn != sender.reverse())
                {
                    throw new IllegalStateException("Current turn state is broken. It should be " + sender.reverse());
                }
                break;

            // Passes the turn. Watchers go to DEACTIVATE here, while the SKIP command puts them in
            // WATCHER.
            case SKIP:
                SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE, SoundEngine.Category.OPP_MOVE);
                setCurrentTurn(currentTurn.reverse());
                if (imWatching())
                {
                    setPhase(Phase.DEACTIVATE);
                }
                else
                {
                    setPhase(mySide == currentTurn ? Phase.ACTIVATE : Phase.DEACTIVATE);
                }
                break;

            // Acceptance ends the pending offer, gives the clock back to the side on turn, and
            // re-enters the same phase so flags, status and listeners refresh. continuePressed
            // stays as it is because the phase does not change.
            case DOUBLE_OK:
                takebackOffered = false;
                clock.startClock(getCurrentTurn(), true);
                setPhase(phase);
                break;

            default:
                Log.w("Throwing away unknown game action " + action);
        }
    }

    /**
     * Restores a saved game from four '|'-separated fields: board, history, dice and state. The -1
     * limit keeps trailing empty fields, so "a|b|c|" still gives four. Data of ten characters or
     * fewer, or with another field count, is skipped, and only the status is refreshed. A result
     * of 0 gives SOUTH the turn; any other value gives NORTH.
     */
    @Override
    public void loadGame(byte status, byte result, int[] days, String data)
    {
        TableSide turn;
        if (!TextUtils.isEmpty(data) && data.length() > 10)
        {
            String[] split = data.split("\\|", -1);

            if (split.length == 4)
            {
                turn = result == 0 ? TableSide.SOUTH : TableSide.NORTH;

                // Order matters: INIT_TABLE sets the turn, the board and cleared dice, and
                // LOAD_STATE comes last because it runs analizePosition on the loaded board and
                // dice.
                onCommandRecieved(Command.INIT_TABLE, turn, split[0]);
                onCommandRecieved(Command.LOAD_HISTORY, turn, split[1]);
                onCommandRecieved(Command.LOAD_DICE, turn, split[2]);
                onCommandRecieved(Command.LOAD_STATE, turn, split[3]);
            }
        }
        refreshStatusMessage();
    }

    @Override
    public void onPlayerJoined(Player player)
    {
        // With both seats taken and me seated, the status says play has not started, plus a
        // notification when no activity is current. Otherwise the status invites a player.
        if (table.isAllPlaying() && imPlaying())
        {
            setStatusMessage(getContext().getString(R.string.PLAY_NO_START));

            if (BaseActivity.getCurrentActivity() == null)
            {
                showNotification(player.getName() + " joined your table.");
            }
        }
        else
        {
            setStatusMessage(getContext().getString(R.string.INVITE_PLAYER));
        }
    }

    @Override
    public void onPlayerLeft(Player player)
    {
        // Clears both progress flags, which notify listeners and set their own status text, before
        // the status here replaces that text.
        setRoundInProgress(false);
        setGameInProgress(false);

        if (imWatching())
        {
            setStatusMessage("");
        }
        else
        {
            setStatusMessage(getContext().getString(R.string.TABLE_OPPONENT_LEFT) + " INVITE");
        }

        // Set after setGameInProgress, which always sets rematch to true.
        rematch = false;
    }

    public void addMovesHistoryListener(MovesHistoryListener listener)
    {
        if (!movesHistoryListeners.contains(listener))
            movesHistoryListeners.add(listener);
    }

    public void removeMovesHistoryListener(MovesHistoryListener listener)
    {
        movesHistoryListeners.remove(listener);
    }

    @Override
    protected boolean onCommandRecieved(Command command, TableSide sender, Object argument)
    {
        // Every command is expected to carry a String argument; any other type fails this cast.
        String content = (String) argument;

        if (Log.LOG_ENABLED)
            Log.d("Command recieved (sender = " + sender + "): " + command + " (data = " + content + ")");

        switch (command)
        {
            case SHOW_PRICE:
                break;

            // Dice are reset to -1, sums are zeroed, and the sender's side takes the turn. Empty
            // content gives the starting position; otherwise the board is built from the content.
            case INIT_TABLE:
                dice.setValues(-1, -1);
                diceSum[0] = 0;
                diceSum[1] = 0;

                setCurrentTurn(sender);

                if (TextUtils.isEmpty(content))
                    board.moveCheckersToPositions();
                else
                    board.moveCheckersToPositions(content);

                doubleCube.setCubeState(null, 1);

                history.clearHistory();
                history.appendText("*****************\n**** White W ****\n**** Black B ****\n*****************");

                if (Log.LOG_ENABLED)
                {
                    Color myColor = getMyColor();
                    if (myColor != null && mySide != null)
                    {
                        Log.d("Me: " + myColor + " " + mySide);
                        Log.d("Him: " + myColor.reverse() + " " + mySide.reverse());
                        Log.d("Current turn: " + getCurrentTurn().toString());
                    }
                    else
                        Log.e("getMyColor() is null! myside = " + mySide);

                    board.printPosition();
                }
                break;

            // If the application holds history text for this table id, that text replaces the
            // history, and the whole map is then cleared, entries for other tables included.
            // Otherwise the history is rebuilt from comma-separated moves. History listeners are
            // told in both cases.
            case LOAD_HISTORY:
                Integer tableId = getTable().getTid();
                Map<Integer, String> historyMap = BackgammonApplication.getBackInstance().getHistoryMap();
                if (historyMap.get(tableId) == null)
                {
                    history.clearHistory();
                    Log.d("Load history: " + content);
                    if (!TextUtils.isEmpty(content))
                    {
                        String[] moves = content.split(",");
                        for (int i = 0; i < moves.length; i++)
                        {
                            String move = moves[i];
                            history.appendMove(Move.fromString(move));
                        }
                    }
                }
                else
                {
                    getMovesHistory().clearHistory();
                    getMovesHistory().appendText(historyMap.get(tableId));
                    historyMap.clear();
                }
                for (MovesHistoryListener listener : movesHistoryListeners)
                    listener.setHistory();
                break;

            // Reads up to four comma-separated values, padded with zeros: "4,2" gives 4, 2, 0, 0.
            // Extra fields are ignored, and empty content leaves the dice unchanged.
            case LOAD_DICE:
                if (!TextUtils.isEmpty(content))
                {
                    String[] args = content.split(",");
                    int dice[] = new int[4];

                    Arrays.fill(dice, 0);

                    for (int i = 0; i < args.length && i < dice.length; ++i)
                        dice[i] = Integer.parseInt(args[i]);

                    this.dice.setValues(dice);
                }
                break;

            // Maps the stored phase code to the phase for this viewer and sets the progress flags.
            // SHOW_SCORE returns true at once, skipping analizePosition; the other cases run
            // analizePosition in restore mode.
            case LOAD_STATE:
                Phase state = Phase.fromInt(Integer.parseInt(content));

                switch (state)
                {
                    case SHOW_SCORE:
                        setPhase(Phase.SHOW_SCORE);
                        setGameInProgress(true);
                        setRoundInProgress(false);
                        return true;

                    // A stored ACTIVATE shows as ACTIVATE to the side on turn and as DEACTIVATE to
                    // the other side.
                    case ACTIVATE:
                        setPhase(mySide == currentTurn ? Phase.ACTIVATE : Phase.DEACTIVATE);
                        setGameInProgress(true);
                        setRoundInProgress(true);
                        break;

                    case CONTINUE:
                        if (imWatching())
                        {
                            setPhase(Phase.WATCHER);
                        }
                        else
                        {
                            setPhase(mySide == currentTurn ? Phase.CONTINUE : Phase.WAIT_FOR_OP);
                        }
                        setGameInProgress(true);
                        setRoundInProgress(true);
                        break;
                    case CONTINUE1:
                        if (imWatching())
                        {
                            Log.d("I'm watching");
                        }
                        if (imWatching())
                        {
                            setPhase(Phase.WATCHER);
                        }
                        else
                        {
                            setPhase(mySide == currentTurn ? Phase.CONTINUE1 : Phase.WAIT_FOR_OP1);
                        }
                        setGameInProgress(true);
                        setRoundInProgress(true);
                        break;
                    default:
                        Log.d("Unknown argument to LOAD_STATE: " + state);
                }

                analizePosition(true);
                break;

            case REPEAT_STATE:
            {
                android.util.Log.d("MainTask", "REPEAT_STATE: ");
            }
                break;

            // Passes the turn. Watchers stay in WATCHER, and players get ACTIVATE or DEACTIVATE.
            case SKIP:
                setCurrentTurn(currentTurn.reverse());
                if (imWatching())
                {
                    setPhase(Phase.WATCHER);
                }
                else
                {
                    setPhase(mySide == currentTurn ? Phase.ACTIVATE : Phase.DEACTIVATE);
                }
                break;

            default:
                Log.w("Unknown command recieved " + command);
                break;
        }

        // Returns false for every command except a restored SHOW_SCORE.
        return false;
    }

    /**
     * Processes recieved move and, in a move phase, sets the game into
     * CONTINUE, WAIT_FOR_OP or WATCHER phase.
     * 
     * @param player
     *            - Sender of the move.
     * @param move
     *            - Confirmed move to process (for a movement of checker).
     */
    @Override
    public void onMoveRecieved(Player player, String move)
    {
        onMoveRecieved(player, move, true);
    }

    public void onMoveRecieved(Player player, String move, boolean ignoreMyMoves)
    {
        // By default my own moves are skipped. They are expected to be applied already when made,
        // so applying them again would move the checker twice. A null player (a move from the
        // server itself) is never mine.
        boolean mine = player != null && player.getPid() == me.getPid();
        if (ignoreMyMoves && mine)
            return;// skip own moves when requested
        SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE, mine ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
        if (!mine)
        {
            destroyReconnectionTimer();
        }
        // An undo move gives its die value back and drops the last history entry. Any other move
        // uses the value and is recorded. The board applies the move in both cases.
        Move m = Move.fromString(move);

        Log.d("Move recieved: " + m);

        if (!m.isUndoMove())
        {
            dice.consumeTurn(m.diceIndication);
            history.appendMove(m);
        }
        else
        {
            dice.undoTurn(m.diceIndication);
            history.undoLastMove();
        }
        board.moveChecker(m);

        // In the move phases the phase is worked out again for this viewer, and analizePosition
        // may then move on to FIRST_FROM_BAR, CONTINUE1 or WAIT_FOR_OP1. In other phases only
        // board, dice and history change.
        switch (phase)
        {
            case CONTINUE:
            case WAIT_FOR_OP:
            case WATCHER:
            case FIRST_FROM_BAR:
            case CONTINUE1:
            case WAIT_FOR_OP1:
                if (imWatching())
                {
                    setPhase(Phase.WATCHER);
                }
                else
                {
                    setPhase(mySide == currentTurn ? Phase.CONTINUE : Phase.WAIT_FOR_OP);
                }

                analizePosition(false);
                refreshStatusMessage();
                break;
        }
        if (!buyTicketsBannerTriggered && imPlaying())
        {
            if (getBoard().getPips(Color.BLACK) < 100 || getBoard().getPips(Color.WHITE) < 100)
            {
                Log.d("Banner position reached");
                buyTicketsBannerTriggered = true;
                BuyTicketsBanner.onBannerPositionReached();
            }
        }
    }

    /**
     * Applies received scores. LAST updates the match score and the last
     * winner; FULL and FULL_REV also restore dice sums and the double cube.
     * An empty array resets everything.
     * 
     * @param t
     * @param scores
     */
    @Override
    public void onScoresRecieved(int t, int[] scores)
    {
        ScoresType type = ScoresType.fromInt(t);

        if (Log.LOG_ENABLED)
            Log.d("Recieved score: type: " + type + " scores:" + Arrays.toString(scores));

        // Checked before the type is used, so it applies to any type, and no listener is notified
        // in this case.
        if (scores.length == 0)
        {
            diceSum[0] = diceSum[1] = 0;
            doubleCube.setCubeState(null, 1);
            lastWinnerSide = null;
            score[0] = score[1] = 0;
            return;
        }

        switch (type)
        {
            case LAST:
                // The last winner is the only side whose score rose. Old 2-1 and new 3-1 gives
                // SOUTH; both rising, or neither, gives null.
                if (score[0] < scores[0] && score[1] >= scores[1])
                    lastWinnerSide = TableSide.SOUTH;
                else if (score[1] < scores[1] && score[0] >= scores[0])
                    lastWinnerSide = TableSide.NORTH;
                else
                    lastWinnerSide = null;

                score[0] = scores[0];
                score[1] = scores[1];

                for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                    listener.onScoreChanged();
                break;

            // Values read here: 0 and 1 are the dice sums, 2 the cube value, 3 the cube owner, 4
            // the last winner, and 5 and 6 the match scores. FULL_REV is read the same way as
            // FULL.
            case FULL:
            case FULL_REV:
                diceSum[0] = scores[0];
                diceSum[1] = scores[1];

                // double cube
                Color color = null;
                // Owner code 0 is BLACK and 1 is WHITE; any other value leaves the cube with no
                // owner.
                switch (scores[3])
                {
                    case 0:
                        color = Color.BLACK;
                        break;
                    case 1:
                        color = Color.WHITE;
                        break;
                }
                doubleCube.setCubeState(color, scores[2]);

                // last winner
                switch (scores[4])
                {
                    // Winner code 0 is SOUTH and 1 is NORTH; any other value gives null.
                    case 0:
                        lastWinnerSide = TableSide.SOUTH;
                        break;
                    case 1:
                        lastWinnerSide = TableSide.NORTH;
                        break;
                    default:
                        lastWinnerSide = null;
                        break;
                }

                // scores
                score[0] = scores[5];
                score[1] = scores[6];

                for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                    listener.onScoreChanged();

                break;
        }
        // The score can follow the end of a round within a match: the status then names the side
        // that won. At the match's end the game-ended status stays.
        if (phase == Phase.SHOW_SCORE && gameInProgress)
            refreshStatusMessage();
    }

    @Override
    public void onDealRecieved(int price, String serialNr)
    {
        // Only a price of 4 is acted on: it plays a sound, sets SHOW_SCORE and marks the round
        // finished. Other prices do nothing.
        if (price == 4)
        {
            SoundEngine.getInstance().playSound(SoundEngine.Sound.ACT, SoundEngine.Category.OPP_MOVE);
            setPhase(Phase.SHOW_SCORE);
            setRoundInProgress(false);
        }

    }

    /**
     * Creates the countdown only once, so listeners hear onOpponentLostConnection once per outage
     * no matter how many messages arrive.
     */
    protected void ensureReconnectionTimerExists()
    {
        if (reconnectionTimer == null)
        {
            reconnectionTimer = new ReconnectionTimer(me.getPid(), table.getTid());
            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onOpponentLostConnection();
        }
    }

    /**
     * Stops and drops the countdown and notifies onOpponentReconnected. Without a timer nothing
     * happens, so repeated calls notify nobody.
     */
    protected void destroyReconnectionTimer()
    {
        if (reconnectionTimer != null)
        {
            reconnectionTimer.stopTimer();
            reconnectionTimer = null;

            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onOpponentReconnected();
        }
    }

    @Override
    public ReconnectionTimer getReconnectionTimer()
    {
        return reconnectionTimer;
    }

    @Override
    public void onReconnectionRecieved(DataProvider.GameCommand command, Player player, int time)
    {
        // Timer work is done only for players; watchers get at most chat lines or the PM_INFO
        // status.
        switch (command)
        {
            // The opponent dropped: the countdown of the type given by time is started with 100 as
            // its argument, and the game clock stops for everyone.
            case POSTPONE:
                if (imPlaying())
                {
                    ensureReconnectionTimerExists();

                    reconnectionTimer.setType(ReconnectionTimer.TimerType.fromValue(time));
                    reconnectionTimer.startTimer(100);

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                else
                {
                    String message = "> " + player.getName() + getContext().getString(R.string._has_lost_connection_to_the_game_server_);
                    dataProvider.showMessage(message, table.getTid(), 0);
                }
                clock.stopClock();
                break;

            // Marks the countdown ready and stops it, creating it first if needed.
            case R_ENABLE:
                if (imPlaying())
                {
                    ensureReconnectionTimerExists();

                    reconnectionTimer.setReady(true);
                    reconnectionTimer.stopTimer();

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;

            // Same as R_ENABLE, but the countdown is started again after stopping.
            case R_WAIT:
                if (imPlaying())
                {
                    ensureReconnectionTimerExists();

                    reconnectionTimer.setReady(true);
                    reconnectionTimer.stopTimer();
                    reconnectionTimer.startTimer(100);

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
            // The opponent is back: the countdown goes and a chat line is written. The clock
            // restarts without firing, for the side opposite the current turn while a takeback
            // offer is pending.
            case R_STOP:
                if (imPlaying())
                {
                    destroyReconnectionTimer();

                    String message = "> " + getContext().getString(R.string.your_opponent_has_reconnected_to_the_game);
                    dataProvider.showMessage(message, table.getTid(), 0);
                }
                else
                {
                    String message = "> " + player.getName() + getContext().getString(R.string._has_reconnected_to_the_game);
                    dataProvider.showMessage(message, table.getTid(), 0);
                }
                clock.startClock((takebackOffered ? getCurrentTurn().reverse() : getCurrentTurn()), false);
                break;

            case PM_INFO:
                String playerTitle = player != null ? player.getName() : getString(R.string.opponent);
                setStatusMessage(playerTitle + getContext().getString(R.string._warned_if_no_moves_made_you_will_control_the_game));
                break;

            // Marks the countdown ready and in pm mode, then starts it.
            case PM_REQ:
                if (imPlaying())
                {
                    ensureReconnectionTimerExists();

                    reconnectionTimer.setReady(true);
                    reconnectionTimer.setPm(true);
                    reconnectionTimer.startTimer(100);

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;

            // Drops the countdown and restarts the clock for the side on turn.
            case PM_WAIT:
                if (imPlaying())
                {
                    destroyReconnectionTimer();

                    clock.startClock(getCurrentTurn(), true);

                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
                }
                break;
        }
    }

    public MovesHistory getMovesHistory()
    {
        return history;
    }

    @Override
    public boolean imWatching()
    {
        // Anyone not seated as a player at this table counts as watching.
        return !me.isPlaying(table);
    }

    @Override
    public boolean imPlaying()
    {
        return me.isPlaying(table);
    }

    @Override
    public boolean isMyTurn()
    {
        // Watchers never have the turn.
        if (imWatching())
            return false;
        else
            return currentTurn == mySide ? true : false;
    }

    @Override
    public boolean isGameInProgress()
    {
        return gameInProgress;
    }

    /**
     * Sets rematch to true on both start and end, before the status and listeners are updated.
     */
    @Override
    protected void setGameInProgress(boolean gameStarted)
    {
        gameInProgress = gameStarted;
        rematch = true;

        if (Log.LOG_ENABLED)
        {
            if (gameStarted)
                Log.d("Game started");
            else
                Log.d("Game finished");
        }

        if (gameStarted)
        {
            if (imWatching())
            {
                setStatusMessage("");
            }
            else
                setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));

            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onGameStarted();
        }
        else
        {
            if (imPlaying())
            {
                setStatusMessage(getContext().getString(R.string.MB_GAMEENDED) + ". " + getContext().getString(R.string.MB_PRESSNEWGAME));
            }
            else
            {
                setStatusMessage(getContext().getString(R.string.MB_GAMEENDED));
            }

            // At game end a ticket game sends an email service request when that setting is on. A
            // finger request for my pid then goes out, and the banner flag is cleared for the next
            // game.
            if (table.isTicketGame() && SettingPreferences.Companion.getInstance().getEmailTicketGames())
            {
                sendMessageHelper.sendService(SendMessageHelper.ServiceType.EMAIL, me.getPid(), table.getTid());
            }

            sendMessageHelper.sendFingerPid(me.getPid());
            buyTicketsBannerTriggered = false;

            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onGameFinished();
        }
    }

    @Override
    public boolean isRoundInProgress()
    {
        return roundInProgress;
    }

    @Override
    protected void setRoundInProgress(boolean roundStarted)
    {
        // Stores the flag, then notifies onRoundStarted or onRoundFinished; no status text changes
        // here.
        roundInProgress = roundStarted;

        if (Log.LOG_ENABLED)
        {
            if (roundStarted)
                Log.d("Round started");
            else
                Log.d("Round finished");
        }

        if (roundStarted)
        {
            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onRoundStarted();
        }
        else
        {
            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onRoundFinished();
        }
    }

    @Override
    public boolean canMove()
    {
        return gameInProgress && imPlaying() && mySide == currentTurn && phase != Phase.ACTIVATE && canMove;
    }

    /**
     * Sends a roll request at most once per phase, only with canRollDice set and in ACTIVATE or
     * CONTINUE1; moving and rolling then stay locked until setPhase. The connection check is
     * re-armed for ALLOWED_DELAY_MS plus delay, and delay goes out with the request.
     */
    public void sendDice(int delay)
    {
        if (canRollDice && (phase == Phase.ACTIVATE || phase == Phase.CONTINUE1))
        {
            canMove = false;
            canRollDice = false;

            setStatusMessage("");

            mainLoopHandler.removeCallbacks(connectionProblemsTimer);
            mainLoopHandler.postDelayed(connectionProblemsTimer, ALLOWED_DELAY_MS + delay);

            client.sendDice(me.getPid(), table.getTid(), delay);
        }
    }

    public Phase getPhase()
    {
        return phase;
    }

    /**
     * Every call, even with the same phase, re-enables moving and rolling, cancels the connection
     * check and ends any reported connection problems before the status is rebuilt.
     */
    private void setPhase(Phase phase)
    {
        if (this.phase != phase)
            continuePressed = false;

        this.phase = phase;

        canMove = true;
        canRollDice = true;
        mainLoopHandler.removeCallbacks(connectionProblemsTimer);
        if (connectionProblems)
        {
            connectionProblems = false;
            for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
                listener.onConnectionProblemsEnd();
        }

        refreshStatusMessage();

        // Entering ACTIVATE rolls at once when my colour has no move at all, or when auto-roll is
        // on.
        if (phase == Phase.ACTIVATE)
        {
            if (!board.hasAnyMoves(getMyColor()))
            {
                // no moves available: roll right away
                canMove = false;
                sendDice(0);
                sendDice(0);
            }
            else
            {
                if (SettingPreferences.Companion.getInstance().getAutoRoll())
                {
                    setStatusMessage(getContext().getString(R.string.please_wait));
                    sendDice(0);
                }
            }
        }

        // On the score screen my clock runs, so onMyTimeExpired can then press CONTINUE.
        if (phase == Phase.SHOW_SCORE)
        {
            setCurrentTurn(mySide, true);
        }

        Log.d("Phase changed: " + phase);

        // Listeners hear of the phase last, after the status, auto-roll and clock changes.
        for (com.syvavex.base.game.model.OnGameStateChangedListener listener : listeners)
            listener.onPhaseChanged();
    }

    @Override
    protected boolean isContinuePressed()
    {
        return continuePressed;
    }

    /**
     * Sends CONTINUE for the current player once per phase and hands the turn and clock to the
     * opponent's side. A second call before a phase change only logs a warning.
     */
    public void pressContinue()
    {
        if (!continuePressed)
        {
            Log.d("Sending continue message");

            continuePressed = true;
            sendMessageHelper.sendPlay(PlayCommand.CONTINUE, dataProvider.getCurrentPlayer().getPid(), table.getTid());

            setCurrentTurn(mySide.reverse(), true);
        }
        else
        {
            Log.w("Aborting contiue message - already sent");
        }
    }

    @Override
    protected void onMyTimeExpired()
    {
        // Runs the base handling first; on the score screen the timeout also presses continue.
        super.onMyTimeExpired();

        if (phase == Phase.SHOW_SCORE)
            pressContinue();
    }

    @Override
    public void addOnGameStateChangedListener(OnGameStateChangedListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeOnGameStateChangedListener(OnGameStateChangedListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener listener)
    {
        if (!statusListeners.contains(listener))
            statusListeners.add(listener);
    }

    @Override
    public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener listener)
    {
        statusListeners.remove(listener);
    }
}
