/*
 * Holds one monitor event as a value: both timestamps, the agent, the url, the event type and the
 * message are set only by the constructor and read through the getters afterwards.
 */
package uk.co.peltatro.webmonitor;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One recorded monitor event, as the relational database returns it.
 */
public class MonitorEvent implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized events readable across recompiles while the fields
	 * stay the same.
	 */
	static public final long serialVersionUID = 2916463153386219741L;

	private Timestamp gmtTimestamp;
	private Timestamp localTimestamp;
	private String agent;
	private String url;
	private String eventType;
	private String message;

	public MonitorEvent(Timestamp gmt, Timestamp local, String agent, String url, String eventType, String message)
	{
		this.gmtTimestamp = gmt;
		this.localTimestamp = local;
		this.agent = agent;
		this.url = url;
		this.eventType = eventType;
		this.message = message;
	}
	public String getAgent()
	{
		return agent;
	}
	public String getEventType()
	{
		return eventType;
	}
	public String getMessage()
	{
		return message;
	}
}
