/*
 * Runs the remote agent tests for one AgentsMonitor, sending each monitored object through a
 * single AgentTest. The constructor sets the maximum test duration and registers every agent from
 * the monitor as an invalid object before any test runs.
 */
package uk.co.peltatro.webmonitor;

import java.util.Enumeration;

public class AgentsMonitorThread extends AbstractMonitorThread
{
    private AgentTest test = new AgentTest();
    
    public AgentsMonitorThread(ThreadGroup group, AgentsMonitor monitor)
    {
        super(group, monitor);
        
        // The configured duration is in minutes, so a value of 5 gives 5 * 60 * SECOND.
        setMaximumDuration(WebMonitorAgent.Configuration().getMaxTestDuration() * 60 * SECOND);
        
        // Add all the test agents to the invalid monitored objects.
        Enumeration agents = monitor.getMonitoredObjects();
        while(agents.hasMoreElements())
        {
            RemoteAgent agent = (RemoteAgent)agents.nextElement();
            test.addInvalidObject(agent);
        }
    }
    
    public AgentTest getAgentTest()
    {
        return test;
    }
    
    /**
     * Return remote agent currently tested
     */
    public RemoteAgent getCurrentRemoteAgent()
    {
        int index = getCurrentMonitoredIndex();
        // A negative index means no agent is under test, and null is returned.
        if(index >= 0)
        {
            return (RemoteAgent)getMonitor().getMonitoredObject(index);
        }
        
        return null;
    }
    
    protected void test(Monitored monitored)
    {
        test.executeTask(monitored);
    }
}
