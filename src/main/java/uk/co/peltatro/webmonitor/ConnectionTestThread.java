package uk.co.peltatro.webmonitor;

import com.dalleza.util.thread.PooledThread;
import com.dalleza.util.thread.Task;

/**
 * This pooled thread can store the URL it is currently testing and handle its
 * time out (see TimeStamped and SmartThread).
 */
public class ConnectionTestThread extends PooledThread implements TimeStamped {
    /**
     * The last hit time (i.e. when the thread started the test)
     */
    private long timestamp;
    /**
     * Maximum time to test a URL
     */
    private long maximumDuration;

    /**
     * URL being tested currently
     */
    private MonitoredURL currentURL;

    /**
     * @param pool        The pool this thread belongs to
     * @param maxExecTime Maximum time to test a URL, in milliseconds
     */
    public ConnectionTestThread(ConnectionTestPool pool, long maxExecTime) {
        super(pool, pool.getThreadGroup(), "Connection test");
        setMaximumDuration(maxExecTime);
        timestamp = System.currentTimeMillis();
    }

    /**
     * Get URL being tested (or null).
     */
    public MonitoredURL getCurrentMonitoredURL() {
        return (currentURL);
    }

    /**
     * Get the maximum duration allotted to this thread to test a URL,
     * expressed in milliseconds.
     */
    public long getMaximumDuration() {
        return (maximumDuration);
    }

    /**
     * In the case the thread has started a test, get the timestamp of the test
     * start, expressed as a long (the return value of System.currentTimeMillis()).
     *
     * @return If the thread has started a test, return the timestamp of the
     * start of the test, otherwise, return the timestamp of the start of the
     * last test (or of the creation of the thread).
     */
    public long getTimestamp() {
        return (timestamp);
    }

    /**
     * A "time out" happens whenever the thread is currently testing a URL
     * and the time which has elapsed since the beginning of the test is
     * greater than the maximum duration allotted.
     */
    public boolean isTimedOut() {
        return (isRunning() &&
            (getCurrentMonitoredURL() != null) &&
            ((System.currentTimeMillis() - getTimestamp()) > getMaximumDuration()));
    }

    /**
     * Specifies a new maximumDuration, expressed in milliseconds.
     */
    public void setMaximumDuration(long val) {
        maximumDuration = val;
    }

    /**
     * Mark the end of the processing of a URL.
     */
    protected void taskFinished(Task task, Object arg) {
        super.taskFinished(task, arg);
        currentURL = null;
    }

    /**
     * Note the beginning of the processing of an URL!
     */
    protected void taskStarted(Task task, Object arg) {
        super.taskStarted(task, arg);
        timestamp = System.currentTimeMillis();
        currentURL = (MonitoredURL) arg;
    }

    /**
     * Get a description of the thread.
     */
    public String toString() {
        return (new StringBuffer("Connection test thread for ").append(currentURL).toString());
    }

}
