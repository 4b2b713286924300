/*
 * Identifies the Android backgammon game to the base Game framework by an app identifier built
 * from the installed package's version name, and by a fixed game id.
 */
package com.zenberel.backgammon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syvavex.base.Game;

public class Backgammon extends Game {

	
	@Override
	public String getAppIdentifier() {
		// Stays "?" if the package lookup fails, which gives "backgammon-android-?".
		String versionName = "?";
		try {
			Context appContext = BackgammonApplication.getInstance();
			String appName = appContext.getPackageName();
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appName, 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return "backgammon-android-" + versionName;
	}

	@Override
	public int getGameId() {
		return 5;
	}
}
