// Stand-in for ASNE's OnRequestAccessTokenCompleteListener (com.github.gorbin.asne, not served).
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.AccessToken;

public interface OnRequestAccessTokenCompleteListener {
    void onRequestAccessTokenComplete(int socialNetworkID, AccessToken accessToken);

    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
