/*
 * Wires three social network clients (Facebook, Twitter and Google Plus) into one
 * SocialNetworkManager fragment and reports login results to a single
 * SocialManagerOnCompleteListener. The constructor reuses the fragment found under
 * SOCIAL_NETWORK_TAG or creates and adds it, registering this object for the init callback or
 * directly as each network's login listener. Once initialized, authViaNetwork starts a login, and
 * onLoginSuccess turns a finished login into token and secret values for the caller.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseApplication;
import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialManager implements SocialNetworkManager.OnInitializationCompleteListener,
        OnLoginCompleteListener {
    /**
     * Shared by every method here; set once in the constructor, either found by tag or newly
     * created.
     */
    private SocialNetworkManager socialNetworkManager;
    /**
     * Receives every result; it is never checked for null, so a null listener fails on the first
     * callback.
     */
    private SocialManagerOnCompleteListener onLoginListener;

    public static final String SOCIAL_NETWORK_TAG = "soc_network_tag";
    /**
     * Read once when the class loads, so BaseApplication's instance must exist before
     * SocialManager is first touched.
     */
    private static final String TWITTER_CONSUMER_KEY = BaseApplication.getInstance().getTwitterKey();
    private static final String TWITTER_CONSUMER_SECRET_KEY = BaseApplication.getInstance()
            .getTwitterSecretKey();
    private static final String TWITTER_REDIRECT_URI = BaseApplication.getInstance()
            .getTwitterRedirectURI();

    public interface SocialManagerOnCompleteListener {
        void onNetworksInitialized();

        void onLoginSuccess(int socialNetworkId, String token, String secret);

        void onLoginError();
    }

    public SocialManager(final AppCompatActivity activity, final SocialManagerOnCompleteListener listener) {
        onLoginListener = listener;
        // Looking up by tag lets a recreated activity reuse the existing fragment instead of
        // adding a second one.
        socialNetworkManager = (SocialNetworkManager) activity.getSupportFragmentManager()
                .findFragmentByTag(SOCIAL_NETWORK_TAG);

        if (socialNetworkManager == null) {
            socialNetworkManager = new SocialNetworkManager();

            // Networks are added before the fragment is committed, so they are present when the
            // manager initializes.
            initSocNetworks(activity);

            activity.getSupportFragmentManager().beginTransaction().add(socialNetworkManager, SOCIAL_NETWORK_TAG)
                    .commit();
            socialNetworkManager.setOnInitializationCompleteListener(this);
        } else {
            // A found fragment with no initialized networks gets its networks added again and
            // waits for the init callback like a fresh one.
            if (socialNetworkManager.getInitializedSocialNetworks().isEmpty()) {
                initSocNetworks(activity);
                socialNetworkManager.setOnInitializationCompleteListener(SocialManager.this);
            } else {
                // Already initialized, so no init callback is awaited; onNetworksInitialized is
                // not sent on this path, only the login listeners are attached.
                for (SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
                    socialNetwork.setOnLoginCompleteListener(SocialManager.this);
                }
            }
        }
    }

    private void initSocNetworks(final Activity activity) {
        List<String> fbScope = new ArrayList<>();
        // Permissions requested from Facebook at login.
        fbScope.addAll(Arrays.asList("public_profile", "email"));
        FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(socialNetworkManager, activity, fbScope);
        socialNetworkManager.addSocialNetwork(fbNetwork);

        ZenberelTwitterSocialNetwork tNetwork = new ZenberelTwitterSocialNetwork(socialNetworkManager, activity,
                TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET_KEY, TWITTER_REDIRECT_URI);

        socialNetworkManager.addSocialNetwork(tNetwork);

        ZenberelGooglePlusSocialNetwork gpNetwork = new ZenberelGooglePlusSocialNetwork(socialNetworkManager, activity);
        socialNetworkManager.addSocialNetwork(gpNetwork);
    }

    public void authViaNetwork(int socNetworkId) {
        // The lookup result is used without a null check, so the id must belong to an added
        // network.
        SocialNetwork network = socialNetworkManager.getSocialNetwork(socNetworkId);
        // Network id 0 never starts a login. A login is also skipped when the network is already
        // connected; the success callback is then sent right away.
        if (!network.isConnected() && socNetworkId != 0) {
            network.requestLogin();
        } else if (socNetworkId != 0) {
            onLoginSuccess(socNetworkId);
        }
    }

    public void logoutFromNetwork(int socNetworkId) {
        SocialNetwork network = socialNetworkManager.getSocialNetwork(socNetworkId);
        network.logout();
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        for (SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
            // Listeners are attached before notifying the caller, so a login started from
            // onNetworksInitialized reports back here.
            socialNetwork.setOnLoginCompleteListener(this);
        }
        onLoginListener.onNetworksInitialized();
    }

    @Override
    public void onLoginSuccess(int socialNetworkID) {
        Log.d("SocialManager", "onLoginSuccess=" + socialNetworkID);
        // Networks 1 and 4 hand over their access token directly; network 3 needs an ID token request
        if (socialNetworkID == 1 || socialNetworkID == 4) {
            // Token and secret come straight from the network's stored access token, read twice
            // through the manager.
            onLoginListener.onLoginSuccess(socialNetworkID,
                    socialNetworkManager.getSocialNetwork(socialNetworkID).getAccessToken().token,
                    socialNetworkManager.getSocialNetwork(socialNetworkID).getAccessToken().secret
            );
        } else if (socialNetworkID == 3) {
            ZenberelGooglePlusSocialNetwork googlePlusSocialNetwork = (ZenberelGooglePlusSocialNetwork) socialNetworkManager
                    .getSocialNetwork(socialNetworkID);
            // Asynchronous: the caller gets the requested ID token rather than the login token,
            // and a failed request maps to onLoginError. Any id other than 1, 3 or 4 only logs and
            // sends no callback.
            googlePlusSocialNetwork.requestIdToken(new OnRequestAccessTokenCompleteListener() {
                @Override
                public void onRequestAccessTokenComplete(int socialNetworkID, AccessToken accessToken) {
                    onLoginListener.onLoginSuccess(socialNetworkID, accessToken.token, accessToken.secret);
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    onLoginListener.onLoginError();
                }
            });
        }
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        Log.d("SocialManager", "onLoginSuccess=" + socialNetworkID);
        onLoginListener.onLoginError();
    }
}
