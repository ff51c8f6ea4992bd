package uk.co.peltatro.webmonitor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The web monitor agent delegates all database type operations (loading of
 * active rules and recording of events) to a database object which must
 * implement this interface.
 * <p/>
 * Thus it is possible to change the database from Oracle to MySql (or to a non-relational
 * database) without impact on the existing code.
 * <p/>
 * MAX_DB_STR is a limit for the size of strings saved in the database
 * (this should be tuned to fit with your database configuration).
 */

public interface Database {
    int MAX_DB_STR = 100; // Max size for SQL string records

    public Kobby addKobby(int escalationLevel,
                          String name,
                          String eMailAddress,
                          String hostEmailAddress);

    public MonitoredURL addMonitoredURL(long id, String url,
                                        String ipAddr, String client,
                                        int actionOnFailure,
                                        int maxRetry, int retryDelay,
                                        String clientEmail,
                                        int contentAction, String contentRegexp,
                                        String urlUser, String urlPwd);

    public RemoteAgent addRemoteAgent(String name, String host, int port);

    public void changeClientEmail(String url, String clientEmail);

    public void changeContentPolicy(String url, int contentAction, String contentRegexp);

    public void changeLogin(String clientId, String userName, String password);

    public Client getClient(String clientId);

    public String getClientId(String userName);

    public Hashtable getKobbies();

    public String[] getLoginInfos(String eMail);

    public MonitorEvent[] getMonitorEvents(String url);

    public Vector getMonitoredURLs() throws Exception;

    public Vector getRemoteAgents() throws Exception;

    public boolean isAlive();

    public void recordMonitorEvent(String timeStampGMT,
                                   String agent, String url,
                                   String eventType, String localtime,
                                   String message);

    public void recordPerf(String timestamp, String type,
                           String branch, String name,
                           String client, String url,
                           float perf);

    public void removeKobby(String name);

    public void removeMonitoredURL(String url);

    public void removeRemoteAgent(String name);

    public boolean validateLogin(String username, String password);

    public boolean validateNewUserName(String clientId, String username);
}
