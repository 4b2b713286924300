package com.zenberel.backgammon.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gccolony.backgammon.R;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * The resign dialog: resign the match at once, or offer the opponent to resign this game (single or
 * gammon), which waits for the opponent's consent.
 */
public class GameDialogHelper {
	public void showResignDialog(final Player me, final BaseTable table, Activity context, final SendMessageHelper helper, final StatusLine line) {
		final PlayCommand[] commands = {PlayCommand.RESIGN, PlayCommand.RESIGN_CUR, PlayCommand.RESIGN_DBL};
		String[] items = {context.getString(R.string.resign_match), context.getString(R.string.resign_game), context.getString(R.string.resign_gammon)};
		new AlertDialog.Builder(context).setTitle(R.string.MB_RESIGN).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				helper.sendPlay(commands[which], me.getPid(), table.getTid());
				if (commands[which] != PlayCommand.RESIGN) {
					line.displayMessage(com.syvavex.base.R.string.PLAY_WAIT_CONFIRM_OR_KEEP_PLAYING);
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}
}
