package com.telledex.android.mdm.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This utility offers methods to convert exceptions into strings with proper formatting.
 *
 */
public class StackTraceUtility {
	/**
	 * Converts an exception into a string.
	 * 
	 * @param e		the exception to be converted.
	 * @return		the string containing all the exception's information.
	 */
	public static synchronized String getStackTraceAsString(Exception e) {
		String result = null;
		
		prologue();

		e.printStackTrace(printWriter);
		
		printWriter.flush();
		result = stringWriter.toString();
		stringWriter.flush();
		
		epilogue();
		
		return result;
	}
	
	private static StringWriter stringWriter;
	private static PrintWriter printWriter;

	private static void prologue() {
		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
	}

	private static void epilogue() {
		try {
			stringWriter.close();
			printWriter.close();
		} catch (IOException e) {
			//this should never occur
		}
	}
}
