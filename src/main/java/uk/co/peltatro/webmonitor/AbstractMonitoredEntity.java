/*
 * Keeps per-object counts of tests run and of timeouts. The timeout count stays between 0 and
 * maxTimeoutCount, and it is raised or lowered one step at a time or cleared, with each rise and
 * fall logged through the agent.
 */
package uk.co.peltatro.webmonitor;

public abstract class AbstractMonitoredEntity implements Monitored
{

	private int testCount = 0;
	private int  timeoutCount= 0;
	private int maxTimeoutCount;
	private int lastTestIndexOnTimeout=-1;
	

	
	public void decrementTimeoutCount() {
		if(timeoutCount > 0)
		{
			timeoutCount--;
			WebMonitorAgent.Instance().monitorLog("Info", this, "Decrement timeout");
		}
	}

	
	public int getLastTestIndexOnTimeout() {
		return lastTestIndexOnTimeout;
	}
	public int getTestCount() {
		return testCount;
	}

	public int getTimeoutCount() {
		return timeoutCount;
	}
	/**
	 * @return Returns the maxTimeoutCount.
	 */
	public final int getMaxTimeoutCount() {
		return maxTimeoutCount;
	}	

	public abstract String getType();
	public abstract String getName();
	public abstract String getOwnerEmail();

	public void incrementTestCount() {
		testCount++;
	}


	public void incrementTimeoutCount() 
	{
		// Recorded on every timeout, even once the count is capped. With a cap of 3, a fourth
		// timeout updates this index but leaves the count at 3 and logs nothing; with the cap left
		// at 0, the count never rises.
		lastTestIndexOnTimeout=getTestCount();
		if(timeoutCount < maxTimeoutCount)
		{
			timeoutCount++;
			WebMonitorAgent.Instance().monitorLog("Warning",this, "Sensor timed out " + timeoutCount + " times");
		}
		
	}
	
	
	public void resetTimeoutCount() {
		timeoutCount=0;
	}
	/**
	 * @param maxTimeoutCount The maxTimeoutCount to set.
	 */
	protected void setMaxTimeoutCount(int maxTimeoutCount) {
		this.maxTimeoutCount = maxTimeoutCount;
	}

}
