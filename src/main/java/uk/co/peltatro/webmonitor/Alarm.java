/*
 * Serializable record of one alarm: who raised it, for which client, the message, its source and
 * source type, and whether it has been acknowledged. It also counts how many times it has been
 * sent.
 */
package uk.co.peltatro.webmonitor;

import java.io.Serializable;

public class Alarm implements Serializable
{
    private String server;
    private String client;
    private String message;
    private String source;
    private String sourceType;
    /**
     * Starts false, and only acknowledge() changes it. Once set, it never goes back.
     */
    private boolean acknowledged = false;
    private int retryCount;
    
    static public final long serialVersionUID = -4362208129478558950L;
    
    public Alarm()
    {
        
    }
    
    public Alarm(String serv, String cli, String msg, String src, String srct)
    {
        server = serv;
        client = cli;
        message = msg;
        source = src;
        sourceType = srct;
        
        // Strings are compared by reference, so only the same instances as these literals avoid
        // the warning. An equal string built at runtime is still logged. The alarm is created
        // either way.
        if (sourceType != "Agent" && sourceType != "Site")
            WebMonitorAgent.Instance().agentLog("System Warning: unknown alarm type " + sourceType);
    }
    
    public void acknowledge()
    {
        acknowledged = true;
    }
    public String getClient()
    {
        return client;
    }
    public String getMessage()
    {
        return message;
    }
    public int getRetryCount()
    {
        return retryCount;
    }    
    public String getServer()
    {
        return server;
    }
    public String getSource()
    {
        return source;
    }
    public String getSourceType()
    {
        return sourceType;
    }
    /**
     * Package-private. The AlarmThread send loop calls it once after each send-and-wait cycle and
     * compares the count with the configured maximum.
     */
    void incRetryCount()
    {
        retryCount++;
    }
    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
