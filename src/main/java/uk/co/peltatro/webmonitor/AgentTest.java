/*
 * Checks remote agents for liveness and turns the results into alarms, log entries and timeout
 * counts. testIfValid drives the retry loop: each attempt calls testAgent, which fills errmsg[0]
 * with a failure text or null, then pauses. Between attempts, testTimeout reads the timeout flag
 * of the current AgentsMonitorThread and aborts with TimeoutException. failureOn, worksAgain and
 * timeoutWhileTesting react to outcomes by raising, acknowledging or only logging alarms through
 * the shared WebMonitorAgent instance.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.date.TimeConstants;

import java.rmi.RemoteException;

public class AgentTest extends AbstractTest implements TimeConstants
{
    protected void failureOn(Monitored monitored, String[] errmsg)
    {
        WebMonitorAgent Self = WebMonitorAgent.Instance();
        RemoteAgent agent = (RemoteAgent)monitored;
        Configuration config = WebMonitorAgent.Configuration();

        // An alarm is raised only when system alarms are on and the remote agent alarm level is
        // exactly 1; every other level just logs with a "NoAlarm:" prefix. Both branches join
        // errmsg[0] and errmsg[1] with " - ", so the array needs at least two slots.
        if ((WebMonitorAgent.Configuration()).doSystemAlarms() != true
                || config.getRemoteAgentAlarmLevel() != 1)
        {
            Self.monitorLog("Failure", agent, "NoAlarm:" + errmsg[0]+" - "+errmsg[1]);
        }
        else
        {
            Self.getAlarmManager().raiseAlarm(agent, errmsg[0]+" - "+errmsg[1]);
            Self.monitorLog("Failure", agent, "Alarm:" + errmsg[0]+" - "+errmsg[1]);
        }
    }

    private boolean isTimedOut()
    {
        // The cast requires the caller to run on an AgentsMonitorThread; on any other thread it
        // throws ClassCastException.
        return ((AgentsMonitorThread)(Thread.currentThread())).isTimedOut();
    }
    /**
     * Pause between tests
     */
    private void pauseTest(Configuration config)
    {
        // The configured delay is in seconds and is scaled by the SECOND constant, so a delay of 2
        // waits 2 * SECOND.
        Utils.Wait(config.getRemoteAgentsRetryDelay() * SECOND);
    }
    /**
     * Test a single time
     */
    protected boolean testAgent(RemoteAgent agent, String[] ret)
    {
        // Returns false with a message in ret[0] when the management object is null, when isAlive
        // throws RemoteException, or when any other exception escapes. ret[0] is null only after
        // isAlive returns, whatever its value.
        boolean b = false;
        
        try
        {
            Management management = agent.getRemoteAgentManagement();
            if (management != null)
            {
                try
                {
                    b = management.isAlive();
                    ret[0] = null;
                }
                catch (RemoteException re)
                {
                    ret[0] = "Cannot contact object (" + re + ")" ;
                }
            }
            else
                ret[0] = "Cannot find remote agent" ;
        }
        catch (Exception e)
        {
            ret[0] = "Cannot find remote agent (" + e + ")";
        }
        
        if (!b && WebMonitorAgent.DEBUG)
            System.out.println("Info: could not contact agent " + agent.getName());
        return b;
    }
    
    /**
     * Test if site works
     */
    protected boolean testIfValid(Monitored monitored, String[] errmsg)
        throws TimeoutException
    {
        RemoteAgent agent = (RemoteAgent)monitored;
        boolean b = false;
        int cnt = 0;
        Configuration config = WebMonitorAgent.Configuration();
        
        // Sets the limit again on every call, so a changed configuration applies from the next
        // test.
        agent.setMaxTimeoutCount(config.getMaxTimeoutAllowed());
        
        // Runs at most the configured number of attempts and stops at the first success. With a
        // count of 3 and failures on the first two attempts, the third attempt decides the result.
        // A count of 0 returns false and leaves errmsg untouched.
        while (!b && (cnt < config.getRemoteAgentMaxTestCount()))
        {
            // Check potential interruption
            testTimeout();
            
            b = testAgent(agent, errmsg);
            
            // Pause between tests
            pauseTest(config);
            
            // The agent's management handle is dropped only after a failed attempt.
            if (!b)
                agent.invalidateRemoteAgentManagement();
            cnt++;
        }
        
        // Check potential interruption
        testTimeout();
            
        // Reset timeout on success.
        if (b)
            agent.decrementTimeoutCount();
        
        return b;
    }
    
    private void testTimeout() throws TimeoutException
    {
        if(isTimedOut())
        {
            throw new TimeoutException();
        }
    }
    
    protected void timeoutWhileTesting(Monitored monitored)
    {
        RemoteAgent agent = (RemoteAgent)monitored;
        if(agent != null)
        {
            synchronized(agent)
            {
                // A timeout is counted only when the agent's recorded timeout index differs from
                // its current test count.
                if(agent.getLastTestIndexOnTimeout() != agent.getTestCount())
                {
                    agent.incrementTimeoutCount();
                    Configuration config = 
                    	        WebMonitorAgent.Instance().getConfiguration();
                    // With a limit of 3, the third counted timeout runs the failure policy. The
                    // empty second message part still gets joined with " - ".
                    if (config.doUrlTimeoutAlarms()
                    	&& (agent.getTimeoutCount() >= agent.getMaxTimeoutCount()))
                    {
                    	String[] text = new String[]{"Could not connect - connection too slow or remote agent stopped working",""};
                    	executePolicy(false, agent, text);
                    }
                }
            }
        }
    }
    
    protected void worksAgain(Monitored monitored)
    {
        WebMonitorAgent Self = WebMonitorAgent.Instance();
        RemoteAgent agent = (RemoteAgent)monitored;
        // The timeout count is cleared before any alarm handling, so later timeouts start again
        // from zero.
        agent.resetTimeoutCount();
        
        if ((WebMonitorAgent.Configuration()).doSystemAlarms()
                && (WebMonitorAgent.Configuration()).doInformRestart())
        {
            Self.getAlarmManager().raiseAlarm(agent, AlarmManager.WORKS_AGAIN_MSG);
            Self.monitorLog("Restart", agent, "Alarm:" + AlarmManager.WORKS_AGAIN_MSG);
        }
        else
        {
            // If no restart alarm is sent, the open alarm for the agent's URL is acknowledged as
            // "System" so it stops being resent.
            Self.getAlarmManager().acknowledgeAlarm(agent.getURL(),
                    "System", "Restart auto-acknowledge with no restart alarm");
            
            Self.monitorLog("Restart", agent, "NoAlarm:" + AlarmManager.WORKS_AGAIN_MSG);
        }
    }
}
