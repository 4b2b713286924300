/*
 * Builds the end-of-game dialog; sharing goes through Sharing.shareGameResults with the object
 * given at construction.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syvavex.base.R;
import com.syvavex.base.utils.Sharing;

/**
 * The game results dialog: a title, the result text, OK and, when there is something to share, a
 * button that shares the results.
 */
public class ResultsActivity extends AlertDialog {
	public ResultsActivity(Context context, String title, String message, final Sharing.SharingObject sharingObject) {
		super(context);
		setTitle(title);
		setMessage(message);
		// A null listener means OK only closes the dialog.
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		// Without a sharing object the neutral Share button is never added.
		if (sharingObject != null) {
			setButton(BUTTON_NEUTRAL, context.getString(R.string.share_button_title), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs on the tap; the dialog closes as it does for any AlertDialog button.
					Sharing.shareGameResults(sharingObject);
				}
			});
		}
	}
}
