/*
 * Walks a monitor's object list in repeated cycles, testing each object in turn and resting
 * between tests. Subclasses supply the test and can tune the delay. The current index is shared
 * with the owning monitor, so a stopped monitor can restart where it left off.
 */
package uk.co.peltatro.webmonitor;

public abstract class AbstractMonitorThread extends TimeStampedThread {
  private AbstractMonitor monitor;
  private int currentMonitoredIndex = -1;
  protected int numberOfCycle;
  
  public AbstractMonitorThread(ThreadGroup tg, AbstractMonitor monitor) {
    super(tg, monitor.getName());
    this.monitor = monitor;
  }
  protected void adjustSleepDelay(long duration, int index) {}
  protected void execute() {
    setTimestamp(System.currentTimeMillis());
    initTest();

    for (;;) {
	numberOfCycle++;
	long cycleStart = System.currentTimeMillis();
	// Resets to the first object when a resume index lies past the end of the list, or when the -1
	// left by a finished cycle is found.
	if (currentMonitoredIndex >= monitor.getMonitorSize()) currentMonitoredIndex = 0;
    	if (currentMonitoredIndex < 0) currentMonitoredIndex = 0;
	
	if (monitor.getMonitorSize() != 0) {
	    for (int i=currentMonitoredIndex; i<monitor.getMonitorSize(); i++) {
		Monitored m = monitor.getMonitoredObject(i);
		currentMonitoredIndex = i;
		setTimestamp(System.currentTimeMillis());
		canExit();
		test(m);
		// elapsed time is measured from the start of the cycle
		adjustSleepDelay(System.currentTimeMillis()-cycleStart, i);
		requestRest();
		canDo(5);
	    }
	} else {
	    requestRest();
	    canDo(5);
	}

	long cycleEnd = System.currentTimeMillis();
	setTimestamp(cycleEnd);
	int cycleAvgModulo = WebMonitorAgent.Instance().Configuration().getCycleAvgModulo();
        if(WebMonitorAgent.DEBUG && ((numberOfCycle % cycleAvgModulo) == 0)) {
	 
        	WebMonitorAgent.Instance().agentLog(getMonitor().getName()+": @"
        			+ (cycleEnd - cycleStart) / SECOND + "s");
        }
	// -1 marks that no object is being tested between cycles.
	currentMonitoredIndex = -1;
	canExit();
    }
  }
  public int getCurrentMonitoredIndex() { return currentMonitoredIndex; }
  public AbstractMonitor getMonitor() { return monitor; }
  protected void initTest() {
    int waitTime = 1000;
    // Spreads one monitor period over all objects: 5 minutes and 10 objects give 300000 / 10 =
    // 30000 ms between tests, while 600 objects give 500 ms, which is raised to the 1000 ms floor.
    if (0<monitor.getMonitorSize()) waitTime=(monitor.getMonitorPeriod()*60*1000)/monitor.getMonitorSize();
    if (waitTime < 1000) waitTime=1000;
    setRestTime(waitTime);
    numberOfCycle=0;
  }
  public void setCurrentMonitoredIndex(int i) { currentMonitoredIndex=i; }
  protected void test(Monitored m) { }
  public String toString() { return "Monitor thread for agent "+monitor.getName(); }
}
