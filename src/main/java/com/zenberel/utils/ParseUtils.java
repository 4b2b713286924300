package com.zenberel.utils;

/**
 * Reads loosely typed server values: "1", "true", "yes", true or a non-zero number mean true.
 */
public class ParseUtils {
	public static boolean objToBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		if (value == null) return false;
		String s = value.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y");
	}
}
