/*
 * Holds the current game-server connection state and pushes every change to the registered
 * listeners. Callers add and remove entries directly in the map returned by getListeners, keyed by
 * a string they choose.
 */
package com.syvavex.base.game.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** State of the game-server connection; every registered listener hears each new state. */
public class ConnectionStateModel {

    public enum STATE { CONNECTED_STATE, RECONNECT_STATE, DISCONNECTED_STATE }

    public interface OnChangeConnectionStateListener {
        void onStateUpdate(STATE state);
    }

    /**
     * Weak references do not keep a listener alive; a collected one is skipped, but its entry
     * stays in the map.
     */
    private final Map<String, WeakReference<OnChangeConnectionStateListener>> listeners = new HashMap<>();

    private STATE state = STATE.CONNECTED_STATE;

    public Map<String, WeakReference<OnChangeConnectionStateListener>> getListeners() {
        return listeners;
    }

    public STATE getState() {
        return state;
    }

    /**
     * Notifies on every call, even when the state is unchanged.
     */
    public void setState(STATE state) {
        this.state = state;
        // a listener may unregister itself (activity finished) while it is told
        for (WeakReference<OnChangeConnectionStateListener> ref : new ArrayList<>(listeners.values())) {
            OnChangeConnectionStateListener listener = ref.get();
            if (listener != null) listener.onStateUpdate(state);
        }
    }
}
