/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util.ini;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Properties layered over a set of defaults (which may be null), loaded from a resource bundle, a
 * properties file or "key=value" strings. A missing key answers null, as with Properties.
 * The third argument of each constructor is not used: every caller passes null.
 */
public class InitProperties extends Properties
{
	static final long serialVersionUID = 3180523437281447346L;

	/**
	 * All the keys of the bundle.
	 */
	public InitProperties(Properties defaults, ResourceBundle bundle, Object unused)
	{
		super(defaults);
		for (Enumeration e = bundle.getKeys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			put(key, bundle.getString(key));
		}
	}

	/**
	 * The properties file of that name; a missing file throws.
	 */
	public InitProperties(Properties defaults, String fileName, Object unused) throws IOException
	{
		super(defaults);
		InputStream in = new FileInputStream(fileName);
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * One "key=value" string each; a string without '=' is skipped.
	 */
	public InitProperties(Properties defaults, String[] keyValues, Object unused)
	{
		super(defaults);
		for (int i = 0; i < keyValues.length; i++)
		{
			int eq = (keyValues[i] == null) ? -1 : keyValues[i].indexOf('=');
			if (eq > 0)
				put(keyValues[i].substring(0, eq).trim(), keyValues[i].substring(eq + 1));
		}
	}
}
