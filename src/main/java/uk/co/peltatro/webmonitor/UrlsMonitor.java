/*
 * Monitors a list of URLs through UrlsMonitorThread workers and answers which URLs are down by
 * asking the current thread's pool for its connection test. When stopped it keeps a copy of that
 * connection test and passes it to the next thread it creates, so the test's state carries across
 * a restart. Pool size and sleep settings are only stored and returned here.
 */
package uk.co.peltatro.webmonitor;

import java.util.Enumeration;
import java.util.Vector;

public class UrlsMonitor extends AbstractMonitor {

    private int threadPoolSize;
    private int initialSleepDelay;
    private boolean adjustableSleepDelay;
    /**
     * Null until the first stopMonitoring that finds a connection test, so the first thread
     * created receives null.
     */
    private ConnectionTest lastConnectionTest;
    
    public UrlsMonitor(String name, Vector monitoredURLObjects,
                       int monitorPeriod, int initialSleepDelay,
                       boolean adjustableSleepDelay, int threadPoolSize) {
        super(name, monitoredURLObjects, monitorPeriod);
        this.initialSleepDelay = initialSleepDelay;
        this.adjustableSleepDelay = adjustableSleepDelay;
        this.threadPoolSize = threadPoolSize;
    }

    protected AbstractMonitorThread createMonitorThread(ThreadGroup group) {
        return new UrlsMonitorThread(group, lastConnectionTest, this);
    }
    
    /**
     * With no running thread an empty enumeration is returned instead of null.
     */
    public Enumeration getCurrentInvalidURLs() {
        if (getMonitorThread() != null)
            return ((UrlsMonitorThread) getMonitorThread())
                    .getThreadPool().getConnectionTest()
                .getInvalidMonitoredObjects();
        else
            return (new Vector()).elements();
    }

    public int getInitialSleepDelay() {
        return initialSleepDelay;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public boolean isAdjustableSleepDelay() {
        return adjustableSleepDelay;
    }
    
    /**
     * Gives false, not down, when no thread is running.
     */
    public boolean isMonitoredUrlDown(MonitoredURL url) {
        if (getMonitorThread() != null)
            return ((UrlsMonitorThread) getMonitorThread())
                .getThreadPool().getConnectionTest().isInvalid(url);
        else
            return false;
    }
    
    public synchronized void stopMonitoring() {
        UrlsMonitorThread thread = (UrlsMonitorThread) getMonitorThread();
        // Each link is checked for null so that stopping works when the thread or its pool was
        // never set up; lastConnectionTest then keeps its earlier value.
        if (thread != null && thread.getThreadPool() != null
                && thread.getThreadPool().getConnectionTest() != null)
            lastConnectionTest = (ConnectionTest) thread.getThreadPool()
                    .getConnectionTest().clone();
        super.stopMonitoring();
    }

}
