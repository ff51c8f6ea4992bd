/*
 * Thread that a watcher can test for overrunning: its owner stores a start time with setTimestamp,
 * and the thread counts as timed out while it is running and more than its maximum duration has
 * passed since then.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.date.TimeConstants;
import com.dalleza.util.thread.SmartThread;

public class TimeStampedThread extends SmartThread
                               implements TimeConstants, TimeStamped {

    /**
     * Zero until setTimestamp is called, so a running thread counts as timed out before the first
     * call.
     */
    private long timestamp;
    private long maximumDuration;
    
    public TimeStampedThread(ThreadGroup group, String name) {
        super(group, name);
        // configured duration is in minutes
        setMaximumDuration(WebMonitorAgent.Configuration().getMaxTestDuration() * 60000);
    }
    
    public long getMaximumDuration() {
        return maximumDuration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTimedOut() {
        return (isRunning() && System.currentTimeMillis() - getTimestamp()
                > getMaximumDuration());
    }
    
    public void setMaximumDuration(long timeMillis) {
        maximumDuration = timeMillis;
    }

    public void setTimestamp(long timeMillis) {
        timestamp = timeMillis;
    }

}
