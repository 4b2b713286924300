// Stand-in for ASNE's SocialNetwork (com.github.gorbin.asne, not served): one social sign-in, answering through its login listener.
package com.github.gorbin.asne.core;

import android.content.Intent;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;

public abstract class SocialNetwork {
    protected OnLoginCompleteListener onLoginCompleteListener;

    /** The id SocialNetworkManager.getSocialNetwork(int) finds this network by. */
    public abstract int getID();

    public abstract boolean isConnected();

    /** Answers through onLoginCompleteListener: onLoginSuccess(getID()) or onError(getID(), ...). */
    public abstract void requestLogin();

    public abstract void logout();

    public abstract AccessToken getAccessToken();

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        onLoginCompleteListener = listener;
    }

    /** Results of activities the network started, passed on by SocialNetworkManager. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
