/*
 * Background watcher that repeatedly scans its own thread group for TimeStampedThreads. On each
 * pass it has the pool of every URL monitor thread check its pooled test threads for timeouts, and
 * restarts the first timed-out monitor thread it meets by stopping and starting that thread's
 * monitor. For an agents monitor thread it first reports the remote agent under test as timed out.
 * One restart ends the pass, and the thread rests before scanning again.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.date.TimeConstants;
import com.dalleza.util.thread.SmartThread;

public class TimeoutThread extends SmartThread implements TimeConstants {
    
    public TimeoutThread() {
        super(WebMonitorAgent.MONITORS_GROUP, "Timeout cleaner");
        // Minimum priority so that the scan yields to the monitor threads it watches.
        setPriority(Thread.MIN_PRIORITY);
        setRestTime(10 * SECOND);
    }

    protected void execute() {
        while (true) {
            Thread t[] =
                new Thread[getThreadGroup().activeCount()];
            getThreadGroup().enumerate(t);
            for (int i = 0; i < t.length; i++) {
                Thread thread = t[i];
                if (thread != null && thread instanceof TimeStampedThread) {
                    TimeStampedThread timeStampedThread =
                        (TimeStampedThread) thread;
                    // Pooled test threads of a URL monitor are checked on every pass, whether or
                    // not the monitor thread itself has timed out. A monitor thread that is
                    // exiting has already dropped its pool.
                    if (timeStampedThread instanceof UrlsMonitorThread) {
                        ConnectionTestPool pool =
                            ((UrlsMonitorThread) timeStampedThread).getThreadPool();
                        if (pool != null)
                            pool.testTimeoutsOnPooledThreads();
                    }
                    if (timeStampedThread.isTimedOut()
                            && timeStampedThread instanceof AbstractMonitorThread) {
                        if (timeStampedThread instanceof AgentsMonitorThread) {
                            AgentsMonitorThread agentsMonitorThread =
                                (AgentsMonitorThread) timeStampedThread;
                            if (agentsMonitorThread.isTimedOut()) {
                                RemoteAgent agent =
                                    agentsMonitorThread.getCurrentRemoteAgent();
                                agentsMonitorThread.getAgentTest()
                                    .timeoutWhileTesting(agent);
                            }
                        }
                        AbstractMonitorThread abstractMonitorThread =
                            (AbstractMonitorThread) timeStampedThread;
                        restartMonitor(abstractMonitorThread,
                                    "Timeout detected on monitor: "
                                + abstractMonitorThread.getName()
                                + ".\n Restart the monitor");
                        // Ends this scan after one restart; other timed-out monitors wait for a
                        // later pass.
                        break;
                    }
                }
            }
            requestRest();
            canDo(5);
        }
    }

    /**
     * The monitor is stopped before it is started again, which lets UrlsMonitor.stopMonitoring
     * copy the current connection test that createMonitorThread then hands to the new thread.
     */
    protected void restartMonitor(AbstractMonitorThread thread, String msg) {
        AbstractMonitor monitor = thread.getMonitor();
        WebMonitorAgent.Instance().agentLog(msg);
        monitor.stopMonitoring();
        monitor.startMonitoring();
    }
    
}
