/*
 * Picks between a build-time substituted value and a default when substitution never happened.
 */
package com.lorvozo.android.util;

public class PreprocessorUtils
{
	public static String getPreprocessedString(String preprocessed, String token, String defaultValue)
	{
		// If preprocessed is still the literal "${token}", e.g. "${port}" for token "port", the
		// placeholder was left unreplaced, so defaultValue is returned.
		return (!preprocessed.equals("${" + token + "}")) ? preprocessed : defaultValue;
	}

	public static int getPreprocessedInt(String preprocessed, String token, int defaultValue)
	{
		// A substituted non-numeric value makes parseInt throw NumberFormatException.
		return (!preprocessed.equals("${" + token + "}")) ? Integer.parseInt(preprocessed) : defaultValue;
	}

	public static boolean getPreprocessedBoolean(String preprocessed, String token, boolean defaultValue)
	{
		return (!preprocessed.equals("${" + token + "}")) ? Boolean.parseBoolean(preprocessed) : defaultValue;
	}

}
