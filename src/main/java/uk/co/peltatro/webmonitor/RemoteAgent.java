package uk.co.peltatro.webmonitor;

import java.rmi.Naming;

/**
 * Another WebMonitor agent, watched over RMI at host:port.
 */
public class RemoteAgent extends AbstractMonitoredEntity
{
	static public final long serialVersionUID = 5529719437712395624L;

	private String name;
	private String host;
	private int port;
	/**
	 * The agent's Management, looked up once and kept until invalidated.
	 */
	private transient Management management;

	public RemoteAgent(String name, String host, int port)
	{
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * An agent has no owner email.
	 */
	public String getOwnerEmail()
	{
		return "";
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Looks up the agent's Management; an unreachable agent throws.
	 */
	public synchronized Management getRemoteAgentManagement() throws Exception
	{
		if (management == null)
			management = (Management) Naming.lookup("rmi://" + host + ":" + port + "/" + Management.REMOTE_NAME);
		return management;
	}

	public String getType()
	{
		return WebMonitorAgent.MT_AGENT;
	}

	public String getURL()
	{
		return host;
	}

	public synchronized void invalidateRemoteAgentManagement()
	{
		management = null;
	}
}
