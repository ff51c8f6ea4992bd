package uk.co.peltatro.webmonitor;

import com.dalleza.util.date.TimeConstants;

import java.util.Enumeration;
import java.util.Hashtable;

import uk.co.peltatro.util.Format;
import uk.co.peltatro.util.LogFile;

/**
 * Raises the alarms of this agent and mails them to the escalation contacts (Kobby). There is at
 * most one active alarm per server; an AlarmThread resends it until it is acknowledged.
 */
public class AlarmManager implements TimeConstants
{
	public static final String WORKS_AGAIN_MSG = "Works again";

	private WebMonitorAgent webMonitor;
	private LogFile alarmsLogFile;
	/**
	 * Escalation contacts by contact name.
	 */
	private Hashtable kobbies = new Hashtable();
	/**
	 * Active alarms by server.
	 */
	private Hashtable alarms = new Hashtable();
	/**
	 * In minutes.
	 */
	private int maxAcknowledgeDelay;

	public AlarmManager(WebMonitorAgent webMonitor, String alarmsLogFileName, boolean append)
	{
		this.webMonitor = webMonitor;
		alarmsLogFile = new LogFile(alarmsLogFileName, append);
	}

	/**
	 * Loads the contacts once the database is up.
	 */
	public void init()
	{
		Hashtable table = WebMonitorAgent.GetDatabase().getKobbies();
		if (table != null)
			kobbies = table;
		maxAcknowledgeDelay = WebMonitorAgent.Configuration().getMaxAcknowledgeDelayInitValue();
	}

	public synchronized void acknowledgeAlarm(String server, String who, String reason)
	{
		Alarm alarm = (Alarm) alarms.remove(server);
		if (alarm == null)
		{
			alarmsLog("No alarm to acknowledge", server, who + ": " + reason);
			return;
		}
		alarm.acknowledge();
		alarmsLog("Acknowledged", server, who + ": " + reason);
	}

	public void addKobby(Kobby kobby)
	{
		kobbies.put(kobby.getContactName(), kobby);
	}

	private void alarmsLog(String event, String server, String msg)
	{
		String[] line = { Format.Now(), webMonitor.getName(), event, server, msg };
		alarmsLogFile.write(line);
	}

	public synchronized Alarm[] getAlarms()
	{
		Alarm[] array = new Alarm[alarms.size()];
		int i = 0;
		for (Enumeration e = alarms.elements(); e.hasMoreElements(); i++)
			array[i] = (Alarm) e.nextElement();
		return array;
	}

	public Hashtable getKobbies()
	{
		return kobbies;
	}

	public int getMaxAcknowledgeDelay()
	{
		return maxAcknowledgeDelay;
	}

	/**
	 * The shareware copy address is set.
	 */
	public boolean needCCMail()
	{
		String cc = WebMonitorAgent.Configuration().getWM1CCEmail();
		return cc != null && !cc.equals("");
	}

	public void raiseAlarm(MonitoredURL url, String message)
	{
		raiseAlarm(url.getDnsAddress(), url.getClient(), message, WebMonitorAgent.MT_SITE);
	}

	public void raiseAlarm(RemoteAgent agent, String message)
	{
		raiseAlarm(agent.getURL(), agent.getName(), message, WebMonitorAgent.MT_AGENT);
	}

	/**
	 * A new alarm for a server replaces its active one; past maxAllowedAlarms active alarms a new
	 * server's alarm is only logged.
	 */
	public synchronized void raiseAlarm(String server, String client, String message, String sourceType)
	{
		Alarm active = (Alarm) alarms.get(server);
		if (active != null)
			active.acknowledge();
		else if (alarms.size() >= WebMonitorAgent.Configuration().getMaxAllowedAlarms())
		{
			alarmsLog("Too many alarms, not raised", server, message);
			return;
		}
		Alarm alarm = new Alarm(server, client, message, webMonitor.getName(), sourceType);
		alarms.put(server, alarm);
		alarmsLog("Raised", server, message);
		new AlarmThread(this, alarm).start();
	}

	/**
	 * The advert appended to each mail.
	 */
	public String readAdvert(String address)
	{
		return "\n\n" + WebMonitorAgent.Configuration().getAdvertMsg();
	}

	public void removeKobby(String name)
	{
		kobbies.remove(name);
	}

	/**
	 * One round: the contacts of the round's level, rising with the retry count where escalation
	 * is on for the alarm's type, and for a site alarm its url's owner; with
	 * clientAlarmIsSufficient the owner alone, where the url has one.
	 */
	public void sendAlarm(Alarm alarm)
	{
		Configuration conf = WebMonitorAgent.Configuration();
		boolean site = WebMonitorAgent.MT_SITE.equals(alarm.getSourceType());
		boolean escalation = site ? conf.doSiteEscalation() : conf.doSystemEscalation();
		int level = escalation ? Math.min(alarm.getRetryCount(), Kobby.EMERGENCY_CONTACT) : Kobby.LIVE_CONTACT;
		alarmsLog("Sent, level " + level, alarm.getServer(), alarm.getMessage());
		if (site)
		{
			MonitoredURL url = (MonitoredURL) webMonitor.getUrlsMonitor().getMonitoredObject(alarm.getServer());
			if (url != null && url.getOwnerEmail() != null && !url.getOwnerEmail().equals(""))
			{
				new Kobby(url.getClient(), url.getOwnerEmail(), conf.getHostMailAddress(), level).sendAlarm(alarm);
				if (conf.clientAlarmIsSufficient())
					return;
			}
		}
		for (Enumeration e = kobbies.elements(); e.hasMoreElements();)
		{
			Kobby kobby = (Kobby) e.nextElement();
			if (kobby.getType() == level)
				kobby.sendAlarm(alarm);
		}
	}

	public void sendMessage(String to, String subject, String text)
	{
		sendMessage(WebMonitorAgent.Configuration().getHostMailAddress(), to, subject, text);
	}

	public void sendMessage(String smtpHost, String to, String subject, String text)
	{
		if (WMLicense.isShareware())
			text += WMLicense.getEmailFooterText();
		new MailSendThread(to, subject, text, smtpHost, this).start();
	}
}
