/*
 * Implements the Database interface over one JDBC connection opened from the agent configuration.
 * Each call becomes one or a few SQL statements on the kobby, url, remoteagent, client, event and
 * perf tables. The methods share the connection field. When a statement fails, most methods log
 * through the agent, call reconnect to replace the connection, and return null, false or nothing;
 * getMonitoredURLs and getRemoteAgents rethrow instead. Add and get methods use the same column
 * names, so a row written by an add method is read back by the matching get method.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.date.TimeConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import uk.co.peltatro.util.Format;

/**
 * See Database interface for detailed description.
 */
public class JDBCDatabase implements Database, TimeConstants {
    /**
     * The one link to the database. The constructor opens it and reconnect closes and replaces it.
     * Every query method reads the field when it is called, so a replacement made after one
     * failure is used by the next call.
     */
    private Connection connection;
    /**
     * Row cap for getMonitorEvents, which sorts newest first. With 50, a URL that has 80 events
     * returns only its 50 most recent. The field is public, static and not final, so a change
     * applies to every instance at its next query.
     */
    public static int MAXROWS = 50;

    /**
     * Loads the driver class named in the configuration, then opens the connection with the
     * configured URL, login and password. Any failure is printed, logged and rethrown as a
     * RuntimeException. Construction therefore either ends with a connection from getConnection or
     * throws.
     */
    public JDBCDatabase() {
        super();
        try {
            Class.forName(WebMonitorAgent.Configuration().getDBDriver());
            connection =
                    DriverManager.getConnection(WebMonitorAgent.Configuration().getDBUrl(),
                            WebMonitorAgent.Configuration().getDBLogin(),
                            WebMonitorAgent.Configuration().getDBPassword());
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Cannot initialize the database";
            System.out.println(msg);
            WebMonitorAgent.Instance().agentLog(msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Database add kobby operation 
     *
     * @param name        The receiver name
     * @param email       The receiver email address
     * @param hostmail    The SMTP host for sending the email
     * @param availability The escalation level (0, 1 or 2) for this receiver
     */
    public Kobby addKobby(int availability,
                          String name,
                          String email,
                          String hostmail) {
        // sql is declared outside the inner try so its catch can log the statement text. It stays
        // null until the insert text is built, so a failure in the select or delete logs SQL=null.
        Statement stmt = null;
        String sql = null;
        try {
            // A level outside the inclusive range Kobby.LIVE_CONTACT to Kobby.EMERGENCY_CONTACT is
            // logged and refused with null before any SQL runs. Neither the table nor the alarm
            // manager is touched in that case.
            if ((availability < Kobby.LIVE_CONTACT) || (availability > Kobby.EMERGENCY_CONTACT)) {
                WebMonitorAgent.Instance().
                        agentLog(new StringBuffer("Error while email ").
                                append(name).
                                append(" with level = ").
                                append(availability).
                                append(": level must be 0 1 or 2").toString());
                return null;
            } else {
                Kobby r = new Kobby(name, email, hostmail, availability);
                try {
                    stmt = connection.createStatement();
                    // Each add leaves a single receiver at its level. If a row already sits at the
                    // requested level, the first row's name is logged and every row at that level
                    // is deleted before the insert. With level 1 held by one name, adding another
                    // name at level 1 replaces the first.
                    ResultSet rset = stmt.executeQuery(new StringBuffer("select * from kobby where availability=").append(availability).toString());
                    if (rset.next()) {
                        // Exist another email with same level
                        WebMonitorAgent.Instance().
                                agentLog(new StringBuffer("Replacing email ").
                                        append(rset.getString("name")).toString());
                        stmt.executeUpdate(new StringBuffer("delete from kobby where availability=").append(availability).toString());
                    }
                    // Add the receiver in the database
                    sql = "insert into kobby(name,email,hostmailaddress,availability) values (?,?,?,?)";
                    PreparedStatement insert = connection.prepareStatement(sql);
                    insert.setString(1, name);
                    insert.setString(2, email);
                    insert.setString(3, hostmail);
                    insert.setInt(4, availability);
                    insert.executeUpdate();
                    insert.close();
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    WebMonitorAgent.Instance().
                            agentLog(new StringBuffer("Error while adding email SQL=").
                                    append(sql).append(" Exc=").append(e).toString());
                    reconnect();
                    return null;
                }
                // Add the new receiver to the list in memory
                WebMonitorAgent.Instance().getAlarmManager().addKobby(r);
                return r;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while adding email ").append(name).append(" : ").append(e).toString());
            reconnect();
            return null;
        }
    }

    /**
     * Database add monitored url operation.
     *
     * @param id       urlID
     * @param url      url to be monitored
     * @param ipAddr   IP address
     * @param client   client handling the url
     * @param aof      what to do in case of failure
     * @param maxRetry number of retries before warning
     * @param delay    interretry delay
     */
    public MonitoredURL
    addMonitoredURL
            (long id, String url, String ipAddr, String client,
             int aof, int maxRetry, int delay, String clientEmail,
             int contentAction, String contentRegexp, String user, String pass) {
        // res stays null unless the object is both built and inserted. sql is held outside the
        // inner try so that catch can log the statement text.
        MonitoredURL res = null; String sql = null;
        try {
            // The MonitoredURL is built before any SQL runs. If its constructor throws, the outer
            // catch logs the URL and returns null without reconnecting, and nothing is written.
            res = new MonitoredURL(id, url,
                    ipAddr, client,
                    aof, maxRetry, delay, clientEmail,
                    contentAction, contentRegexp, user, pass);

            try {
                // Add the new monitored url to the database
                sql = new StringBuffer("insert into url ").
                        append("(id, url, ipaddress, client, ").
                        append("actiononfailure, maxretry, retrydelay, ").
                        append("clientemail, ").
                        append("contentaction, contentregexp, urluser, urlpwd").
                        append(") ").
                        append("values (?,?,?,?,?,?,?,?,?,?,?,?)").toString();
                PreparedStatement stmt = connection.prepareStatement(sql);
                stmt.setLong(1, id);
                stmt.setString(2, url);
                stmt.setString(3, ipAddr);
                stmt.setString(4, client);
                stmt.setInt(5, aof);
                stmt.setInt(6, maxRetry);
                stmt.setInt(7, delay);
                stmt.setString(8, clientEmail);
                stmt.setInt(9, contentAction);
                stmt.setString(10, contentRegexp);
                stmt.setString(11, user);
                stmt.setString(12, pass);
                stmt.executeUpdate();
             } catch (Exception e) {
                e.printStackTrace();
                WebMonitorAgent.Instance().
                        agentLog(new StringBuffer("Error while adding ").
                                append("monitored urls SQL=").append(sql).
                                append(" Exc=").append(e).toString());
                reconnect();
                res = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while creating monitored url ").
                            append(url).append(" : ").append(e).toString());
        }
        // The new object is only returned. Unlike addKobby, this method adds it to no in-memory
        // list.
        return res;
    }

    /**
     * Database add remote agent operation.
     *
     * @param name The agent name
     * @param host The agent host
     * @param port The agent port
     */
    public RemoteAgent addRemoteAgent(String name, String host, int port) {
        RemoteAgent ra = null; String sql = null;
        try {
            ra = new RemoteAgent(name, host, port);
             try {
                // An existing remoteagent row with the same name makes the method log the attempt
                // and return null without inserting. Through this path, names stay unique.
                PreparedStatement query = connection.prepareStatement("select * from remoteagent where name=?");
                query.setString(1, name);
                ResultSet rs = query.executeQuery();
                if (rs.next()) {
                    WebMonitorAgent.Instance()
                            .agentLog(new StringBuffer("Attempt to insert duplicate remoteagent name ").append(name).toString());
                    query.close();
                    return null;
                }
                query.close();

                // Add the remote agent to the database

                sql = "insert into remoteagent (name, url, port) values (?,?,?)";
                PreparedStatement stmt = connection.prepareStatement(sql);
                stmt.setString(1, name);
                stmt.setString(2, host);
                stmt.setInt(3, port);

                stmt.executeUpdate();
                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
                WebMonitorAgent.Instance().
                        agentLog(new StringBuffer("Error while adding remote agent ").
                                append("SQL=").append(sql).append(" Exc=").append(e).toString());
                reconnect();
                ra = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while adding remote agent ").append(name).append(" : ").append(e).toString());
        }
        return ra;
    }

    /**
     * Database change client email operation.
     *
     * @param url         The Monitored URL
     * @param clientEmail new client email address
     */
    public void changeClientEmail(String url, String clientEmail) {
        String sql = null;
        try {
            // Update the client email in the database
            sql = "update url set clientemail = ? where url = ?";
            // Rows are matched on the exact url text, so only a row stored with that string
            // changes. The update count is ignored, so zero matching rows passes silently.
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, clientEmail);
            stmt.setString(2, url);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while updating url clientEmail ").
                            append("in database for ").append(url).
                            append(" Exception is ").append(e).
                            append(" SQL is ").append(sql).toString());
            reconnect();
        }
    }

    /**
     * Database change content policy operation.
     *
     * @param url           The Monitored URL
     * @param contentAction Action to take on the page content
     * @param contentRegexp Regular expression to match page content
     */
    public void changeContentPolicy(String url, int contentAction, String contentRegexp) {
        String sql = null;
        try {
            // Update the content policy in the database
            sql = "update url set contentaction = ?, contentregexp = ? where url = ?";
            // Both content fields change in one statement for rows matching the exact url text. If
            // no row matches, nothing is reported.
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setInt(1, contentAction);
            stmt.setString(2, contentRegexp);
            stmt.setString(3, url);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while updating url contentPolicy ").
                            append("in database for ").append(url).
                            append(" Exception is ").append(e).
                            append(" SQL is ").append(sql).toString());
            reconnect();
        }
    }

    /**
     * Database change client login operation. 
     *
     * @param clientId Client ID
     * @param username New user name 
     * @param password Associated password
     */
    public void changeLogin(String clientId, String username, String password) {
        String sql = null;
        try {
            // Update the client login in the database
            sql = "update client set username = ?, password = ? where clientid = ?";
            // Keyed on clientid. It does not check whether the name is already taken;
            // validateNewUserName does that check.
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, username);
            stmt.setString(2, password);
            stmt.setString(3, clientId);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while updating client login ").
                            append("in database for ").append(clientId).
                            append(" Exception is ").append(e).
                            append(" SQL is ").append(sql).toString());
            reconnect();
        }
    }

