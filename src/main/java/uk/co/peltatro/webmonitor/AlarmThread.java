package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.date.TimeConstants;

/**
 * This class is responsible to manage alarms on one agent or site.
 */
public class AlarmThread extends Thread implements TimeConstants
{
    private AlarmManager alarmManager;
    private Alarm alarm;
    
    /**
     * Create a new thread that will send an alarm
     * @param alarmManager owning manager
     * @param alarm alarm to transmit
     */
    public AlarmThread(AlarmManager alarmManager, Alarm alarm)
    {
        // The thread is named after the alarm's server, in the alarms group, at minimum priority.
        super(WebMonitorAgent.ALARMS_GROUP, alarm.getServer());
        this.setPriority(Thread.MIN_PRIORITY);
        
        this.alarmManager = alarmManager;
        this.alarm = alarm;
    }
    
    public AlarmManager getAlarmManager()
    {
        return alarmManager;
    }
    
    public void run()
    {
        // Acknowledgement is checked only between waits. The delay is in minutes, e.g. 5 means
        // 300000 ms. A retry maximum of 0 or less means nothing is sent.
        while(!alarm.isAcknowledged() &&
                alarm.getRetryCount() < WebMonitorAgent.Configuration().getMaxTryAlarm())
        {
            alarmManager.sendAlarm(alarm);
            Utils.Wait(alarmManager.getMaxAcknowledgeDelay() * 60000);
            alarm.incRetryCount();
        }
    }
}
