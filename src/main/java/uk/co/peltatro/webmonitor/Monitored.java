package uk.co.peltatro.webmonitor;

import java.io.Serializable;

/**
 * Something a monitor tests: a web site or a remote agent. Monitored objects travel over RMI.
 */
public interface Monitored extends Serializable
{
	public String getName();
	public String getType();
	public void incrementTestCount();
}
