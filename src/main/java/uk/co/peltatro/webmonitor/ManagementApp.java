/*
 * Command-line client that connects to a running monitor over RMI and runs a single management
 * command per invocation. main optionally installs an HTTP-tunnelling RMI socket factory, strips a
 * leading -host/-port pair (defaulting to localhost:1099), calls init to look up the Management
 * stub, then picks a command by the number of remaining arguments and the first one. Each command
 * method prints what it is attempting, forwards to the stub and formats the result on standard
 * output. Any exception inside a command goes to failinfo, which prints advice and a stack trace
 * and ends the process with status 1, so a command never returns after a failure.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.date.TimeConstants;

import java.rmi.Naming;
import java.rmi.server.RMISocketFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ManagementApp implements TimeConstants {

    /**
     * port and location are set only by init and combined by findRemoteObject into the registry
     * URL.
     */
    private int port;
    private String location;
    /**
     * Stub fetched by init; it is null when the lookup failed, and then the first call in any
     * command throws NullPointerException, which that command's catch block sends to failinfo.
     */
    private Management management;
    private Hashtable alarms = new Hashtable();

    public void acknowledgeAlarm(final String url, final String who) {
        try {
            System.out.println("Try to acknowledge alarm on " + url + " by "
                    + who);
            // The url must match an alarm's server value, the same key acknowledgeAllAlarms
            // passes.
            management.acknowledgeAlarm(url, who);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void acknowledgeAllAlarms(final String who) {
        try {
            System.out.println("Try acknowledge all by " + who);
            // The alarm list is fetched once and each entry is acknowledged in turn; a failure
            // part-way exits through failinfo, leaving earlier entries acknowledged and later ones
            // untouched.
            Alarm alarms[] = management.getAlarms();
            for (int i = 0; i < alarms.length; i++) {
                final String server = alarms[i].getServer();
                management.acknowledgeAlarm(server, who);
                System.out.println("Alarm on " + server + " acknowledged by "
                        + who);
            }
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * Forwards in the order level, name, email, host that Management.addKobby expects, while main
     * reads them from the command line as name, email, host, level.
     */
    public void addKobby(final int level, final String name,
            final String email, final String host) {
        try {
            System.out.println("Try to add escalation " + name
                    + " with email list " + email);
            management.addKobby(level, name, email, host);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void addRemoteAgent(final String name, final String host,
            final int port) {
        try {
            System.out.println("Try to add remote agent " + name);
            // The host given on the command line is sent as the agent's url argument.
            management.addRemoteAgent(name, host, port);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * Wraps Management.addUrl with fixed monitoring settings, so every URL added from the command
     * line gets the same failure action, retry count and retry delay, and the server is left to
     * assign the id and address.
     */
    public void addUrl(String url, String client, String clientEmail,
            int contentPolicyAction, String contentRegexp, String urlUser, String urlPwd) {
        try {
            System.out.println("Try to add " + url + " of client " + client);
            final int actionOnFailure = 1;
            final int maxRetry = 3;
            final int retryDelay = 30;
            management.addUrl(0L, url, "", client, actionOnFailure, maxRetry,
                    retryDelay, clientEmail, contentPolicyAction, contentRegexp,
                    urlUser, urlPwd);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void changeClientEmail(String url, String email) {
        try {
            System.out.println("Try to change clientemail of url " + url);
            management.changeClientEmail(url, email);
        } catch (Exception err) {

            failinfo(err);
        }

    }

    public void changeContentPolicy(String url, int action,
            final String keyword) {
        try {
            System.out.println("Try to change content policy of url " + url);
            management.changeContentPolicy(url, action, keyword);
        } catch (Exception err) {

            failinfo(err);
        }

    }

    /**
     * Shared error exit for all commands: prints a hint about host, port and the running monitor,
     * pauses for SECOND, then prints the stack trace and exits with status 1.
     */
    private static void failinfo(Exception err) {
        System.out.println("The operation failed,");
        System.out.println("please check host:port is correct");
        System.out.println("and that the webmonitor is running.");
        Utils.Wait(SECOND);
        err.printStackTrace();
        System.exit(1);
    }

    protected Object findRemoteObject(String serviceEntry) {
        final StringBuffer buf = new StringBuffer();
        buf.append("rmi://").append(location).append(":").append(port);
        buf.append("/").append(serviceEntry);
        final String remoteURL = buf.toString();
        try {
            return Naming.lookup(remoteURL);
        } catch (Exception err) {
            System.out.println("Error while looking for remote object "
                    + remoteURL + " : " + err);
            err.printStackTrace();
            return null;
        }
    }

    public void getClientUrls(String client) {
        try {
            System.out.println("Try get urls of client " + client);
            printUrls(management.getClientUrls(client));
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * An empty result is reported by printMonitorEvents with a note that events are only recorded
     * with a relational database.
     */
    public void getMonitorEvents(String url) {
        try {
            System.out.println("Try get events on url " + url);
            printMonitorEvents(management.getMonitorEvents(url));
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void getMonitoredUrls() {
        try {
            System.out.println("Try get all monitored urls");
            printUrls(management.getMonitoredUrls());
        } catch (Exception err) {
            failinfo(err);
        }
    }

    /**
     * Prints usage; with full false only the basic options and a pointer to -help appear, while
     * with full true the whole list is printed in three blocks separated by one-SECOND pauses.
     */
    private static void info(boolean full) {
        System.out.println("mgt     [-host [host] -port [port]] + ");
        System.out.println("        -alarms : Gives the list of active alarms");
        System.out.println("        -down : Gives the list of servers down");
        System.out.println("        -acknowledge_all [contact] : Acknowledge all the alarms");
        System.out.println("        -help : Gives more help");
        if (!full) {
            System.out.println("Use -help for more.");
            return;
        }
        Utils.Wait(SECOND);
        System.out.println("        -contacts : Gives the names of the contacts");
        System.out.println("        -progress : Display the current progress of the monitors");
        System.out.println("        -acknowledge [url] [contact] : Acknowledge the alarm");
        System.out.println("        -configuration : Gives the current configuration");
        System.out.println("        -set [property] [value] : Set a property value");
        System.out.println("        -urlmail [url] [email] : Set webmaster's mail for the server");
        System.out.println("        -urlcontent [url] [action=0/1] [keyword] : Set url content policy");
        System.out.println("        -removeurl [url] : Remove url from monitor");
        System.out.println("        -printclient [client] : Print urls belonging to a client");
        Utils.Wait(SECOND);
        System.out.println("        -printurls : Print monitored urls");
        System.out.println("        -invalidagents : Print remoteagents down");
        System.out.println("        -monitorevents [url] : Print last events on url");
        System.out.println("        -addurl [url] [client] [clientemail] [contentaction=0/1] [contentregexp] : Add an url");
        System.out.println("        -addemail [name] [email] [smtphost] [level] : Add a global escalation mail");
        System.out.println("        -removeemail [name] : Remove a global escalation mail");
        System.out.println("        -status [local|full] : Print system status and remote agents status");
        System.out.println("        -addagent [name] [host] [port] : Add a monitored agent");
        System.out.println("        -removeagent [name] : Remove a monitored agent");
        System.out.println("        -saveconfig : Save the configuration");
        System.out.println("        -shutdown [contact] : Clean shutdown");
        System.out.println("        -traceallthreads : Debugging info");
    }

    /**
     * Has to run before any command, since it stores host and port for findRemoteObject and
     * fetches the stub; a stub of the wrong type fails the cast and reaches failinfo.
     */
    public void init(String host, int port) {
        try {
            this.port = port;
            location = host;
            management = (Management) findRemoteObject(Management.REMOTE_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
            failinfo(ex);
        }
    }

    public void invalidAgents() {
        try {
            System.out.println("The following agents are invalid:");
            printAgents(management.getInvalidAgents());
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public static void main(String args[]) {
        // No arguments, or -help as the first one, prints the full usage and exits with status 0
        // before any connection is attempted.
        if (args.length == 0 || "-help".equals(args[0])) {
            info(true);
            System.exit(0);
        }
        try {
            // The socket factory class is loaded by name, so a runtime without it, or one where it
            // cannot be installed, only prints a message and keeps the default RMI sockets.
            RMISocketFactory socketFactory = (RMISocketFactory) Class
                    .forName("sun.rmi.transport.proxy.RMIHttpToPortSocketFactory")
                    .newInstance();
            if (socketFactory != null) {
                RMISocketFactory.setSocketFactory(socketFactory);
            }
        } catch (Throwable t) {
            System.out.println("Cannot use custom sockets: " + t);
        }
        ManagementApp app = new ManagementApp();
        // -host and -port are recognised only as the first four arguments in that exact order;
        // they are then removed so the command always starts at args[0]. For example -host box
        // -port 2000 -alarms leaves args as [-alarms]. A non-numeric port makes parseInt throw
        // NumberFormatException out of main.
        if (args.length >= 4 && "-host".equals(args[0]) && "-port".equals(args[2])) {
            app.init(args[1], Integer.parseInt(args[3]));
            String newargs[] = new String[args.length - 4];
            System.arraycopy(args, 4, newargs, 0, newargs.length);
            args = newargs;
        } else {
            System.out.println("Using host:port default to localhost:1099");
            app.init("localhost", 1099);
        }
        // The command is chosen first by the count of remaining arguments (the option plus its
        // values), then by the option name; an option given with the wrong number of values falls
        // to the short usage and exit status 1. For example -status alone has length 1 and asks
        // for level 2, while -status full has length 2 and asks for level 3.
        switch (args.length) {
        case 1: // 0 arg
            if ("-alarms".equals(args[0]))
                app.showAlarms();
            else if ("-contacts".equals(args[0]))
                app.showKobbies();
            else if ("-saveconfig".equals(args[0]))
                app.saveConfig();
            else if ("-invalidagents".equals(args[0]))
                app.invalidAgents();
            else if ("-help".equals(args[0])) {
                info(true);
                System.exit(0);
            } else if ("-printurls".equals(args[0]))
                app.getMonitoredUrls();
            else if ("-down".equals(args[0])) {
                app.showServersDown();
            } else if ("-status".equals(args[0])) {
                // A bare -status requests level 2, the same as -status local.
                app.systemStatus(2);
            } else if ("-progress".equals(args[0]))
                app.showProgress();
            else if ("-configuration".equals(args[0]))
                app.showConfiguration();
            else if ("-traceallthreads".equals(args[0]))
                app.traceAllThreads();
            else {
                info(false);
                System.exit(1);
            }
            // Commands with up to two values end here with exit status 0 once the command has
            // returned; failures have already exited with status 1 inside failinfo.
            System.exit(0);
            break;
        case 2: // 1 arg
            if ("-acknowledge_all".equals(args[0]))
                app.acknowledgeAllAlarms(args[1]);
            else if ("-removeurl".equals(args[0]))
                app.removeUrl(args[1]);
            else if ("-removeagent".equals(args[0]))
                app.removeRemoteAgent(args[1]);
            else if ("-printclient".equals(args[0]))
                app.getClientUrls(args[1]);
            else if ("-monitorevents".equals(args[0]))
                app.getMonitorEvents(args[1]);
            else if ("-status".equals(args[0])) {
                // Any second argument other than local, whether full or anything else, selects
                // level 3.
                int level = 3;
                if (args[1].equals("local"))
                    level = 2;
                app.systemStatus(level);
            } else if ("-removeemail".equals(args[0]))
                app.removeEmail(args[1]);
            else if ("-shutdown".equals(args[0]))
                app.shutdown(args[1]);
            else {
                info(false);
                System.exit(1);
            }
            System.exit(0);
            break;
        case 3: // 2 args
            if ("-acknowledge".equals(args[0]))
                app.acknowledgeAlarm(args[1], args[2]);
            else if ("-set".equals(args[0]))
                app.setProperty(args[1], args[2]);
            else if ("-urlmail".equals(args[0]))
                app.changeClientEmail(args[1], args[2]);
            else {
                info(false);
                System.exit(1);
            }
            System.exit(0);
            break;
        case 4: // 3 args
            if ("-urlcontent".equals(args[0])) {
                // The action is the parsed integer of args[2], so any integer is accepted and
                // non-numeric text throws NumberFormatException out of main.
                int action = new Integer(args[2]).intValue();
                if (args[2].equals("1"))
                    action = 1;
                app.changeContentPolicy(args[1], action, args[3]);
            } else if ("-addagent".equals(args[0])) {
                final String name = args[1];
                final String host = args[2];
                // A non-numeric port throws NumberFormatException out of main before any remote
                // call.
                final int port = new Integer(args[3]).intValue();
                app.addRemoteAgent(name, host, port);
            } else {
                info(false);
                System.exit(1);
                break;
            }
            // Cases 4 to 6 leave main by return on success rather than through System.exit as the
            // shorter commands do.
            break;
        case 5: // 4 args
            // -addurl with four values sends an empty content regexp; with five values (case 6)
            // args[5] becomes the regexp. Both forms send an empty url user and password.
            if ("-addurl".equals(args[0]))
                app.addUrl(args[1], args[2], args[3],
                        new Integer(args[4]).intValue(), "", "", "");
            else if ("-addemail".equals(args[0])) {
                final String name = args[1];
                final String email = args[2];
                final String host = args[3];
                // A non-numeric level throws NumberFormatException out of main before addKobby is
                // called.
                final int level = new Integer(args[4]).intValue();
                app.addKobby(level, name, email, host);
            } else {
                info(false);
                System.exit(1);
                break;
            }
            break;
        case 6: // 5 args
            if ("-addurl".equals(args[0]))
                app.addUrl(args[1], args[2], args[3],
                        new Integer(args[4]).intValue(), args[5], "", "");
            else {
                info(false);
                System.exit(1);
                break;
            }
            break;
        default:
            info(false);
            System.exit(1);
        }
    }

    /**
     * Prints one line per agent as name, then on, then url:port, for example probe1  on
     * host:2000, or a single notice for an empty array.
     */
    protected void printAgents(final RemoteAgent[] remoteAgents) {
        if (remoteAgents.length == 0) {
            System.out.println("No agent monitored");
        } else {
            for (int i = 0; i < remoteAgents.length; i++) {
                final RemoteAgent agent = remoteAgents[i];
                System.out.println(agent.getName() + "  on  " + agent.getURL()
                        + ":" + agent.getPort());
            }
        }
    }

    /**
     * Each event is printed on one line built from its event type, agent and message fields
     * separated by spaces.
     */
    protected void printMonitorEvents(final MonitorEvent[] monitorEvents) {
        if (monitorEvents.length == 0) {
            System.out
                    .println("No event recorded [note: this function does not work with a text database, only with a relational database]");
        } else {
            for (int i = 0; i < monitorEvents.length; i++) {
                final MonitorEvent event = monitorEvents[i];
                System.out.println(event.getEventType() + "    "
                        + event.getAgent() + "     "
                        + event.getEventType() + "     "
                        + event.getMessage());
            }
        }
    }

    /**
     * Maps each URL's status code to a label by comparing it with the MonitoredURL status
     * constants; a code matching none of the five prints Unknown. Each line is the DNS address
     * followed by the label.
     */
    protected void printUrls(final MonitoredURL[] monitoredUrls) {
        if (monitoredUrls.length == 0) {
            System.out.println("No url");
        } else {
            for (int i = 0; i < monitoredUrls.length; i++) {
                String status = "Unknown";
                final MonitoredURL url = monitoredUrls[i];
                if (url.getStatus() == MonitoredURL.OK_STATUS)
                    status = "OK";
                else if (url.getStatus() == MonitoredURL.FAILURE_STATUS)
                    status = "FAILURE";
                else if (url.getStatus() == MonitoredURL.CONTENT_STATUS)
                    status = "CONTENT";
                else if (url.getStatus() == MonitoredURL.TIMEOUT_STATUS)
                    status = "TIMEOUT";
                else if (url.getStatus() == MonitoredURL.PASSWORD_STATUS)
                    status = "PASSWORD";
                System.out.println(monitoredUrls[i].getDnsAddress() + "    "
                        + status);
            }
        }
    }

    /**
     * The value is the contact name given to -removeemail and is passed as
     * Management.removeEmail's user parameter.
     */
    public void removeEmail(String email) {
        try {
            System.out.println("Try remove email name " + email);
            management.removeEmail(email);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void removeRemoteAgent(String agentName) {
        try {
            System.out.println("Try remove agent " + agentName);
            management.removeRemoteAgent(agentName);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void removeUrl(String url) {
        try {
            System.out.println("Try remove url " + url);
            management.removeUrl(url);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * Each run issues one command, so a property set with -set and saving it with -saveconfig take
     * two separate runs.
     */
    public void saveConfig() {
        try {
            System.out.println("Try to save configuration");
            management.saveConfiguration();
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void setProperty(String key, String value) {
        try {
            System.out.println("Try set property " + key + " to " + value);
            management.setProperty(key, value);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * Prints server:retryCount:message for each active alarm, for example host:2:timeout.
     */
    public void showAlarms() {
        try {
            System.out.println("Try to show active alarms");
            final Alarm alarms[] = management.getAlarms();
            if (alarms.length == 0) {
                System.out.println("No active alarm");
            } else {
                for (int i = 0; i < alarms.length; i++) {
                    System.out.println(alarms[i].getServer() + ":"
                            + alarms[i].getRetryCount() + ":"
                            + alarms[i].getMessage());
                }
            }
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void showConfiguration() {
        try {
            System.out.println("Try to dump configuration");
            Properties properties = management.getProperties();
            // propertyNames also yields keys that come only from the Properties defaults, and
            // getProperty resolves those the same way, so default values are printed too.
            for (Enumeration p = properties.propertyNames(); p
                    .hasMoreElements();) {
                final String key = (String) p.nextElement();
                System.out.println(key + " = " + properties.getProperty(key));
            }
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * Only each contact's name is printed; email, host and level are not shown.
     */
    public void showKobbies() {
        try {
            System.out.println("Try to show escalation contacts");
            final Kobby[] kobbies = management.getKobbies();
            if (kobbies.length == 0) {
                System.out.println("No mail account");
            } else {
                for (int i = 0; i < kobbies.length; i++) {
                    System.out.println(kobbies[i].getContactName());
                }
            }
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void showProgress() {
        try {
            // The progress text is printed exactly as the server returns it.
            System.out.println("Indicator of progress "
                    + management.getProgress());
        } catch (Exception err) {

            failinfo(err);
        }

    }

    /**
     * Unlike printUrls, only the DNS address of each invalid URL is printed, without a status
     * label.
     */
    public void showServersDown() {
        try {
            System.out.println("Try to get invalid urls");
            final MonitoredURL[] monitoredUrls = management.getInvalidUrls();
            if (monitoredUrls.length == 0) {
                System.out.println("No url");
            } else {
                for (int i = 0; i < monitoredUrls.length; i++) {
                    System.out.println(monitoredUrls[i].getDnsAddress());
                }
            }
        } catch (Exception err) {

            failinfo(err);
        }
    }

    public void shutdown(String who) {
        try {
            System.out.println("Try shutdown by " + who + "...");
            management.shutdown(who);
            System.out.println("WebMonitor stopped");
            // After a successful shutdown call it waits ten SECOND units before returning, and
            // main then exits with status 0.
            Utils.Wait(10 * SECOND);
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * level comes from main: 2 for -status or -status local, 3 for -status with any other value.
     */
    public void systemStatus(int level) {
        try {
            System.out.println("Try to show system status");
            System.out.println(management.systemStatus(level));
        } catch (Exception err) {

            failinfo(err);
        }
    }

    /**
     * Prints the thread trace text returned by the server, not a trace of this client's own
     * threads.
     */
    public void traceAllThreads() {
        try {
            System.out.println(management.traceAllThreads());
        } catch (Exception err) {

            failinfo(err);
        }
    }

}
