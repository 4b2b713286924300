// Stand-in for ASNE's SocialNetworkManager (com.github.gorbin.asne, not served): a fragment holding the networks by id.
package com.github.gorbin.asne.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocialNetworkManager extends Fragment {
    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private final Map<Integer, SocialNetwork> networks = new LinkedHashMap<>();
    private OnInitializationCompleteListener onInitializationCompleteListener;
    private boolean initialized;

    /** The networks count as initialized once the fragment is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = true;
        if (onInitializationCompleteListener != null) onInitializationCompleteListener.onSocialNetworkManagerInitialized();
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        onInitializationCompleteListener = listener;
        if (initialized) listener.onSocialNetworkManagerInitialized();
    }

    public void addSocialNetwork(SocialNetwork network) {
        networks.put(network.getID(), network);
    }

    public SocialNetwork getSocialNetwork(int id) {
        return networks.get(id);
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return initialized ? new ArrayList<>(networks.values()) : Collections.emptyList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (SocialNetwork network : networks.values()) network.onActivityResult(requestCode, resultCode, data);
    }
}
