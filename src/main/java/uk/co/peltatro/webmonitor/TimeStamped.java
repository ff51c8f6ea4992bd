/*
 * Contract for work that records a start timestamp and can be judged overdue against a settable
 * maximum duration.
 */
package uk.co.peltatro.webmonitor;

public interface TimeStamped {

    public long getMaximumDuration();
    public long getTimestamp();
    public boolean isTimedOut();
    public void setMaximumDuration(long maximumDuration);
    
}
