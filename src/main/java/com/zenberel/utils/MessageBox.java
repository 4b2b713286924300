/*
 * Shows a titled message with a single OK option through Messenger, by one of two routes.
 * Overloads without a Context build the message and post it to the shared Messenger, using the
 * application instance for strings. Overloads taking a Context build the message and show it on
 * that Context directly. The int overloads resolve string resource IDs first and delegate to the
 * matching String version.
 */
package com.zenberel.utils;

import android.content.Context;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;

public class MessageBox {
	/**
	 * The application instance serves as the Context for resource lookups when the caller gives
	 * none.
	 */
	private static Context getContext() {
		return BaseApplication.getInstance();
	}

	public static final void show(String title, String message) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.addOption(getContext().getString(R.string.ok), null);
		Messenger.getInstance().postMessage(builder.create());
	}

	public static final void show(Context currentContext, String title, String message) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.addOption(currentContext.getString(R.string.ok), null);
		// This is shown on the given Context via showDialog instead of being handed to
		// Messenger.postMessage.
		builder.create().showDialog(currentContext);
	}

	public static final void show(Context currentContext, int title, String message) {
		show(currentContext, currentContext.getString(title), message);
	}
	
	public static final void show(Context currentContext, String title, int message) {
		show(currentContext, title, currentContext.getString(message));
	}
	
	public static final void show(Context currentContext, int title, int message) {
		show(currentContext, currentContext.getString(title), currentContext.getString(message));
	}

	public static final void show(int title, String message) {
		show(getContext().getString(title), message);
	}

	public static final void show(String title, int message) {
		show(title, getContext().getString(message));
	}

	public static final void show(int title, int message) {
		show(getContext().getString(title), getContext().getString(message));
	}
}
