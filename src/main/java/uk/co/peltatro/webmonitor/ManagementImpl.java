package uk.co.peltatro.webmonitor;

import com.dalleza.util.date.TimeConstants;
import com.dalleza.util.thread.SmartThread;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Remote management interface
 **/
public class ManagementImpl extends UnicastRemoteObject 
    implements Management, TimeConstants {

    public final static long DUMP_LATENCE = 60000L; // 60 seconds to get a dump back

    WebMonitorAgent webMonitor;

    /**
     * Constructor
     **/
    public ManagementImpl() throws RemoteException {
	webMonitor = WebMonitorAgent.Instance();
    }

    /**
     * Acknowledges the alarm on the specified url
     * @param url the url (or agent host) of the alarm
     * @param who who acknowledges it
     **/
    public void acknowledgeAlarm(String url, String who) throws RemoteException {
	try {
	    webMonitor.getAlarmManager().acknowledgeAlarm(url, who, 
							  "User acknowledged");
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    public Kobby addKobby(int escalationLevel,String name,String email, String mailHost) throws RemoteException {
	Kobby kobby = WebMonitorAgent.GetDatabase().addKobby(escalationLevel,name,email,mailHost);
	if (kobby==null) 
	    WebMonitorAgent.Instance().agentLog("Failed to add kobby "+name);
	else 
	    WebMonitorAgent.Instance().agentLog("Added or replaced kobby "+name);
	return kobby;
    }

    /**
     * Adds a new remote agent
     * @param name the agent name
     * @param host the agent host
     * @param port the agent port
     */
    public RemoteAgent addRemoteAgent(String name, String host, int port) 
	throws RemoteException {
	RemoteAgent newagent = WebMonitorAgent.GetDatabase().addRemoteAgent(name, host, port);
	if (newagent==null) {
	    WebMonitorAgent.Instance().agentLog("Failed to add remote agent "+name+" "+host+":"+port);
	    return null;
	}
	webMonitor.getRemoteAgentsMonitor().addMonitoredObject(newagent);
	WebMonitorAgent.Instance().agentLog("Added remote agent "+name+" "+host+":"+port);
	return newagent;
    }

    /**
     * Adds a new url with the specified parameters
     * @param id the url id
     * @param url the new url to monitor
     * @param ipAddr the IP url, the backup url (may be empty)
     * @param client the client name (will be used in messages, etc
     * @param actionOnFailure 1 raises alarms, 3 logs only
     * @param maxRetry the number of tries before a failure
     * @param retryDelay the wait between tries, in seconds
     * @param clientEmail the client email address to report to
     * @param contentAction the content policy (1 checks the content)
     * @param contentRegexp the content policy keyword
     * @param urlUser the user of a protected url
     * @param urlPwd its password
     * @exception RemoteException
     */
    public void addUrl(long id, String url, String ipAddr, String client, 
		       int actionOnFailure, int maxRetry,
		       int retryDelay, String clientEmail, int contentAction,
		       String contentRegexp, String urlUser, 
		       String urlPwd) throws RemoteException {
	try {
	    String newurl = new URL(url).toString(); // check url validity
	    MonitoredURL monitoredUrl = 
		WebMonitorAgent.GetDatabase().
		addMonitoredURL(id, newurl, 
				ipAddr, client, 
				actionOnFailure, 
				maxRetry, 
				retryDelay, 
				clientEmail, contentAction, 
				contentRegexp, urlUser, 
				urlPwd);
	    if (monitoredUrl==null) {
		WebMonitorAgent.Instance().
		    agentLog("Failed to add email "+clientEmail+" & url "+
			     newurl+" to monitor");
		return;
	    }
	    webMonitor.getUrlsMonitor().
		addMonitoredObject(monitoredUrl);
	    WebMonitorAgent.Instance().
		agentLog("Added email "+clientEmail+" & url "+
			 newurl+" to monitor");
	    
	} catch (MalformedURLException e) {
	    String message = "Error: tried to add an invalid URL to monitor, "+
		"url was "+url;
	    WebMonitorAgent.Instance().agentLog(message);
	    throw new RemoteException(message,e);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Changes the client email for the specified url to monitor
     * @param url the url
     * @param newemail the new client email
     */
    public void changeClientEmail(String url, String newemail) throws RemoteException {
	try {
	    MonitoredURL monitoredUrl = 
		(MonitoredURL)WebMonitorAgent.Instance().
			 getUrlsMonitor().getMonitoredObject(url);
	    if (monitoredUrl==null)
		WebMonitorAgent.Instance().agentLog(
	             "Error: tried to change client email of inexistant url "+url);
	    else {
		monitoredUrl.changeClientEmail(newemail);
		WebMonitorAgent.GetDatabase().changeClientEmail(url, newemail);
	    }
	    WebMonitorAgent.Instance().agentLog("Changed client email for url "+url+" to "+newemail);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Changes the content policy for the specified url to monitor
     * @param url the url
     * @param newpolicy the new content policy
     * @param newpattern the new content policy pattern
     */
    public void changeContentPolicy(String url, int newpolicy, String newpattern) throws RemoteException {
	try {
	    MonitoredURL monitoredUrl = 
		(MonitoredURL)WebMonitorAgent.Instance().
			 getUrlsMonitor().getMonitoredObject(url);
	    if (monitoredUrl==null)
		WebMonitorAgent.Instance().agentLog(
	             "Error: tried to change content policy of inexistant url "+url);
	    else {
		monitoredUrl.changeContentPolicy(newpolicy, newpattern);
		WebMonitorAgent.GetDatabase().changeContentPolicy(url, newpolicy, newpattern);
	    }
	    WebMonitorAgent.Instance().agentLog("Changed content policy for url "+url+" to "+
					        newpolicy+":"+newpattern);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Changes the client login name
     * @param clientId the client id
     * @param userName the new login name
     * @param password the new password
     * @return true if operation successful, false if the new login already exists
     **/
    public boolean changeLogin(String clientId, String userName, String password) 
 	throws RemoteException {
	try {
	    if (WebMonitorAgent.GetDatabase().validateNewUserName(clientId,userName)) {
		WebMonitorAgent.GetDatabase().changeLogin(clientId,userName,password);
		return true;
	    }
	    return false;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Dumps stack traces
     * @param indent used internally
     * @param group the current thread group
     * @param out the output stream
     **/
    private void dumpAllStackTraces(String indent, ThreadGroup group, PrintStream out) {
        // can't log system.err via out unfortunately (remote)
	// so save it here and resume later
        PrintStream errsave = System.err;
        try {
            System.setErr(out);
	    // attempt to get the SmartThread infos (Using ManagementImpl as handler)
	    Thread[] t = new Thread[group.activeCount()];
	    group.enumerate(t);
	    for (int i=0;i<t.length;i++) {
		if (t[i] != null && t[i].getThreadGroup().equals(group)) {
		    out.println("----------------------------------------");
		    out.println("Thread "+indent+"/"+t[i].getName()
				+" ["+(t[i].isAlive()?"Alive ":"")+
				      (t[i].isDaemon()?"Daemon ":"")+
				      (t[i].isInterrupted()?"Interrupted ":"")+"]");
		    // only smart threads can dump their own trace
		    if (t[i] instanceof SmartThread) {
			long deadline = System.currentTimeMillis()+DUMP_LATENCE;
			try {
			    // asked under the lock that the wait releases, so the answer cannot come first
			    synchronized (this) {
				((SmartThread)t[i]).requestDump(this,out);
				// the output will go out when the thread handles this interrupt
				// we will be notified and restarted
				// now wait for the thread to get back with its dump
				this.wait(DUMP_LATENCE);
			    }
			} catch (InterruptedException e) {}
			if (System.currentTimeMillis()>=deadline-SECOND) { // one second margin for clock imprecisions 
			    // if we're away, we must have timed out
			    out.println("Smart thread - Cannot get trace information (timeout)");
			}
		    } else {
			out.println("Standard thread - No information available");
		    }
		}
            }
        } finally {
            System.setErr(errsave);
        }
	// continue to next level
        ThreadGroup[] g = new ThreadGroup[group.activeGroupCount()];
        group.enumerate(g);
        for (int i=0;i<g.length;i++) {
            if (g[i] != null && g[i].getParent().equals(group)) {
                dumpAllStackTraces(indent+"/"+g[i].getName(),g[i],out);
            }
        }
    }

    /**
     * Returns the login informations for this email address
     * @param mailAddress the client email address
     **/
    public String[] findLogin(String mailAddress) throws RemoteException {
	try {
	    return WebMonitorAgent.GetDatabase().getLoginInfos(mailAddress);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the active alarms
     * @return active alarms
     **/
    public Alarm[] getAlarms() throws RemoteException {
	try {
	    return webMonitor.getAlarmManager().getAlarms();
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the client informations for this client id
     * @param clientId the client id
     **/
    public Client getClient(String clientId) throws RemoteException {
	try {
	    return WebMonitorAgent.GetDatabase().getClient(clientId);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the client id for this login name
     * @param userName the user login
     * @return the client id or null
     **/
    public String getClientId(String userName) throws RemoteException {
	try {
	    return WebMonitorAgent.GetDatabase().getClientId(userName);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the informations about the monitored urls for the specified customer
     * @param client the client email
     * @return informations about the monitored urls for this client
     **/
    public MonitoredURL[] getClientUrls(String client) throws RemoteException {
	try {
	    Vector answer = new Vector();
	    Enumeration e = webMonitor.getUrlsMonitor().getMonitoredObjects();
	    while (e.hasMoreElements()) {
		MonitoredURL mu = (MonitoredURL)e.nextElement();
		if (mu.getClient().equals(client)) answer.addElement(mu);
	    }
	    MonitoredURL[] array = new MonitoredURL[answer.size()];
	    answer.copyInto(array);
	    if (answer.size()==0)
		WebMonitorAgent.Instance().
		    agentLog("Error: no url monitored for client "+client);
	    return array;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the internal error message for this monitor or null
     * @return the internal error message or null, if none
     * @exception RemoteException
     */
    public String getInternalStatus() throws RemoteException {
	try {
	    return webMonitor.getInternalError();
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the invalid agents
     * @return  invalid agents
     **/
    public RemoteAgent[] getInvalidAgents() throws RemoteException {
	try {
	    Vector answer = new Vector();
	    Enumeration e = webMonitor.getRemoteAgentsMonitor().getCurrentInvalidAgents();
	    while (e.hasMoreElements()) answer.addElement(e.nextElement());
	    RemoteAgent[] array = new RemoteAgent[answer.size()];
	    answer.copyInto(array);
	    return array;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the invalid urls
     * @return the array of urls we can't read
     **/
    public MonitoredURL[] getInvalidUrls() throws RemoteException {
	try {
	    Vector answer = new Vector();
	    Enumeration e = webMonitor.getUrlsMonitor().getCurrentInvalidURLs();
	    while (e.hasMoreElements()) answer.addElement(e.nextElement());
	    MonitoredURL[] array = new MonitoredURL[answer.size()];
	    answer.copyInto(array);
	    return array;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns all kobbies
     * @return array of kobbies
     **/
    public Kobby[] getKobbies() throws RemoteException {
	try {
	    Hashtable kobbies = webMonitor.getAlarmManager().getKobbies();
	    Kobby[] arr = new Kobby[kobbies.size()];
	    int i=0;
	    for (Enumeration e = kobbies.elements();e.hasMoreElements();i++) 
		arr[i] = (Kobby) e.nextElement();
	    return arr;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the monitor events for the specified url
     * @param url the monitored url
     **/
    public MonitorEvent[] getMonitorEvents(String url) throws RemoteException {
	try {
	    return WebMonitorAgent.GetDatabase().getMonitorEvents(url);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns informations about the monitored url
     * @param url the requested url
     * @return informations about this monitored url or null
     */
    public MonitoredURL getMonitoredURL(String url) throws RemoteException {
	return (MonitoredURL)webMonitor.getUrlsMonitor().getMonitoredObject(url);
    }

    /**
     * Returns the informations about the monitored urls
     * @return the array of urls we monitor
     **/
    public MonitoredURL[] getMonitoredUrls() throws RemoteException {
	try {
	    Vector answer = new Vector();
	    Enumeration e = webMonitor.getUrlsMonitor().getMonitoredObjects();
	    while (e.hasMoreElements()) answer.addElement(e.nextElement());
	    MonitoredURL[] array = new MonitoredURL[answer.size()];
	    answer.copyInto(array);
	    return array;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the informations about progress
     * @return the url monitor progress
     **/
    public String getProgress() throws RemoteException {
	try {
	    AbstractMonitor monitor = webMonitor.getUrlsMonitor();	
	    return "Monitor "+monitor.getName()+" monitoring url #"+monitor.getCurrentMonitoredIndex()+" out of "+
   	           monitor.getMonitorSize()+" urls";
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the properties for this monitor
     **/
    public Properties getProperties() throws RemoteException {
	try {
	    return webMonitor.getConfiguration().getProperties();
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the configuration properties for this monitor
     * @param entry the configuration property entry word
     **/
    public String getProperty(String entry) throws RemoteException {
	try {
	    return webMonitor.getConfiguration().getParameter(entry);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Returns the remote agents
     * @return remote agents
     **/
    public RemoteAgent[] getRemoteAgents() throws RemoteException {
        Vector answer = new Vector();
        Enumeration e = webMonitor.getRemoteAgentsMonitor().getMonitoredObjects();
        while (e.hasMoreElements()) answer.addElement(e.nextElement());
        RemoteAgent[] array = new RemoteAgent[answer.size()];
        answer.copyInto(array);
        return array;
    }

    /**
     * Tells whether the agent is alive
     * @return true if alive
     **/
    public boolean isAlive() throws RemoteException {
	return true;
    }

    /**
     * Tells whether the dababase is connected
     * @return true if database is connected
     */
    public boolean isDatabaseConnected() throws RemoteException {
	try {
	    return WebMonitorAgent.GetDatabase().isAlive();
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Logs back a runtime exception
     * @param e the runtime exception
     * @return the remote exception to throw
     **/
    private RemoteException logRuntimeException(RuntimeException e) {
	e.printStackTrace();
	webMonitor.agentLog("Internal error: "+e.toString());
	return new RemoteException("Internal error",e);
    }

    /**
     * Removes an email
     * @param name the email name
     */
    public void removeEmail(String name) throws RemoteException {
	WebMonitorAgent.Instance().getAlarmManager().removeKobby(name);
	WebMonitorAgent.GetDatabase().removeKobby(name);
    }

    /**
     * Removes the remote agent
     * @param agentName the agent name
     * @exception RemoteException
     */
    public void removeRemoteAgent(String agentName) throws RemoteException {
	WebMonitorAgent.Instance().getRemoteAgentsMonitor().removeMonitoredObject(agentName);
	WebMonitorAgent.GetDatabase().removeRemoteAgent(agentName);
    }

    /**
     * Stops monitoring this url
     * @param url the url to stop monitoring
     **/
    public void removeUrl(String url) throws RemoteException {
	try {
	    webMonitor.getUrlsMonitor().removeMonitoredObject(url);
	    WebMonitorAgent.GetDatabase().removeMonitoredURL(url);
	    WebMonitorAgent.Instance().agentLog("Removed url "+url+" of monitoring");
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Requests the web monitor to save its configuration
     */
    public void saveConfiguration() throws RemoteException {
	WebMonitorAgent.Instance().Configuration().save();
    }

    /**
     * Sends a message to the specified address
     * @param mailServer the mail server; the agent's hostMailAddress is used
     * @param address the recipient address
     * @param subject the subject
     * @param body the body
     */
    public void sendMessage(String mailServer, String address, String subject, String body) throws Exception, RemoteException {
	webMonitor.getAlarmManager().sendMessage(address, subject, body);
    }

    /**
     * Sets an ne value for this property
     * @param propertyName the property name
     * @param newValue its new value
     */
    public void setProperty(String propertyName, String newValue) throws RemoteException {
	try {
	    webMonitor.getConfiguration().setProperty(propertyName, newValue);
	    WebMonitorAgent.Instance().agentLog("Changed value for property "+propertyName+" to "+newValue);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * Requests shutdown
     * @param reason the reason for shutting down
     **/
    public void shutdown(String reason) throws RemoteException {
	try {
	    WebMonitorAgent.Instance().launchStopURL();
	    webMonitor.shutDown(reason);
        // after having shutdown, we eventually kill everything!!
	    new ShutdownThread(this).start();
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }

    /**
     * States the monitor status recursively
     * @param recurse number of levels to look into
     **/
    public String systemStatus(final int recurse) throws RemoteException {
	try {
	    String status = webMonitor.getName()+":\n";
	    status += "\n database_alive="+WebMonitorAgent.GetDatabase().isAlive();
	    status += "\n url_progress="+getProgress();
	    String internalError = webMonitor.getInternalError();
	    status += "\n internal_status="+internalError;
	    status += "\n invalid_agents=";
	    Enumeration iagents = webMonitor.getRemoteAgentsMonitor().getCurrentInvalidAgents();
	    while (iagents.hasMoreElements()) {
		RemoteAgent agent = (RemoteAgent)iagents.nextElement();
		if (agent==null) status += "null,";
		else status += agent.getName()+",";
		status += ".";
	    }
	    if (recurse>=3) {
		int rec = (recurse-1>=3?2:recurse-1);
		Enumeration agents = webMonitor.getRemoteAgentsMonitor().getMonitoredObjects();
		while (agents.hasMoreElements()) {
		    RemoteAgent agent = (RemoteAgent)agents.nextElement();
		    if (agent==null) status += "\n------remote agent null:null";
		    else { 
			status += "\n------remote agent "+agent.getName()+":";
			try {
			   Management manager = agent.getRemoteAgentManagement();
			   if (manager!=null)
	                       status += "\n"+manager.systemStatus(rec);
		 	   else status += "\nnull status";
			} catch (Exception e) {
			   status += "\nexception status "+e.toString();
			}
		    }
		}
	    }
	    return status;
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }
    
    /**
     * Dumps all threads
     * @return the dump of all threads
     **/
    public String traceAllThreads() throws RemoteException {
	ThreadGroup parent = Thread.currentThread().getThreadGroup();
	while (parent.getParent()!=null) 
	    parent = parent.getParent(); // go to root
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	dumpAllStackTraces("",parent,new PrintStream(os));
	return os.toString();
    }

    /**
     * Validates this login/password
     * @param login the user login
     * @param passwd the password
     * @return true if the login/password is valid
     **/
    public boolean validateLogin(String login, String passwd) throws RemoteException {
	try {
	    return WebMonitorAgent.GetDatabase().validateLogin(login, passwd);
	} catch (RuntimeException e) {
	    throw logRuntimeException(e);
	}
    }
 
    /**
     * Validates this new login name
     * @param clientId the client id
     * @param userName the new login name
     * @return true if no other client has this login name
     **/
    public boolean validateNewUserName(String clientId, String userName) 
 	throws RemoteException {
       try {
           return WebMonitorAgent.GetDatabase().validateNewUserName(clientId,userName);
       } catch (RuntimeException e) {
           throw logRuntimeException(e);
       }
   }
}
