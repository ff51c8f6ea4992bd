/*
 * Holds a named list of Monitored objects and runs one worker thread over them, which a subclass
 * creates inside its own thread group. startMonitoring builds a fresh group and thread and resumes
 * from the index saved by the last stop. stopMonitoring tears the group down in escalating rounds
 * and saves the position first. Lookups by name accept the stored name with or without a trailing
 * slash, and the current position is read from the live thread.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.EmptyEnumeration;
import com.dalleza.util.date.TimeConstants;
import com.dalleza.util.thread.SmartThread;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractMonitor implements TimeConstants 
{

  private Vector monitoredObjects;
  private String name;
  private int monitorPeriod; // in minutes
  private AbstractMonitorThread thread;
  private ThreadGroup threadGroup;
  /**
   * The index the next started thread resumes from: 0 before any stop, then one past the object
   * that was being tested when the monitor stopped.
   */
  private int lastMonitoredIndex;

  public AbstractMonitor(String name, Vector monitoredObjects, int monitorPeriod) 
  {
    this.name = name;
    this.monitoredObjects = monitoredObjects;
    this.monitorPeriod = monitorPeriod;
  }

  public void addMonitoredObject(Monitored m) 
  {
    if (m != null) monitoredObjects.addElement(m);
    // The size is passed to WMLicense.checkUrlCount after every call, including a call with a null
    // argument.
    WMLicense.checkUrlCount(monitoredObjects.size());
  }

  protected abstract AbstractMonitorThread createMonitorThread(ThreadGroup tg);
  protected ThreadGroup createMonitorThreadGroup() {
    return new SecuredThreadGroup(WebMonitorAgent.MONITORS_GROUP, name);
  }
  /**
   * Synchronized because wait needs this object's monitor; when called from the synchronized
   * stopMonitoring, it releases the lock while it pauses.
   */
  protected synchronized void doWait(long ms) {
    try { wait(ms); } catch (InterruptedException ie) {}
  }
  public int getCurrentMonitoredIndex() {
    if (null!=thread) return thread.getCurrentMonitoredIndex();
    else return -1;
  }
  public int getMonitorPeriod() { return monitorPeriod; }
  public int getMonitorSize() { return monitoredObjects.size(); }
  protected AbstractMonitorThread getMonitorThread() { return thread; }
  public Monitored getMonitoredObject(int i) { 
    if (null==monitoredObjects) return null;
    return (Monitored)monitoredObjects.elementAt(i); 
  }
  
  public Monitored getMonitoredObject(String sName) {
	if(monitoredObjects != null)
	{
		for(Enumeration e=monitoredObjects.elements();e.hasMoreElements();)
		{
			Monitored m=(Monitored)e.nextElement();
			
			// A name given without its trailing slash still matches, so a stored name "a/" is
			// found by "a".
			if(m.getName().equals(sName) || m.getName().equals(sName + "/") )
			{
				return m;
			}
		}
	}
	else
	{
		return null;
	}
	
    return null; 

  }
  
  public Enumeration getMonitoredObjects() { 
    if (null==monitoredObjects) return new EmptyEnumeration();
    return monitoredObjects.elements(); 
  }
  public String getName() { return name; }
  
  public void removeMonitoredObject(String sName) {

  	Enumeration e=monitoredObjects.elements();
  	while(e.hasMoreElements())
  	{
  		Monitored ml=(Monitored)e.nextElement();

  		// Only the first match is removed; if nothing matches, the call is only logged.
  		if(ml.getName().equals(sName) || ml.getName().equals(sName + "/"))
  		{
  			monitoredObjects.removeElement(ml);
  			return;
  		}
  	}
    WebMonitorAgent.Instance().agentLog("removeMonitoredObject tried removing unexisting object " + sName);
  }
  
  public synchronized void startMonitoring() 
  {
    this.threadGroup = createMonitorThreadGroup();
    this.thread = createMonitorThread(this.threadGroup);
    thread.setCurrentMonitoredIndex(lastMonitoredIndex);
    thread.start();
  }
  
  public synchronized void stopMonitoring() 
  {
    if (null==threadGroup || null==thread) return;
    try {
      // Saved before the thread reference is dropped, so the next start skips the object that was
      // in progress: stopped at index 3, it resumes at 4, or at 0 if 4 is past the end.
      if (null!=thread) lastMonitoredIndex = thread.getCurrentMonitoredIndex()+1;
      
      thread=null;
      // The thread count at the start bounds the rounds of each of the first two phases, with at
      // least one round; the last phase loops until the group is empty.
      int n = Math.max(1, threadGroup.activeCount());

      int m=0;
      int i=0;
      // first ask the smart threads to exit
      for (i=0; i<n && 0<(m=threadGroup.activeCount()); i++) {
	Thread ts[] = new Thread[m];
	threadGroup.enumerate(ts);
	for (int j=0; j<ts.length; j++) {
	  if (null!=ts[j]) {
	    if (ts[j] instanceof SmartThread) {
	      SmartThread t = (SmartThread)ts[j];
              t.requestExit();
	    }
	  }
        }
        if (0<threadGroup.activeCount()) doWait(SECOND);
      }
	 
      // if there's some threads again in a hanging state, stop them brutally (bad practice!)
      for (i=0; i<n && 0<(m=threadGroup.activeCount()); i++) {
	Thread ts[] = new Thread[m];
	threadGroup.enumerate(ts);
	for (int j=0; j<ts.length; j++) {
	  if (null!=ts[j]) ts[j].stop();
        }
        if (0<threadGroup.activeCount()) doWait(SECOND);
      }
	 
      // if the threads still survive... try killing them, it may work...
      while (0<(i=threadGroup.activeCount())) {
	Thread ts[] = new Thread[i];
	threadGroup.enumerate(ts); 
	for (int j=0; j<ts.length; j++) {
	  if (null!=ts[j]) ts[j].interrupt();
	  // The pause follows every enumerated slot, so a round over three threads waits three times.
	  doWait(5 * SECOND); // always wait 5s
	}
      }
	 
      threadGroup.destroy();
    } catch (Throwable t) {
      t.printStackTrace();
      WebMonitorAgent.Instance().agentLog("Error while restarting the "+getName()+" monitor : "+t);
    }
    // Cleared even after an error, so later calls return at once until startMonitoring runs again.
    threadGroup=null;
  }
  
}
