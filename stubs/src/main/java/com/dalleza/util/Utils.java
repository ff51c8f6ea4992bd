/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util;

public class Utils
{
	/**
	 * Sleeps for the given time; an interrupt ends the sleep early without throwing.
	 */
	public static void Wait(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean Equals(String a, String b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
