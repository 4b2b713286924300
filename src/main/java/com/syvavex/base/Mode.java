/*
 * Tracks the room's current mode in a static field that starts at FULL. refreshMode sends an
 * asynchronous server request, and its answer may switch the mode and run onChange.
 */
package com.syvavex.base;

import com.syvavex.base.data.model.mode.ModeResponse;
import com.syvavex.base.data.network.NetworkClient;
import com.syvavex.base.httpserver.HTTPClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the room offers this player: FULL (ticket tables too) or ONLY_FREE. The server tells it
 * through refreshMode (api.plx do=mode).
 */
public enum Mode {
    FULL, ONLY_FREE;

    public static Mode currentMode = FULL;

    /** Run on the main thread when an answer of refreshMode changes the mode (the main hall follows it). */
    public static Runnable onChange;

    public static final Companion Companion = new Companion();

    public static Mode getCurrentMode() {
        return currentMode;
    }

    public static void setCurrentMode(Mode mode) {
        currentMode = mode;
    }

    /** Asks the server for the mode of the current user, whose session must be set; an unknown answer keeps the mode. */
    public static void refreshMode() {
        HTTPClient client = HTTPClient.Companion.getInstance();
        // Sends the user, the session, the action "mode" and the game id as text. Game.getInstance
        // needs BaseApplication to be started already.
        NetworkClient.Companion.getInstance().getApi().refreshMode(client.getUser(), client.getSession(), "mode",
                String.valueOf(Game.getInstance().getGameId())).enqueue(new Callback<ModeResponse>() {
            @Override
            public void onResponse(Call<ModeResponse> call, Response<ModeResponse> response) {
                ModeResponse body = response.body();
                // A missing body, as on an HTTP error answer, leaves the mode as it was.
                if (body == null) return;
                for (Mode mode : values())
                    if (mode.name().equalsIgnoreCase(body.getMode()) && mode != currentMode) {
                        currentMode = mode;
                        if (onChange != null) onChange.run();
                    }
            }

            @Override
            public void onFailure(Call<ModeResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Gives Kotlin-style access to the current mode.
     */
    public static final class Companion {
        public Mode getCurrentMode() {
            return currentMode;
        }
    }
}
