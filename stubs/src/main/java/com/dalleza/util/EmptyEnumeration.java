/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration with no elements.
 */
public class EmptyEnumeration implements Enumeration
{
	public boolean hasMoreElements()
	{
		return false;
	}

	public Object nextElement()
	{
		throw new NoSuchElementException();
	}
}
