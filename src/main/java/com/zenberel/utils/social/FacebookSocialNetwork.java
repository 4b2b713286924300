/*
 * Wraps Facebook SDK login as the social network with id 4, keeping only the resulting token
 * string. requestLogin registers a callback on the shared CallbackManager and clicks a hidden
 * LoginButton to start the SDK login. The SDK's answer comes back through the host's activity
 * result, which must reach onActivityResult so the callback fires. The callback then stores the
 * token and reports success or error to onLoginCompleteListener.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;

import java.util.List;

/** Facebook sign-in (network id 4) with the given permissions through the SDK's login button. */
public class FacebookSocialNetwork extends SocialNetwork {
    public static final int ID = 4;
    private final Activity activity;
    private final List<String> permissions;
    /**
     * One manager per network, so callbacks registered by every requestLogin call are reached by
     * the results that onActivityResult passes in.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private AccessToken accessToken;

    public FacebookSocialNetwork(SocialNetworkManager manager, Activity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public boolean isConnected() {
        // True only between a successful login callback and logout.
        return accessToken != null;
    }

    @Override
    public void requestLogin() {
        // The button is never added to a layout; it exists only so performClick can start the SDK
        // login with the given permissions.
        LoginButton button = new LoginButton(activity);
        button.setPermissions(permissions.toArray(new String[0]));
        button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Only the token string is kept; the secret stays null because Facebook gives
                // none.
                accessToken = new AccessToken(result.getAccessToken().getToken(), null);
                // onLoginCompleteListener must be set through setOnLoginCompleteListener before
                // the result arrives, or these callbacks fail on a null listener.
                onLoginCompleteListener.onLoginSuccess(ID);
            }

            @Override
            public void onCancel() {
                onLoginCompleteListener.onError(ID, "login", "cancelled", null);
            }

            @Override
            public void onError(FacebookException error) {
                onLoginCompleteListener.onError(ID, "login", error.getMessage(), null);
            }
        });
        button.performClick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the callback registered in requestLogin never runs, so login
        // neither succeeds nor fails.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void logout() {
        // Forgets only the locally held token; nothing here ends the SDK's own session.
        accessToken = null;
    }

    @Override
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
