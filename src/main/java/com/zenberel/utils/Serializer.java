/*
 * Converts Serializable objects to and from bytes with Java object streams. It also persists them
 * as files named after a key in the app's private files directory. The in-memory methods wrap any
 * failure in the unchecked SerializationException. The file methods log errors and carry on,
 * writing nothing or returning null.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

abstract public class Serializer {
	/**
	 * This wrapper is unchecked, so callers of serialize and deserialize need no checked-exception
	 * handling.
	 */
	public static class SerializationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SerializationException(Throwable cause) {
			super(cause);
		}
	}

	public static byte[] serialize(Serializable obj) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutput o = new ObjectOutputStream(b);
			o.writeObject(obj);
			byte[] bytes = b.toByteArray();
			o.close();
			b.close();
			return bytes;
		} catch (Exception e) {
			throw new SerializationException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T deserialize(byte[] bytes) {
		try {
			ByteArrayInputStream b = new ByteArrayInputStream(bytes);
			ObjectInput o = new ObjectInputStream(b);
			T restored = (T) o.readObject();
			b.close();
			o.close();
			return restored;
		} catch (Exception e) {
			throw new SerializationException(e);
		}
	}

	// File operations
	private static File getStorageFile(Context context, String uid) {
		// For example, key "profile" maps to profile.data inside the app's internal files
		// directory.
		return new File(context.getFilesDir(), uid + ".data");
	}

	static public void serializeToFile(Context context, Serializable obj, String key) {
		// Passing null deletes the stored file instead of writing, so restoreFromFile for that key
		// then returns null.
		if (obj == null) {
			getStorageFile(context, key).delete();
			return;
		}

		OutputStream stream = null;
		ObjectOutputStream so = null;

		try {
			stream = new BufferedOutputStream(new FileOutputStream(getStorageFile(context, key)));
			so = new ObjectOutputStream(stream);
			so.writeObject(obj);
		} catch (IOException e) {
			Log.e("Cannot serialize object: " + key, e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (so != null) {
					so.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	static public Serializable restoreFromFile(Context context, String key) {

		File storageFile = getStorageFile(context, key);
		// A missing file yields null without logging. A read or class failure is logged and also
		// yields null, so callers cannot tell the two apart.
		if (!storageFile.exists()) {
			return null;
		}

		Serializable result = null;
		ObjectInputStream oi = null;
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(storageFile));
			oi = new ObjectInputStream(stream);
			result = (Serializable) oi.readObject();
		} catch (Exception e) {
			Log.e("Cannot restore serialized object: " + key, e);
		} finally {
			try {
				stream.close();
				oi.close();
			} catch (Exception ignored) {
			}
		}
		return result;
	}
}
