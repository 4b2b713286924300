/*
 * Produces a per-installation identifier that is generated once, stored in a file in the app's
 * files directory, then read back and cached in memory. The value comes, in order of preference,
 * from the Android ID, the telephony device ID, or a random UUID. The first two are hashed into
 * name-based UUIDs, and each result is prefixed with a tag naming its source.
 */
package com.zenberel.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UDID {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * This method is synchronized, so concurrent first calls in the process cannot both generate
	 * and write the file. Any I/O failure is rethrown unchecked.
	 */
	public synchronized static String id() {
		if (sID == null) {
			File installation = new File(BaseApplication.getInstance().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		String uid = null;
		try {
			String androidid = Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), "android_id");
			// An empty Android ID, or one equal to the fixed constant, falls through to the device
			// ID.
			if (TextUtils.isEmpty(androidid) == false && "9774d56d682e549c".equals(androidid) == false) {
				uid = "androidid|" + UUID.nameUUIDFromBytes(androidid.getBytes("utf8")).toString();
			} else {
				TelephonyManager tm = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				if (deviceId != null) {
					uid = "androidimei|" + UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
				}
			}
		} catch (Exception ignored) {
		}

		// Any exception above, or a null device ID, leaves uid null and falls back to a random
		// UUID. That UUID is new each time the file has to be created.
		if (uid == null) {
			uid = "androidguid|" + UUID.randomUUID().toString();
		}
		Log.d("UDID", "Device udid is " + uid);
		FileOutputStream out = new FileOutputStream(installation);
		out.write(uid.getBytes());
		out.close();
	}
}