    /**
     * Ensures the string size expected by the database is well respected.
     *
     * @param str String to format
     *
     * @return The first MAX_DB_STR characters of the input string, with
     * newlines and tabs replaced by spaces.
     */
    private String formatSqlStr(String str) {
        // Newlines and tabs become spaces before the string is cut to MAX_DB_STR characters. With
        // MAX_DB_STR at 100, a 150-character message containing one newline is stored as its first
        // 100 characters on one line. A null argument throws NullPointerException at indexOf.
        String tmp = str;
        if (tmp.indexOf('\n') >= 0)
            tmp = tmp.replace('\n', ' ');
        if (tmp.indexOf('\t') >= 0)
            tmp = tmp.replace('\t', ' ');
        if (tmp.length() > MAX_DB_STR)
            tmp = tmp.substring(0, MAX_DB_STR);
        return tmp;
    }

    /**
     * Database get client operation. 
     *
     * @param clientId Client ID
     */
    public Client
    getClient(String clientId) {
        try {
            // Only the first matching row is used, and no match gives null. Only SQLException is
            // caught, so other runtime exceptions reach the caller.
            PreparedStatement stmt = connection.prepareStatement("select * from client where clientid =?");
            stmt.setString(1, clientId);
            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                Client u = new Client(rset.getString("clientid"),
                        rset.getString("username"),
                        rset.getString("title"),
                        rset.getString("forename"),
                        rset.getString("surname"),
                        rset.getString("emailaddress"),
                        rset.getString("pageremail"),
                        rset.getString("memo"));
                return u;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while getting client ").append(e).toString());
            reconnect();
        }
        return null;
    }

