/*
 * Runs URL tests on a pool of worker threads that all share one ConnectionTest. test() hands that
 * shared test and a MonitoredURL to executeTask, makePooledThread builds each worker with its time
 * limit, and taskStarted refreshes the owner thread's timestamp. testTimeoutsOnPooledThreads calls
 * cleanupThreads, which asks needCleanUp to drop dead or timed-out workers and to charge a timeout
 * to the URL each one was testing.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.date.TimeConstants;
import com.dalleza.util.thread.PooledThread;
import com.dalleza.util.thread.Task;
import com.dalleza.util.thread.ThreadPool;

import java.util.Enumeration;

public class ConnectionTestPool extends ThreadPool implements TimeConstants {
    // all tests run in its own thread pool

    private ThreadGroup threadGroup;
    private UrlsMonitorThread ownerThread;
    private ConnectionTest connectionTest;

    /**
     * Sets only the pool size, so the owner thread, group and shared test stay null.
     */
    public ConnectionTestPool(int poolSize) {
        super(poolSize);
    }

    public ConnectionTestPool(UrlsMonitorThread ownerThread, ThreadGroup group,
            int poolSize) {
        this (ownerThread,group,new ConnectionTest(),poolSize);
    }

    public ConnectionTestPool( UrlsMonitorThread ownerThread, ThreadGroup group, ConnectionTest connectionTest,
            int poolSize)
    {
        super(poolSize);
        threadGroup = group;
        this.ownerThread = ownerThread;
        this.connectionTest = connectionTest;
        // A null test is replaced so that getConnectionTest and test() always have one to use.
        if ( this.connectionTest == null) this.connectionTest = new ConnectionTest();
    }

    public ConnectionTest getConnectionTest() {
        return connectionTest;
    }

    public UrlsMonitorThread getOwnerThread() {
        return ownerThread;
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    /**
     * Only busy threads are scanned, and URLs match by name rather than by identity.
     */
    public boolean isTestingURL(MonitoredURL url) {
        Enumeration busyThreads = getBusyThreads();
        while (busyThreads.hasMoreElements()) {
            MonitoredURL current = ((ConnectionTestThread) busyThreads
                    .nextElement()).getCurrentMonitoredURL();
            if (current != null && current.getName().equals(url.getName()))
                return true;
        }
        return false;
    }

    protected PooledThread makePooledThread() {
        // The configured duration is in minutes, so a value of 2 gives 60 * SECOND * 2, which is
        // two minutes in ms.
        return new ConnectionTestThread(this,
                60 * SECOND * WebMonitorAgent.Configuration()
                        .getMaxTestDuration()); // minutes to ms
    }

    protected boolean needCleanUp(PooledThread thread) {
        if (!thread.isAlive())
            return true;

        ConnectionTestThread ptt = (ConnectionTestThread) thread;
        if (ptt.isTimedOut()) {
            // count the timeout for the URL being tested
            MonitoredURL murl = ptt.getCurrentMonitoredURL();
            // A null URL is ignored there, and a timeout already counted for the same test index
            // is not counted again.
            getConnectionTest().timeoutWhileTesting(murl);
            return true;
        }
        return false;
    }

    protected void taskStarted(Task task) {
        // inits the new timestamp for checking long tests (hang site)
        ownerThread.setTimestamp(System.currentTimeMillis());
    }

    public synchronized void test(MonitoredURL murl) {
        executeTask(connectionTest, murl);
    }

    public void testTimeoutsOnPooledThreads() {
        // removes stuck threads
        cleanupThreads();
    }

} //ConnectionTestPool
