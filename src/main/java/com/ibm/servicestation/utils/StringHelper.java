package com.ibm.servicestation.utils;

/**
 * String helpers.
 */
public class StringHelper {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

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
