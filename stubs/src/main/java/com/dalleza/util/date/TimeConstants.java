/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util.date;

/**
 * Durations in milliseconds.
 */
public interface TimeConstants
{
	long SECOND = 1000L;
}
