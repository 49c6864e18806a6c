package com.ibm.servicestation.utils;

/**
 * String helpers.
 */
public class StringHelper {

	/** Separator of the elements joined by {@link #strToArray(String[])}. */
	public static final String SEPARATOR = ",";

	private StringHelper() {
	}

	/**
	 * Joins the strings into the one-string array form used for label arguments (e.g. of a
	 * Health): the elements separated by {@link #SEPARATOR}. Returns null for null.
	 */
	public static String strToArray(String[] strings) {
		if (strings == null) {
			return null;
		}
		return String.join(SEPARATOR, strings);
	}
}
