package uk.co.peltatro.webmonitor;

/**
 * A thread group whose threads cannot die unnoticed: an exception that ends one of them goes to
 * the agent log and becomes the agent's internal error.
 */
public class SecuredThreadGroup extends ThreadGroup
{
	public SecuredThreadGroup(String name)
	{
		super(name);
	}

	public SecuredThreadGroup(ThreadGroup parent, String name)
	{
		super(parent, name);
	}

	public void uncaughtException(Thread t, Throwable e)
	{
		// ThreadDeath is a requested stop, not an error.
		if (e instanceof ThreadDeath || WebMonitorAgent.Instance() == null)
		{
			super.uncaughtException(t, e);
			return;
		}
		e.printStackTrace();
		String msg = "Thread " + t.getName() + " of group " + getName() + " died: " + e;
		WebMonitorAgent.Instance().agentLog(msg);
		WebMonitorAgent.Instance().setInternalError(msg);
	}
}
