/*
 * Google sign-in as network id 3, with the Google ID token serving as the access token.
 * requestLogin has GoogleSingInComponent build its client and start sign-in. The answer arrives
 * through onActivityResult, which passes only the sign-in request code on to the component. The
 * component's callback stores the token and reports success or error. getAccessToken and
 * requestIdToken read that stored token without contacting Google.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.syvavex.base.authorization.activities.LoginActivity;
import com.syvavex.base.ui.component.GoogleSingInComponent;

/** Google sign-in (network id 3) through GoogleSingInComponent; its ID token is the access token. */
public class ZenberelGooglePlusSocialNetwork extends SocialNetwork {
    public static final int ID = 3;
    private final GoogleSingInComponent component;
    private String idToken;

    public ZenberelGooglePlusSocialNetwork(SocialNetworkManager manager, Activity activity) {
        // The activity must be an AppCompatActivity, otherwise this cast throws ClassCastException
        // when the network is created.
        component = new GoogleSingInComponent((AppCompatActivity) activity);
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public boolean isConnected() {
        return idToken != null;
    }

    @Override
    public void requestLogin() {
        // The client is rebuilt on every login request, before signIn uses it.
        component.buildGoogleSignInClient();
        component.signIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager passes every activity result to all networks, so codes other than the
        // sign-in one are ignored here.
        if (requestCode != LoginActivity.RC_SIGN_IN) return;
        component.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data), token -> {
            // Stored before the null check, so a sign-in without a token also clears an earlier
            // token and isConnected turns false.
            idToken = token;
            if (token != null) onLoginCompleteListener.onLoginSuccess(ID);
            else onLoginCompleteListener.onError(ID, "login", "no ID token", null);
            // The component takes a Kotlin function, so the lambda must return Unit.
            return kotlin.Unit.INSTANCE;
        });
    }

    public void requestIdToken(OnRequestAccessTokenCompleteListener listener) {
        // Answers at once with whatever token is stored, which may be null; this never starts a
        // sign-in and never calls onError.
        listener.onRequestAccessTokenComplete(ID, getAccessToken());
    }

    @Override
    public void logout() {
        // Clears only the local token; the Google sign-in client is not signed out here.
        idToken = null;
    }

    @Override
    public AccessToken getAccessToken() {
        // Always returns a new AccessToken, even when not connected; its token is then null, so
        // callers check isConnected first.
        return new AccessToken(idToken, null);
    }
}
