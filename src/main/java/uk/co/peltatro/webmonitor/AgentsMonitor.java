package uk.co.peltatro.webmonitor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is reponsible for checking the remote agents
 */
public class AgentsMonitor extends AbstractMonitor
{
    /**
     * Create a new monitor
     */
    public AgentsMonitor(String name, Vector agents, int interval)
    {    	
        super(name, agents, interval);
    }
    
    /**
     * Instantiate a monitor thread.
     */
    protected AbstractMonitorThread createMonitorThread(ThreadGroup group)
    {
        // The new thread starts with every monitored agent listed as invalid.
        return new AgentsMonitorThread(group, this);
    }
    
    /**
     * Return the monitored agents currently having test problems (in retry stage)
     * @return Enumeration of RemoteAgent
     */
    public Enumeration getCurrentInvalidAgents()
    {
        // Before a monitor thread exists, an empty enumeration is returned rather than null.
        if(getMonitorThread() != null)
        {
            return ((AgentsMonitorThread)getMonitorThread()).getAgentTest().getInvalidMonitoredObjects();
        }
        else
        {
            return new Vector().elements();
        }
    }
}
