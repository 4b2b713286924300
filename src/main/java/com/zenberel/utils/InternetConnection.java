package com.zenberel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavex.base.R;

/**
 * Checks the device's network connection and tells the user when there is none.
 */
public class InternetConnection {
	public static final InternetConnection instant = new InternetConnection();

	public static InternetConnection getInstant() {
		return instant;
	}

	/**
	 * Returns true, after showing a message, when the device has no connected network.
	 */
	public boolean notifyUserIfNoConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) return false;
		MessageBox.show(context, R.string.error, R.string.login_connection_error);
		return true;
	}
}
