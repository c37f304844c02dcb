package com.telledex.android.mdm.util;

/**
 * This class provides a method to safely turn null Strings into empty Strings.
 *
 */
public class StringNullConverter {
	/**
	 * Returns the same string except if the string is null. In this case, an empty string will be returned.
	 * 
	 * @param input	the string to be treated.
	 * @return		the string itself as long as it was NOT null. Then, the empty string will be returned.
	 */
	public static String convert (String input) {
		String result = input;
		if(input == null) {
			result = "";
		}
		return result;
	}
}
