/*
 * Declares the RMI remote interface through which a client manages a running monitor: logins,
 * remote agents, monitored URLs with their mail and content settings, escalation contacts, alarms,
 * properties and diagnostics. Every method declares RemoteException, so each caller has to handle
 * transport failures; sendMessage also declares plain Exception. ManagementApp obtains an
 * implementation by looking up REMOTE_NAME in an RMI registry and calls one method per command
 * line.
 */
package uk.co.peltatro.webmonitor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface Management extends Remote {

  public final static String REMOTE_NAME = "WebMonitorAgent/Management";

  boolean validateLogin(final String user, final String password)
      throws RemoteException;

  boolean isAlive() throws RemoteException;

  boolean isDatabaseConnected() throws RemoteException;

  boolean validateNewUserName(final String clientId,
      final String userName) throws RemoteException;

  boolean changeLogin(final String clientId, final String userName,
      final String password) throws RemoteException;

  String[] findLogin(final String mailAddress) throws RemoteException;

  /**
   * ManagementApp passes 2 for the local status and 3 for the full status; other levels are not
   * produced by that client.
   */
  String systemStatus(int level) throws RemoteException;

  RemoteAgent[] getRemoteAgents() throws RemoteException;

  RemoteAgent[] getInvalidAgents() throws RemoteException;

  RemoteAgent addRemoteAgent(final String agentName, final String url,
      int port) throws RemoteException;

  void removeRemoteAgent(String agentName) throws RemoteException;

  void shutdown(String clientId) throws RemoteException;

  /**
   * The argument order here is level, user, email, host, which differs from the order the command
   * line uses.
   */
  Kobby addKobby(int escalationLevel, final String user, final String email,
      final String mailHost) throws RemoteException;

  void removeEmail(final String user) throws RemoteException;

  String getClientId(final String userName) throws RemoteException;

  void removeUrl(final String url) throws RemoteException;

  String getProperty(String name) throws RemoteException;

  void setProperty(final String name, final String value)
      throws RemoteException;

  Alarm[] getAlarms() throws RemoteException;

  /**
   * The url argument is the alarm's server value, as ManagementApp passes Alarm.getServer() for
   * it.
   */
  void acknowledgeAlarm(final String url, final String who)
      throws RemoteException;

  void saveConfiguration() throws RemoteException;

  Properties getProperties() throws RemoteException;

  Kobby[] getKobbies() throws RemoteException;

  MonitorEvent[] getMonitorEvents(String url) throws RemoteException;

  MonitoredURL[] getClientUrls(String clientId) throws RemoteException;

  MonitoredURL[] getMonitoredUrls() throws RemoteException;

  MonitoredURL[] getInvalidUrls() throws RemoteException;

  /**
   * ManagementApp always calls this with id 0, an empty ipAddr, failure action 1, 3 retries and a
   * retry delay of 30.
   */
  void addUrl(long id, final String url, final String ipAddr,
      final String client, int actionOnFailure, int maxRetry,
      int retryDelay, String clientEmail, int contentAction,
      String contentRegexp, String urlUser, String urlPwd)
      throws RemoteException;

  void changeClientEmail(final String url, final String email)
      throws RemoteException;

  void changeContentPolicy(final String url, int action, final String keyword)
      throws RemoteException;

  String traceAllThreads() throws RemoteException;

  void sendMessage(String mailserver, String to, String subject,
      String message) throws RemoteException, Exception;

  Client getClient(String clientId) throws RemoteException;

  MonitoredURL getMonitoredURL(final String server) throws RemoteException;

  String getProgress() throws RemoteException;

  String getInternalStatus() throws RemoteException;

}