    /**
     * Database get client id operation.
     *
     * @param username User name
     *
     * @return A client ID or null
     */
    public String
    getClientId(String username) {
        try {
            // Returns the clientId of the first client whose username equals the argument. It
            // returns null when no row matches, or after a SQLException and reconnect.
            PreparedStatement stmt = connection.prepareStatement("select clientId from client where username =?");
            stmt.setString(1, username);
            ResultSet rset = stmt.executeQuery();
            if (rset.next())
                return rset.getString("clientId");
        } catch (SQLException e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while getting client id ").append(e).toString());
            reconnect();
        }
        return null;
    }

    /**
     * Database get kobbies operation: read the list of all correspondants for
     * error notification (on the URL failure).
     *
     * @return List of defined receivers for this agents
     */
    public Hashtable
    getKobbies() {
        try {
            // Entries are keyed by name, so when two rows share a name, only the row read later
            // survives in the table.
            Statement stmt = connection.createStatement();
            ResultSet rset = stmt.executeQuery("select * from kobby");
            Hashtable kobbies = new Hashtable();
            while (rset.next()) {
                String name = rset.getString("name");
                String email = rset.getString("email");
                String hostmail = rset.getString("hostmailaddress");
                int level = rset.getInt("availability");
                kobbies.put(name, new Kobby(name, email, hostmail, level));
                System.out.println(new StringBuffer("Info: added email/pager ").
                        append(name).append(" at ").append(email).
                        append(" escalation No ").append(level).toString());
            }
            // An empty table yields an empty Hashtable plus a warning, while a SQL failure yields
            // null, so callers can tell the two cases apart.
            if (kobbies.size() < 1) {
                String msg = "WARNING: no pager/email available for notification";
                System.out.println(msg);
                WebMonitorAgent.Instance().agentLog(msg);
            }
            return kobbies;
        } catch (SQLException e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while loading kobbies ").
                            append(e).toString());
            reconnect();
            return null;
        }
    }

    /**
     * Database get login infos operation. 
     *
     * @param eMail         The client email address
     *
     * @return An array of associated login infos
     */
    public String[] getLoginInfos(String eMail) {
        try {
            // For the first client with this email address, returns a two-element array with the
            // user name first and the password second. It returns null when no client matches.
            PreparedStatement stmt = connection.prepareStatement("select username, password from client where emailaddress =?");
            stmt.setString(1, eMail);
            ResultSet rset = stmt.executeQuery();
            if (rset.next())
                return new String[]{rset.getString("username"),
                        rset.getString("password")};
        } catch (SQLException e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while getting login infos ").
                            append(e).toString());
            reconnect();
        }
        return null;
    }

    /**
     * Database get monitor events operation.
     *
     * @param url         The monitored URL to get events for
     *
     * @return An array of the events
     */
    public MonitorEvent[]
    getMonitorEvents(String url) {
        try {
            // Sorting by timestamp_gmt descending, combined with setMaxRows(MAXROWS), keeps the
            // most recent events and drops older ones.
            PreparedStatement stmt = connection.prepareStatement("select * from event where url =? order by timestamp_gmt desc");
            stmt.setMaxRows(MAXROWS);
            stmt.setString(1, url);
            ResultSet rset = stmt.executeQuery();
            Vector v = new Vector();
            while ((rset.next())) {
                // Any '+' in the stored text becomes '.' so the string fits the yyyy-mm-dd
                // hh:mm:ss.fffffffff form that Timestamp.valueOf parses. A string that still does
                // not fit throws IllegalArgumentException, which the broad catch turns into a null
                // result.
                String timestamp_gmt = rset.getString("timestamp_gmt").replace('+', '.');
                String timestamp = rset.getString("timestamp").replace('+', '.');
                MonitorEvent evt = new MonitorEvent(Timestamp.valueOf(timestamp_gmt),
                        Timestamp.valueOf(timestamp),
                        rset.getString("agent"),
                        rset.getString("url"),
                        rset.getString("eventtype"),
                        rset.getString("message"));
                v.addElement(evt);
            }
            // A URL with no events gives a zero-length array, not null. Null is returned only when
            // an exception was caught.
            MonitorEvent[] events = new MonitorEvent[v.size()];
            v.copyInto(events);
            return events;
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while getting monitor events ").
                            append(e).toString());
            reconnect();
            return null;
        }
    }

    /**
     * Database get URL to be monitored operation.
     *
     * @return The vector of URLs monitored
     *
     * @throws Exception  when the URLs cannot be loaded
     */
    public Vector
    getMonitoredURLs()
            throws Exception {
        try {
            Vector monitoredURLs = new Vector();
            Statement stmt = connection.createStatement();
            ResultSet rset = stmt.executeQuery("select * from url");

            while (rset.next()) {
                long id = rset.getLong("id");
                String url = rset.getString("url");
                String ipAddr = rset.getString("ipaddress");
                int actionOnFailure = rset.getInt("actiononfailure");
                String client = rset.getString("client");
                String clientEmail = rset.getString("clientemail");
                int maxRetry = rset.getInt("maxretry");
                int retryDelay = rset.getInt("retrydelay");

                int contentAction = rset.getInt("contentaction");
                String contentRegexp = rset.getString("contentregexp");
                String user = rset.getString("urluser");
                String pass = rset.getString("urlpwd");

                // A row whose MonitoredURL cannot be built is logged and skipped. The returned
                // count can therefore be lower than the number of rows.
                try {
                    MonitoredURL uri = new MonitoredURL(id, url, ipAddr, client,
                            actionOnFailure,
                            maxRetry, retryDelay,
                            clientEmail,
                            contentAction, contentRegexp, user, pass);
                    monitoredURLs.addElement(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    WebMonitorAgent.Instance().
                            agentLog(new StringBuffer("Error while reading/creating monitored url ").
                                    append(url).append(" : ").append(e).toString());
                }
            }
            stmt.close();
            if (monitoredURLs.size() < 1) {
                String msg = "WARNING: no url is monitored by this agent";
                System.out.println(msg);
                WebMonitorAgent.Instance().agentLog(msg);
            } else
                System.out.println(new StringBuffer("Info: this agent is monitoring ").append(monitoredURLs.size()).append(" URLs").toString());

            // The license is checked against the number of monitored URLs
            WMLicense.checkUrlCount(monitoredURLs.size());

            // Reached only after WMLicense.checkUrlCount has accepted the count of URLs actually
            // built, with skipped rows excluded. Anything that check throws goes to the catch
            // below.
            return monitoredURLs;
        } catch (Exception e) {
            // Unlike most methods here, a failure is rethrown and no reconnect is tried, so the
            // caller decides what to do when the URL list cannot be loaded.
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while loading monitored urls ").append(e).toString());
            throw e;
        }
    }

    /**
     * Database get remote agents operation.
     */
    public Vector getRemoteAgents()
            throws Exception {
        try {
            Statement stmt = connection.createStatement();
            ResultSet rset = stmt.executeQuery("select * from remoteagent");
            Vector res = new Vector();
            while (rset.next()) {
                String name = rset.getString("name");
                String url = rset.getString("url");
                int port = rset.getInt("port");
                // Each remoteagent row becomes a RemoteAgent, with the url column passed as the
                // host.
                RemoteAgent ra = new RemoteAgent(name, url, port);
                System.out.println(new StringBuffer("Info: agent is monitoring remote agent ").append(url).append(":").append(port).toString());
                res.addElement(ra);
            }
            if (res.size() < 1) {
                String msg = "WARNING: no agent is monitored by this agent";
                System.out.println(msg);
                WebMonitorAgent.Instance().agentLog(msg);
            }
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while loading remote agents ").append(e).toString());
            throw e;
        }
    }

    /**
     * Checks if the connection to the database is alive.
     *
     * @return true when connection is OK, else false
     */
    public boolean
    isAlive() {
        try {
            // A count query on remoteagent serves as the probe, and its result is never read. Any
            // exception counts as a dead link: it is logged, reconnect is tried, and false is
            // returned even if reconnecting succeeds, so the next call probes again.
            Statement stmt = connection.createStatement();
            ResultSet rset = stmt.executeQuery("select count(*) from remoteagent");
            stmt.close();
            return true;
        } catch (Exception e) {
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Database is dead ").append(e).toString());
            reconnect();
            return false;
        }
    }

    /**
     * Reopens the connection to the database.
     */
    public synchronized void
    reconnect() {
        // The method is synchronized, so two callers cannot interleave the close and reopen of the
        // shared field. The other methods are not synchronized and read the field directly.
        try {
            System.out.println("DB link dropped. Try to reconnect to database");
            Class.forName(WebMonitorAgent.Configuration().getDBDriver());
            try {
                if (connection != null) connection.close();
            } catch (SQLException e) {
                // the dropped link is replaced anyway
            }
            // If getConnection throws, the field keeps the old, already closed connection. The
            // next statement then fails and calls reconnect again.
            connection =
                    DriverManager.getConnection(WebMonitorAgent.Configuration().getDBUrl(),
                            WebMonitorAgent.Configuration().getDBLogin(),
                            WebMonitorAgent.Configuration().getDBPassword());
            System.out.println("Succeeded to reconnect to database");
            WebMonitorAgent.Instance().
                    agentLog("Database link recovered successfuly from dropping");

            // Pauses via Utils.Wait for SECOND from TimeConstants, and only when no connection
            // came back.
            if (connection == null)
                Utils.Wait(SECOND);
        } catch (Exception e) {
            System.out.println("ERROR: Could not reconnect to database");
            WebMonitorAgent.Instance().
                    agentLog("ERROR: Could not reconnect to database");
        }
    }

    /**
     * Database record monitored URL event operation.
     *
     * @param gmtstamp  GMT timestamp)
     * @param agent     Name of the agent which tested the URL
     * @param url       Name of the monitored URL
     * @param eventType Event type
     * @param stamp     Local timestamp
     * @param message   Result of the test
     */
    public void
    recordMonitorEvent(String gmtstamp,
                       String agent, String url,
                       String eventType,
                       String stamp, String message) {
        // When the matching configuration switch is on, events typed exactly "Warning" or "Info"
        // (case-sensitive) are dropped before any work. Every other event type goes on to be
        // stored.
        if ((WebMonitorAgent.Instance().Configuration().dontRecordWarningEvents()) && ("Warning".equals(eventType)))
            return;
        if ((WebMonitorAgent.Instance().Configuration().dontRecordInfoEvents()) && ("Info".equals(eventType)))
            return;

        // formatSqlStr runs before the try, so a null message throws NullPointerException out of
        // this method instead of being logged.
        String mess = formatSqlStr(message);
        String sql = null;
        Timestamp timestamp_gmt = null, timestamp = null;
        try {
            // Both time strings pass through Format.parse and become java.sql.Timestamp values.
            // sql is assigned only after both parses, so a parse failure is logged with SQL = null
            // and then followed by reconnect.
            timestamp_gmt = new Timestamp(Format.parse(gmtstamp).getTime());
            timestamp = new Timestamp(Format.parse(stamp).getTime());
            sql = "insert into event (timestamp_gmt, agent, url, eventtype, timestamp, message) values (?,?,?,?,?,?)";
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setTimestamp(1, timestamp_gmt);
            stmt.setString(2, agent);
            stmt.setString(3, url);
            stmt.setString(4, eventType);
            stmt.setTimestamp(5, timestamp);
            stmt.setString(6, mess);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while recording url event in database ").
                            append(e).append(" SQL = ").append(sql).toString());
            reconnect();
        }
    }

    /**
     * Database record performance counter operation.
     *
     * @param stamp       GMT timestamp)
     * @param type        Counter type
     * @param branch      Code from the agent and client names
     * @param name        Name of the agent which tested the URL
     * @param client      Client
     * @param url         URL being tested
     * @param perf        Performance value
     */
    public void
    recordPerf(String stamp, String type, String branch,
               String name, String client, String url, float perf) {
        String sql = null;
        try {
            // The single stamp fills the timestamp_gmt column, and perf is stored as a float. As
            // in recordMonitorEvent, a parse failure logs a null SQL because sql is set
            // afterwards.
            Timestamp timestamp = new Timestamp(Format.parse(stamp).getTime());
            sql = "insert into perf(timestamp_gmt,type,branch,name,client,url,perf) values (?,?,?,?,?,?,?)";
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setTimestamp(1, timestamp);
            stmt.setString(2, type);
            stmt.setString(3, branch);
            stmt.setString(4, name);
            stmt.setString(5, client);
            stmt.setString(6, url);
            stmt.setFloat(7, perf);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error recording perf ").append("Exception is ").
                            append(e).append(" SQL is ").append(sql).toString());
            reconnect();
        }
    }

    /**
     * Database remove kobby operation.
     *
     * @param name The receiver name
     */
    public void removeKobby(String name) {
        String sql = null;
        try {
            // Removes the receiver from the database
            sql = "delete from kobby where name=?";
            // Deletes every row with this name, whatever its level. Unlike addKobby, it leaves the
            // alarm manager's in-memory list untouched.
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, name);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while removing email ").
                            append("SQL=").append(sql).append(" Exc=").append(e).toString());
            reconnect();
        }
    }

    /**
     * Database remove monitored URL operation.
     *
     * @param url The monitored URL to remove
     */
    public void
    removeMonitoredURL(String url) {
        // Removes the Monitored URL from the database
        String sql = "delete from url where url= ?";
        try {
            // Every url row with exactly this text is deleted, and a missing row passes silently.
            // sql is set before the try, so the catch always logs the statement.
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, url);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while removing monitored url ").
                            append(url).append(" SQL= ").append(sql).
                            append(" Exc=").append(e).toString());
            reconnect();
        }
    }

    /**
     * Database remove remote agent operation.
     *
     * @param name The agent name
     */
    public void removeRemoteAgent(String name) {
        String sql = null;
        try {
            // Removes the remote agent from the database
            sql = "delete from remoteagent where name=?";
            // Deletes every remoteagent row with this exact name. No match is not reported.
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setString(1, name);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while removing remote agent ").
                            append("SQL=").append(sql).append(" Exc=").append(e).toString());
            reconnect();
        }
    }

    /** Database validate login.
     *
     * @param username User name
     * @param password Associated password
     *
     * @return true when validated, false otherwise
     */
    public boolean
    validateLogin(String username, String password) {
        try {
            // Returns true once a client row matches both user name and password. It returns false
            // for no match and also after a SQLException, so a database failure counts as a failed
            // login.
            PreparedStatement stmt = connection.prepareStatement("select * from client where username =? and password = ?");
            stmt.setString(1, username);
            stmt.setString(2, password);
            ResultSet rset = stmt.executeQuery();
            if (rset.next())
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while validating login ").append(e).toString());
            reconnect();
        }
        return false;
    }

    /** Database validate new user name.
     *
     * @param clientId Client ID
     * @param username New user name
     *
     * @return true if new username does not already exist
     */
    public boolean
    validateNewUserName(String clientId, String username) {
        try {
            // Rows belonging to the same client are excluded. If client C1 already uses bob and
            // asks for bob, no row is found and the answer is true; if C2 holds bob, the answer
            // for C1 is false.
            PreparedStatement stmt = connection.prepareStatement("select * from client where username =? and clientid <> ?");
            stmt.setString(1, username);
            stmt.setString(2, clientId);
            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            // A database error returns false after reconnect, so the requested name is refused
            // whenever the check could not run.
            e.printStackTrace();
            WebMonitorAgent.Instance().
                    agentLog(new StringBuffer("Error while validating new user name ").append(e).toString());
            reconnect();
            return false;
        }
    }
}
