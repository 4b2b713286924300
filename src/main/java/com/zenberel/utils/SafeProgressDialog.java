package com.zenberel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Shows a ProgressDialog, or returns null instead of failing when the Activity is finishing or its
 * window is gone.
 */
public class SafeProgressDialog {
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) return null;
		try {
			return ProgressDialog.show(context, title, message);
		} catch (WindowManager.BadTokenException e) {
			Log.w("Cannot show progress dialog", e);
			return null;
		}
	}
}
