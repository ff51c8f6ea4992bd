/*
 * Runs a monitoring loop over URLs and hands each URL to a ConnectionTestPool, which does the
 * connection tests. initTest sets the first rest time between tests. adjustSleepDelay then retunes
 * it so the untested URLs fill what is left of the monitor period. test skips any URL the pool is
 * already testing.
 */
package uk.co.peltatro.webmonitor;

public class UrlsMonitorThread extends AbstractMonitorThread
{
	private ConnectionTestPool threadPool;
	
	public UrlsMonitorThread( ThreadGroup parent, ConnectionTest connectionTest, UrlsMonitor monitor )
	{
		super( parent, monitor);
		threadPool = new ConnectionTestPool( this, parent, connectionTest, monitor.getThreadPoolSize());
		// The pool wait limit is configured in minutes and converted into SECOND units here.
		this.setMaximumDuration( WebMonitorAgent.Configuration().getMaxPoolWait()*60*SECOND );
	}
	
	/**
	 * Adjusts the rest time so that the remaining urls are spread
	 * over the rest of the monitor period.
	 */
	protected void adjustSleepDelay( long duration, int tested )
	{
		UrlsMonitor urls = (UrlsMonitor)this.getMonitor();
		if (((WebMonitorAgent.Instance().getConfiguration().isInitiallyAdjustableSleepDelay()) &&
		     (numberOfCycle <= 1))
		    ||
		    ((numberOfCycle >= 1) && 
		     urls.isAdjustableSleepDelay()))
		{
			// Adds the gap between the pace the remaining URLs need and the pace so far. Example:
			// a 10 minute period, 10 URLs, and 4 tested in 120 seconds give (600-120)/6 - 120/4 =
			// 80 - 30, so the rest time grows by 50 seconds. The delay is unchanged when none or
			// all are tested.
			long newSleepDelay = this.getRestTime();
			// adjust the sleep delay
			newSleepDelay += (urls.getMonitorSize() == tested || tested == 0 ? 0 : 
				(urls.getMonitorPeriod()*60*SECOND - duration)/
				(urls.getMonitorSize()-tested) - 
				(duration)/tested);
			if (newSleepDelay < SECOND) newSleepDelay = SECOND;
			this.setRestTime( newSleepDelay );
		}
	}
	/**
	 * Releases the thread pool when the thread exits.
	 */
	protected void exiting()
	{
		threadPool = null;
		System.gc();
	}
	
	public ConnectionTestPool getThreadPool()
	{
		return threadPool;
	}
	
	protected void initTest()
	{
	// Log the monitor creation and configuration
		WebMonitorAgent.Instance().agentLog( new StringBuffer()
			.append( "Monitor ")
		 	.append( this.getName() )
		 	.append( " running" ).toString());
		UrlsMonitor urls = (UrlsMonitor)this.getMonitor();
	// Initial sleep delay
		int nap = urls.getInitialSleepDelay()*1000; // secs
		if (WebMonitorAgent.Instance().getConfiguration().isInitiallyAdjustableSleepDelay())
			nap = (urls.getMonitorPeriod()*60*1000)/urls.getMonitorSize();
		if (nap < 1000) nap = 1000;
		this.setRestTime(nap);
		if (WebMonitorAgent.DEBUG) 
			WebMonitorAgent.Instance().agentLog( new StringBuffer()
				.append( "Initial sleep delay " )
			 	.append( nap/1000 )
			 	.append( " for testing " )
			 	.append( Integer.toString( urls.getMonitorSize()))
			 	.append( " urls" ).toString());
	}
	
	protected void test( Monitored o )
	{
		MonitoredURL mu = (MonitoredURL)o;
		// Skipping a URL the pool is still testing stops two tests of it from running at once.
		if (!this.getThreadPool().isTestingURL( mu ))
			this.getThreadPool().test( mu);
	}
	
}
