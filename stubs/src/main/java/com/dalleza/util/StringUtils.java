/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util;

import java.util.StringTokenizer;

public class StringUtils
{
	/**
	 * Splits s at any of the delimiter characters, e.g. "a@x;b@y" with ";" gives {"a@x", "b@y"}.
	 * Empty tokens are dropped; a null string gives an empty array.
	 */
	public static String[] toStringArray(String s, String delimiters)
	{
		if (s == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(s, delimiters);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = st.nextToken();
		return result;
	}
}
