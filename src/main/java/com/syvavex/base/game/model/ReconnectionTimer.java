/*
 * Counts down a reconnection window for a table on the main thread and sends the server's timeout
 * and wait commands. Each startTimer call records a start time under its key, and the countdown
 * always measures from the oldest recorded start. The one-second loop in timerLoop calls step,
 * notifies listeners, and switches to a 4-second poll once the limit passes. The loop stops only
 * when every key has been removed. takeWin, abortGame and waitAgain act for the data provider's
 * current player and set commandSent, which isCommandSent exposes.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.network.TableOpMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.model.Player;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReconnectionTimer {
    public enum TimerType {
        NORMAL(0),
        SHORT(1);

        public final int value;

        TimerType(int value) {
            this.value = value;
        }

        /**
         * Returns null for an unknown value; setType turns that null into NORMAL.
         */
        public static TimerType fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                TimerType type = values()[i];
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public interface OnTimerTickListener {
        void onTimerTick();
        void onTimerReady();
    }
    /**
     * Two minutes, 120000 ms. Each timer copies this value in its constructor, so changing it
     * affects only timers built afterwards.
     */
    private static long RECONNECTION_LIMIT_MS = 2 * 60 * 1000;

    public static void setDefaultReconnectionTime(long time) {
        RECONNECTION_LIMIT_MS = time;
    }

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
    private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(client);

    private TimerType type;
    private boolean ready;

    private boolean timerRunning;
    private final Map<Integer, Long> starts;
    private long timeElapsed;
    private long timeLimitMs;

    private boolean pm;

    private boolean commandSent;

    private int myPid;
    private int myTid;

    private Runnable timerLoop = new Runnable() {
        @Override
        public void run() {
            // Past the limit, every run sends the PM check or the R_TIMO service request again,
            // every 4 seconds, until stopTimer clears the loop.
            if (!step()) {
                // Time is up: ask the server to check the timeout, then poll less often
                if (isPm()) {
                    sendMessageHelper.sendPlay(PlayCommand.CHECK_TIME, myPid, myTid);
                } else {
                    sendMessageHelper.sendService(SendMessageHelper.ServiceType.R_TIMO, 0, myTid);
                }
                mainThreadHandler.postDelayed(this, 4000);
            } else {
                mainThreadHandler.postDelayed(this, 1000);
            }
            // Listeners are notified after the next run is already posted, so a listener that
            // stops the timer cancels that run.
            notifyListeners();
        }
    };

    private List<OnTimerTickListener> listeners = new LinkedList<>();

    public ReconnectionTimer(int pid, int tid) {
        this.myPid = pid;
        this.myTid = tid;
        timeLimitMs = RECONNECTION_LIMIT_MS;
        starts = new HashMap<>();
    }

    public TimerType getType() {
        return type;
    }

    public void setType(TimerType type) {
        if (type == null) {
            type = TimerType.NORMAL;
        }
        this.type = type;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // Listeners hear only the switch to ready, not a reset to false.
        if (ready) {
            for (OnTimerTickListener listener : listeners) {
                listener.onTimerReady();
            }
        }
    }

    /**
     * Calling again with the same key overwrites that key's start time. While running, the call
     * only records the start and does not restart the loop or reset timeElapsed.
     */
    public void startTimer(int gidTid) {
        starts.put(gidTid, System.currentTimeMillis());
        if (timerRunning) {
            return;
        }
        timerRunning = true;
        timeElapsed = 0;
        // Removing first keeps a single pending copy of the loop on the handler.
        mainThreadHandler.removeCallbacks(timerLoop);
        mainThreadHandler.postDelayed(timerLoop, 1000);
    }

    public boolean isStopped() {
        return starts.size() == 0;
    }

    /**
     * The loop keeps running while any other key still has a start time.
     */
    public void stopTimer(int gidTid) {
        starts.remove(gidTid);
        if (starts.size() == 0) {
            if (!timerRunning) {
                return;
            }
            timerRunning = false;
            mainThreadHandler.removeCallbacks(timerLoop);
        }
    }

    public void stopTimer() {
        // Iterates over a copy of the keys, since stopTimer(key) removes entries from starts and
        // would break an iteration over the live key set.
        for (int key : new LinkedList<>(starts.keySet())) {
            stopTimer(key);
        }
    }

    public boolean isPm() {
        return pm;
    }

    public void setPm(boolean pm) {
        this.pm = pm;
    }

    /**
     * Returns true while time remains. Otherwise it clamps timeElapsed to the limit so
     * getSecondsRemaining reports 0.
     */
    private boolean step() {
        timeElapsed = System.currentTimeMillis() - getOldestStartTime();
        if (timeLimitMs > timeElapsed) {
            return true;
        } else {
            timeElapsed = timeLimitMs;
            return false;
        }
    }

    private long getOldestStartTime() {
        Long min = null;
        for (Map.Entry<Integer, Long> entry : starts.entrySet()) {
            Integer gid = entry.getKey();
            long time = entry.getValue();
            if (min == null || min > time) {
                min = time;
            }
        }
        // An empty map yields 0, the epoch, so any elapsed time then exceeds the limit.
        return min != null ? min : 0L;
    }

    public int getSecondsRemaining() {
        // Rounds to the nearest second. For example, 119400 ms elapsed of 120000 leaves 600 ms,
        // 0.6, which reports 1. Before the first tick timeElapsed is 0, giving the full 120.
        return (int) Math.round((timeLimitMs - timeElapsed) / 1000d);
    }

    private void notifyListeners() {
        for (OnTimerTickListener listener : listeners) {
            listener.onTimerTick();
        }
    }

    public void addOnTimerTickListener(OnTimerTickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnTimerTickListener(OnTimerTickListener listener) {
        listeners.remove(listener);
    }

    private void setCommandSent() {
        commandSent = true;
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commandSent = false;
            }
        }, 15000);
    }

    public boolean isCommandSent() {
        return commandSent;
    }

    /**
     * Fails with a message holding the connection state and the player or table counts, so a crash
     * report shows what was missing.
     */
    private void checkValidity(Player player) {
        if (player == null) {
            throw new NullPointerException("No current player, "+client.isConnected()+" "+client.getDataProvider().getPlayersList().size()+" "+client.getDataProvider().getCurrentPlayerPid());
        }
        if (player.getTable() == null) {
            throw new NullPointerException("No table "+client.isConnected()+" "+client.getDataProvider().getTables().size());
        }
    }

    public void takeWin() {
        Player currentPlayer = client.getDataProvider().getCurrentPlayer();
        checkValidity(currentPlayer);
        sendMessageHelper.sendTableOp(currentPlayer.getPid(), currentPlayer.getTable().getTid(), isPm() ? TableOpMode.WIN_PM : TableOpMode.WIN_R);
        commandSent = true;
    }

    public void abortGame() {
        Player currentPlayer = client.getDataProvider().getCurrentPlayer();
        checkValidity(currentPlayer);
        sendMessageHelper.sendTableOp(currentPlayer.getPid(), currentPlayer.getTable().getTid(), isPm() ? TableOpMode.ABORT_PM : TableOpMode.ABORT_R);
        commandSent = true;
    }

    public void waitAgain() {
        Player currentPlayer = client.getDataProvider().getCurrentPlayer();
        checkValidity(currentPlayer);
        sendMessageHelper.sendService(isPm() ? SendMessageHelper.ServiceType.PM_WAIT : SendMessageHelper.ServiceType.R_WAIT, 0, currentPlayer.getTable().getTid());
        commandSent = true;
    }
}
