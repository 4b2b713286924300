package com.zenberel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the most recent lines written through Log and writes them to a file in the cache
 * directory, whole or cut to the last LIMIT_CHARS characters, for sending to support.
 */
public class AdvancedLogger {
	private static final int MAX_LINES = 5000;
	private static final int LIMIT_CHARS = 64 * 1024;
	private static final String LEVELS = "??VDIWEA";
	private static final ArrayDeque<String> lines = new ArrayDeque<>();

	static synchronized void add(int priority, String tag, String msg) {
		String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		lines.addLast(time + " " + LEVELS.charAt(priority) + "/" + tag + ": " + msg);
		if (lines.size() > MAX_LINES) lines.removeFirst();
	}

	public static File getCombinedLog(Context context) throws IOException {
		return write(context, "combined.log", Integer.MAX_VALUE);
	}

	public static File getCombinedLogWithLimits(Context context) throws IOException {
		return write(context, "combined-limited.log", LIMIT_CHARS);
	}

	private static synchronized File write(Context context, String name, int limit) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) sb.append(line).append('\n');
		File file = new File(context.getCacheDir(), name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.append(sb, Math.max(0, sb.length() - limit), sb.length());
		}
		return file;
	}
}
