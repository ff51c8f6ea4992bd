/*
 * Tests a Monitored object passed in as a task and reports only changes of state: failureOn on a
 * first failure and worksAgain on a recovery, tracked through a list of objects currently seen as
 * invalid. Subclasses supply the check and the reactions. A timeout bypasses the policy entirely,
 * so it leaves the invalid list unchanged.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.thread.Task;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractTest implements Task, Cloneable
{
	private Vector invalidObjects = new Vector();
	protected void addInvalidObject(Monitored m) {
		invalidObjects.addElement(m);
	}
	/**
	 * super.clone copies fields shallowly, so a clone shares this object's invalidObjects vector.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
	
	public void executePolicy(boolean isValid, Monitored m, String[] sData){
	if(isValid)
	{
		if (isInvalid(m)) {
			removeInvalidObject(m);
			worksAgain(m);
		}				
	} else {
		if (!isInvalid(m)) {
			addInvalidObject(m);
			failureOn(m,sData);
		}
	}
	}
	public void executeTask(Object task) 
	{
		Monitored m = (Monitored)task;
		if(m==null) {
			return;
		}
		// Two empty slots that testIfValid may fill before they are passed to failureOn; the test
		// count rises before the check, so tests that time out are counted too.
		String []sData=new String[2];
		sData[0]="";
		sData[1]="";
		try {
			m.incrementTestCount();
			boolean isValid = testIfValid(m, sData);
			executePolicy(isValid, m, sData);
		} catch (TimeoutException te) {	
			timeoutWhileTesting(m);
		}
	}
	protected abstract void failureOn(Monitored m, String[] sData);
	public Enumeration getInvalidMonitoredObjects() {
		return invalidObjects.elements();
	}
	/**
	 * An object equal to a stored one, or one with the same name as a stored one, counts as
	 * invalid.
	 */
	public boolean isInvalid(Monitored obj) {
		boolean result;

		if(invalidObjects.contains(obj))
		{
			result=true;
		} else
		{
			result=false;

			// fall back to a lookup by name
			for(Enumeration e = invalidObjects.elements();e.hasMoreElements();)
			{
				Monitored mn=(Monitored)e.nextElement();
				if(mn.getName().equals(obj.getName()))
				{
					WebMonitorAgent.Instance().agentLog("TimeOutFix: found by name " + mn.getName());
					result = true; 
					break;
				}
			}
		}

		return result;
	}
	protected void removeInvalidObject(Monitored obj) {
		invalidObjects.removeElement(obj);

		for(Enumeration e = invalidObjects.elements();e.hasMoreElements();)
		{
				Monitored mn=(Monitored)e.nextElement();
				if(mn.getName().equals(obj.getName()))
				{
					invalidObjects.removeElement(mn);
					WebMonitorAgent.Instance().agentLog("TimeOutFix: removeInvalidObject by name " + mn.getName());
				}
		}
	}
	protected abstract boolean testIfValid(Monitored o, String[] sData) throws TimeoutException;
	protected abstract void timeoutWhileTesting(Monitored o);
	protected abstract void worksAgain(Monitored o);
}
