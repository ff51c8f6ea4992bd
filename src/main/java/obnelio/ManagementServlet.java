/*
 * Serves the HTML management console for a monitoring agent and passes each form submission on to
 * that agent through the shared `management` field. `init` reads the init parameters and can start
 * the agent inside this JVM; it then calls `rmiConnect`, which takes the agent from that JVM or
 * looks it up in an RMI registry. `doGet` (and `doPost`, which delegates to it) picks an `action`
 * parameter and reconnects when the field is null. It then dispatches public actions to anyone and
 * the remaining actions only when the session carries the admin flag. Each handler writes its part
 * of the page to the response writer and calls `Management` methods. On a failure, `reportError`
 * prints a message and clears the field, so the next request reconnects.
 */
package obnelio;

import com.dalleza.util.date.TimeConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import uk.co.peltatro.util.Format;
import uk.co.peltatro.webmonitor.Alarm;
import uk.co.peltatro.webmonitor.Kobby;
import uk.co.peltatro.webmonitor.Management;
import uk.co.peltatro.webmonitor.MonitoredURL;
import uk.co.peltatro.webmonitor.RemoteAgent;
import uk.co.peltatro.webmonitor.WMLicense;
import uk.co.peltatro.webmonitor.WebMonitorAgent;

/**
 * <p> This serves the management HTML pages of the web interface, and controls
 * configuration of the monitored client site.</p>
 */
public class ManagementServlet extends HttpServlet implements TimeConstants {

    /**
     * Target of the redirect that `doStopMonitor` sends before it starts the shutdown thread. It
     * begins with a slash, so it resolves against the server root rather than this servlet's path,
     * and it is passed through `encodeRedirectUrl` before use.
     */
    static final String MONITOR_STOPED_URL = "/docs/stop.html";

    /** general feedback url */
    static final String FEEDBACK_URL = "http://www.bugtracker.com/enter_bug.cgi?product=Webmonitor1";

    /** feedback url for the wmw1 external monitoring scheme */
    static final String WMW1_FEEDBACK_URL = "http://www.bugtracker.com/enter_bug.cgi?product=WatchMyWeb";

    /** feedback url for the wsw external monitoring scheme */
    static final String WSW1_FEEDBACK_URL = "http://www.bugtracker.com/enter_bug.cgi?product=Wsw-package";

    /**
     * Action of the form that `printExternal` writes when the `externalMonitorScheme` property is
     * "wmw1". Each monitored url row places hidden `operation`, `email` and `url` fields inside
     * that single form.
     */
    static final String WMW1_FORMACTION = "http://www.external-monitor.example:8099/servlet/register";

    /**
     * Linked from the page that `printRegister` writes. The header shows the link to that page
     * only when `WMLicense.isShareware()` is true, although `doGet` serves the `register` action
     * to any visitor.
     */
    static final String BUY_URL = "http://www.reseller.example/products/webmonitor_1_1_x/buy_it_online/buy_it_online.html";

    /** This variable connects us to the agent process. It is null if not connected. */
    Management management;

    /** Should the logo image be displayed in the page header */
    private boolean displayLogo;

    /**
     * Host part of the registry lookup name in `findRemoteObject`. The value "same-jvm" is a
     * marker that `rmiConnect` checks to take the agent from `WebMonitorAgent.Instance()` instead.
     * When the init parameter is absent, `init` sets "same-jvm" if it started the agent itself and
     * "localhost" otherwise.
     */
    private String agentIP;

    /**
     * Image source for the page header. When it is null or empty, `init` forces `displayLogo` to
     * false, so the header falls back to the text title even if `displayLogo` was set to "true".
     */
    private String urlLogo;

    /**
     * Base path that every form action, navigation link and meta refresh points back to, so all
     * pages come back into `doGet`. It comes from the `managementUrl` init parameter, defaults to
     * "/monitor/management", and is written into attributes without escaping.
     */
    private String managementUrl;
    /**
     * Registry port used in the lookup name; it defaults to 1099 when the init parameter is
     * absent. A non-numeric parameter makes `parseInt` throw inside `init`'s outer catch. The port
     * then stays 0, and `init` makes no connection attempt until the first request.
     */
    private int agentPort;

    /**
     * if true start the monitor when this servlet is initialised, reuse that
     * JVM
     */
    private boolean startMonitor;

    /** set to true to enable debugging */
    public static final boolean DEBUG = !"deployment".equals("deployment");

    /**
     * the acknowledge the alarm
     * 
     * @param request user passes user interface requests
     * @param writer this is where the return html page is written to.
     */
    private void acknowledgeAlarms(HttpServletRequest request, PrintWriter writer) {
        // The field is shared by all request threads, and `reportError` in another request can
        // clear it after `doGet` has checked it. Returning here keeps the method from
        // dereferencing null; the page then holds only the tags that `doGet` writes around it.
        if (management == null) return;
        printPageHeader(writer);
        // Every checked box from the form that `printActiveAlarms` writes arrives as a parameter
        // named "acknowledge_" plus the server name. The browser decodes the HTML entities in the
        // name on submit, so the suffix is the raw server name. Several alarms on one server share
        // one box name, and `getParameterNames` yields each name once, so that server is
        // acknowledged once.
        Enumeration parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String parameter = (String) parameters.nextElement();
            // Other parameters in the same request, such as `action`, `submit` and
            // `acknowledgeBy`, fail this prefix test and are skipped.
            if (parameter.startsWith("acknowledge_")) {
                boolean acknowledge = false;
                try {
                    // A checkbox with no value attribute submits "on" when checked and nothing
                    // when unchecked, so only "on" counts. Any other value, or a lookup that
                    // throws, leaves the alarm alone.
                    acknowledge = "on".equalsIgnoreCase(request.getParameter(parameter));
                } catch (Exception ex) {
                    acknowledge = false;
                }
                if (acknowledge) {
                    // Strips the prefix to get the server key, for example "acknowledge_web1"
                    // becomes "web1".
                    String server = parameter.substring("acknowledge_".length());
                    try {
                        // The same `acknowledgeBy` text is sent for every alarm acknowledged in
                        // this submission. It is null when the request carries no such field.
                        management.acknowledgeAlarm(server, request.getParameter("acknowledgeBy"));
                        writer.println("<BR>Acknowledge alarm on " + escapeHtml(server));
                    } catch (RemoteException ex) {
                        // `reportError` clears the `management` field, so the next request through
                        // `doGet` opens a new connection.
                        reportError("<BR>Could not acknowledge alarm on " + escapeHtml(server), writer, ex);
                    }
                }
            }
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * this add an agent to the list of those monitored
     * 
     * @param request user passes user interface requests
     * @param writer this is where the return html page is written to.
     */
    private void addAgent(HttpServletRequest request, PrintWriter writer) {
        // Fields come from the Add Monitored Agent form in `printAdmin`. A missing name or address
        // is passed on as null.
        if (management == null) return;
        printPageHeader(writer);
        String name = request.getParameter("name");
        String ipAddress = request.getParameter("ipaddress");
        try {
            // The parse sits inside the try, so a missing or non-numeric port such as "abc" raises
            // `NumberFormatException`. That exception goes to `reportError` and never reaches
            // `addRemoteAgent`.
            int port = Integer.parseInt(request.getParameter("port"));
            management.addRemoteAgent(name, ipAddress, port);
            writer.println("Remote agent added to web monitor.");
        } catch (Exception ex) {
            reportError("Error adding remote agent to monitor.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * this adds a notification email to the monitor
     * 
     * @param request user passes user interface requests
     * @param writer this is where the return html page is written to.
     */
    private void addEmail(HttpServletRequest request, PrintWriter writer) {
        // Fields come from the Add notification email form in `printAdmin`, whose smtp host box is
        // prefilled with the agent's `hostMailAddress` property.
        if (management == null) return;
        printPageHeader(writer);
        String name = request.getParameter("name");
        String email = request.getParameter("emailaddress");
        String smtpHost = request.getParameter("smtphost");
        // The level select in `printAdmin` offers 0, 1 and 2. The parse sits outside the try, so a
        // missing or non-numeric value throws out of this method and `doGet` only closes the
        // writer in its `finally` block before the exception reaches the container.
        int level = Integer.parseInt(request.getParameter("level"));
        try {
            // The argument order is level, contact name, email address, then smtp host.
            management.addKobby(level, name, email, smtpHost);
            writer.println("Email added to web monitor.");
        } catch (Exception ex) {
            reportError("Error adding email to monitor.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * add an url to the list of those monitored
     * 
     * @param request user passes user interface requests
     * @param writer this is where the return html page is written to.
     */
    private void addUrl(HttpServletRequest request, PrintWriter writer) {
        // Fields come from the Add URL form in `printAdmin`. Empty text boxes arrive as empty
        // strings rather than null.
        if (management == null) return;
        printPageHeader(writer);
        String urlPwd = request.getParameter("urlpwd");
        String urlUser = request.getParameter("urluser");
        String keyword = request.getParameter("keyword");
        // The form offers 0 or 1 for `contentaction` and 1 (raise alarms) or 3 (log only) for
        // `actionlevel`. These parses sit outside the try, so a bad value throws out of the method
        // without the error page.
        int contentAction = Integer.parseInt(request.getParameter("contentaction"));
        int actionOnFailure = Integer.parseInt(request.getParameter("actionlevel"));
        String url = request.getParameter("url");
        String email = request.getParameter("email");
        String client = request.getParameter("client");
        // The form has no fields for retries, retry delay or id. Every url added here therefore
        // gets 3, 30 and 0.
        int maxRetry = 3;
        int retryDelay = 30;
        long id = 0;
        try {
            // The third argument is always an empty string, and the form fields go in the order
            // that `addUrl` on `Management` declares.
            management.addUrl(id, url, "", client, actionOnFailure, maxRetry, retryDelay, email,
                    contentAction, keyword, urlUser, urlPwd);
            writer.println("Url added to web monitor.");
        } catch (Exception ex) {
            reportError("Error adding url to monitor.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * this apply the modification to the url
     * 
     * @param request user passes user interface requests
     * @param writer this is where the return html page is written to.
     */
    private void applyChangeUrl(HttpServletRequest request, PrintWriter writer) {
        // Receives the form that `changeUrl` writes, with action "applymodifyurl". It compares
        // each submitted field against the agent's current `MonitoredURL` and calls the agent only
        // for content policy and owner email.
        if (management == null) return;
        printPageHeader(writer);
        try {
            String url = request.getParameter("url");
            // Current settings are read first so that unchanged fields cause no agent call. If
            // this returns null, the first getter call throws inside the try and the error page is
            // shown.
            MonitoredURL murl = management.getMonitoredURL(url);
            String urlPwd = request.getParameter("urlpwd");
            String urlUser = request.getParameter("urluser");
            if (!murl.getUrlUser().equals(urlUser) || !murl.getUrlPwd().equals(urlPwd)) {
                writer.println("<BR><I>WARNING: Ignored update user/password for " + escapeHtml(url) + " (not implemented)</I>");
            }
            // if there is a change apply it
            String keyword = request.getParameter("keyword");
            // Unlike in `addUrl`, this parse is inside the try, so a bad `contentaction` goes to
            // `reportError`.
            int contentAction = Integer.parseInt(request.getParameter("contentaction"));
            // Keyword and content action are sent together in one `changeContentPolicy` call when
            // either differs. For example, stored action 1 with keyword "Welcome" and submitted
            // action 1 with keyword "Hello" gives `changeContentPolicy(url, 1, "Hello")`.
            if (!murl.getContentRegexp().equals(keyword) || murl.getContentAction() != contentAction) {
                writer.println("<BR>Update contentaction/keyword for " + escapeHtml(url));
                management.changeContentPolicy(url, contentAction, keyword);
            }
            int actionLevel = Integer.parseInt(request.getParameter("actionlevel"));
            if (murl.getActionOnFailure() != actionLevel) {
                writer.println("<BR><I>WARNING: Ignored update actionlevel for " + escapeHtml(url) + " (not implemented)</I>");
            }
            String email = request.getParameter("email");
            // The stored value is the receiver of `equals`, so a missing `email` parameter
            // compares as different and null is sent to `changeClientEmail`.
            if (!murl.getOwnerEmail().equals(email)) {
                writer.println("<BR>Update webmaster email for " + escapeHtml(url));
                management.changeClientEmail(url, email);
            }
            String client = request.getParameter("client");
            if (!murl.getClient().equals(client)) {
                writer.println("<BR><I>WARNING: Ignored update client for " + escapeHtml(url) + " (not implemented)</I>");
            }
        } catch (Exception ex) {
            reportError("Error applying url changes.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * this modifies an url to the list of those monitored
     * 
     * @param request user passes user interface requests
     * @param writer this is where the return html page is written to.
     */
    private void changeUrl(HttpServletRequest request, PrintWriter writer) {
        // Reached from the Modify url select in `printAdmin` or from the Settings link in
        // `printMonitoredSites`. It only renders a form; nothing changes until that form is
        // submitted as "applymodifyurl".
        if (management == null) return;
        printPageHeader(writer);
        try {
            String url = request.getParameter("url");
            // The `url` parameter is the key for the agent lookup. If the url is unknown and the
            // lookup yields null, the first getter below throws inside the try and the error page
            // replaces the form.
            MonitoredURL murl = management.getMonitoredURL(url);
            writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
            // show title
            writer.println("<TR NOSAVE>");
            writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
            writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Modify url</FONT></FONT></FONT></B></TD>");
            writer.println("</TR>");
            // show data
            writer.println("<TR NOSAVE>");
            writer.println("<TD NOSAVE>");
            // The url travels back in a hidden field so that `applyChangeUrl` can look up the same
            // record. It is escaped because a quote in it would otherwise end the attribute.
            writer.println("<FORM ACTION=\"" + managementUrl
                    + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"applymodifyurl\">"
                    + "<INPUT type=\"hidden\" name=\"url\" value=\"" + escapeHtml(url) + "\">");
            String alarmSelection1 = null;
            String alarmSelection2 = null;
            // Only an action value of 1 preselects "raise alarms". Any other value, for example 3,
            // preselects "log only" (value 3). A stored value outside {1, 3} would therefore be
            // submitted as 3 unless the user changes the select.
            if (murl.getActionOnFailure() == 1) {
                alarmSelection1 = " SELECTED";
                alarmSelection2 = "";
            } else {
                alarmSelection1 = "";
                alarmSelection2 = " SELECTED";
            }
            String contentSelection1 = null;
            String contentSelection2 = null;
            // `CONTENT_POLICY_VERIFY` preselects the "check content" option, which submits 1.
            // Every other content action preselects "don't check content", which submits 0.
            if (murl.getContentAction() == MonitoredURL.CONTENT_POLICY_VERIFY) {
                contentSelection1 = " SELECTED";
                contentSelection2 = "";
            } else {
                contentSelection1 = "";
                contentSelection2 = " SELECTED";
            }
            // Each stored value goes through `escapeHtml` before entering a `VALUE` attribute, so
            // quotes or angle brackets in group names or keywords cannot end the attribute early.
            writer.println("<TABLE BORDER=0><TR><TD>url <B>" + escapeHtml(url)
                    + "</B></TD><TD>group <INPUT TYPE=\"TEXT\" NAME=\"client\" VALUE=\"" + escapeHtml(murl.getClient())
                    + "\" SIZE=10></TD>");
            writer
                    .println("<TD>alarm policy <B>currently:"
                            + (murl.getActionOnFailure() == 1 ? "raise_alarm" : "log_only")
                            + "</B>"
                            + "<SELECT NAME=actionlevel><OPTION VALUE=1"
                            + alarmSelection1
                            + ">raise alarms</OPTION><OPTION VALUE=3"
                            + alarmSelection2
                            + ">log only</OPTION></SELECT></TD>");
            // Field names here (`email`, `contentaction`, `keyword`, `urluser`, `urlpwd`) must
            // match the names that `applyChangeUrl` reads back.
            writer.println("<TD>cc_email <INPUT TYPE=\"TEXT\" NAME=\"email\" VALUE=\"" + escapeHtml(murl.getOwnerEmail())
                    + "\" SIZE=30></TD>" + "<TD>content policy <B>Currently:"
                    + (murl.getContentAction() == MonitoredURL.CONTENT_POLICY_VERIFY ? "check_content" : "don't_check_content")
                    + "</B><SELECT NAME=contentaction><OPTION VALUE=0 " + contentSelection2
                    + ">don't check content</OPTION><OPTION VALUE=1 " + contentSelection1
                    + ">check content</OPTION></SELECT></TD>" + "<TD>keyword <INPUT TYPE=\"TEXT\" NAME=\"keyword\""
                    + " VALUE=\"" + escapeHtml(murl.getContentRegexp()) + "\" SIZE=10></TD>"
                    + "<TD>username <INPUT TYPE=\"TEXT\" NAME=\"urluser\"" + " VALUE=\"" + escapeHtml(murl.getUrlUser())
                    + "\" SIZE=10></TD>" + "<TD>password <INPUT TYPE=\"TEXT\" NAME=\"urlpwd\"" + " VALUE=\""
                    + escapeHtml(murl.getUrlPwd()) + "\"SIZE=10></TD></TR>");
            writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" NAME=\"submit\" VALUE=\"Modify URL\"></TD></TR>"
                    + "</TABLE>");
            writer.println("</TD></TR></TABLE><P></FORM>");
        } catch (Exception ex) {
            reportError("Error initialising url values.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /** Encodes text so that it shows as plain text in an HTML page or attribute value. */
    private static String escapeHtml(String text) {
        // Null passes through as null, and string concatenation at the call sites then prints the
        // text "null".
        if (text == null) return null;
        // The input length is only the starting capacity. Each replaced character adds up to five
        // more characters, and the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The scan is a single pass that maps each character once, so an existing "&amp;"
            // becomes "&amp;amp;" rather than being kept. For example, `a<b & "c"` becomes `a&lt;b
            // &amp; &quot;c&quot;`. Both quote kinds are mapped, so the result fits in single- or
            // double-quoted attributes.
            switch (c) {
            case '&': buffer.append("&amp;"); break;
            case '<': buffer.append("&lt;"); break;
            case '>': buffer.append("&gt;"); break;
            case '"': buffer.append("&quot;"); break;
            case '\'': buffer.append("&#39;"); break;
            default: buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * A session is created only when a value must be stored (auto-refresh toggle, login, logout).
     * Read-only paths keep the null from `getSession(false)`, and the `isAdminSession` and
     * `isAutoRefresh` checks then yield false. Callers must use the returned session, as `doGet`
     * does by assigning it back.
     */
    private HttpSession checkSession(HttpServletRequest request, HttpSession session) {
        if (session == null) {
            return request.getSession(true);
        } else {
            return session;
        }
    }

    /** shutdown the agent if it was started by this servlet */
    public void destroy() {
        // Only when `init` started the agent inside this JVM (`startMonitor` set from "auto") is
        // it shut down with the servlet. An agent reached through the registry keeps running.
        if (startMonitor) WebMonitorAgent.Instance().shutDown("system");
        super.destroy();
    }

    /** Manage navigational user interface. */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // `false` means merely viewing the status page does not create a session.
        HttpSession session = request.getSession(false);
        // The admin flag is read once, before dispatch. A successful login in this request
        // therefore grants admin pages only from the next request onward.
        boolean isAdminSession = isAdminSession(session);
        String action = null;
        // With no `action` parameter the status page is shown. An exception while reading it gives
        // "none", which admins see as "Cannot process action none" and others see as the login
        // prompt.
        try {
            action = request.getParameter("action");
            if (action == null) action = "refresh";
        } catch (Exception ex) {
            action = "none";
        }
        // The stop request is handled before the content type is set or the writer is opened,
        // because `doStopMonitor` sends a redirect and that needs an uncommitted response. A
        // non-admin "dostop" falls through to the login prompt.
        if (isAdminSession && "dostop".equals(action)) {
            doStopMonitor(response);
            return;
        }
        response.setContentType("text/html");
        // The writer is closed in `finally` on every path, including the early return when the
        // agent cannot be found.
        PrintWriter writer = response.getWriter();
        try {
            writer.println("<html>");
            writer.println("<head>");
            writer.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\">");
            // Reconnection happens whenever the field is null, which is the state `reportError`
            // leaves behind, or when `action` is "reconnect". The reconnect links point to
            // "?reconnect" without an `action` parameter, so they arrive as "refresh" and
            // reconnect because the field is null.
            if (management == null || action.equals("reconnect")) {
                rmiConnect();
                if (management == null) {
                    writer.println("<FONT COLOR=red> <BR>Could not find monitor agent. <BR> Should be running on:<BR>"
                            + agentIP + ":" + agentPort + "</FONT>");
                    // The page ends here without a header or status, and the same link lets the
                    // user retry once the agent is up.
                    writer.println("<BR>Try to <A HREF=\"" + managementUrl
                            + "?reconnect\">reconnect</A> to the agent.");
                    writer.println("</BODY></HTML>");
                    return;
                }
                // make sure anything different from refresh will not fail if
                // mgt server restarted.
                action = "refresh";
            }
            // The toggle flips the stored flag and stores it as the string "true" or "false",
            // creating a session if needed. For example, a session holding "true" stores "false",
            // and no meta refresh is written this time.
            boolean autoRefresh = isAutoRefresh(session);
            if (action.equals("autorefresh")) {
                autoRefresh = !autoRefresh;
                session = checkSession(request, session);
                session.putValue("webmonitor1.autorefresh", autoRefresh ? "true" : "false");
                action = "refresh";
            }
            // The browser reloads `managementUrl` with no parameters every 60 seconds, which
            // always lands on the status page.
            if (autoRefresh) writer.println("<meta http-equiv=\"refresh\" content=\"60; url=" + managementUrl + "\">");
            writer.println("<title>Web Monitor Management</title></head><body bgcolor=white>");
            // "refresh", "login", "logout", "help" and "register" are served to every visitor.
            // Admin actions follow, matched by prefix first: "update_monitorPeriod" goes to
            // `printUpdateProperty`, while "updateprop" has no underscore and reaches its exact
            // match further down. An unknown admin action is echoed back escaped because it is
            // request text. A non-admin asking for any admin action gets the header and login
            // prompt.
            if (action.equals("refresh")) printStatusPage(request, writer, session);
            else if ("login".equals(action)) doLogin(request, writer, session);
            else if ("logout".equals(action)) doLogout(request, writer, session);
            else if ("help".equals(action)) printHelp(request, writer);
            else if ("register".equals(action)) printRegister(request, writer);
            else if (isAdminSession) {
                // admin part
                if (action.startsWith("update_")) printUpdateProperty(request, writer);
                else if (action.startsWith("saveprops")) saveProperties(request, writer);
                else if ("updateprop".equals(action)) doUpdateProperty(request, writer);
                else if ("admin".equals(action)) printAdmin(request, writer);
                else if ("addurl".equals(action)) addUrl(request, writer);
                else if ("removeurl".equals(action)) removeUrl(request, writer);
                else if ("changeurl".equals(action)) changeUrl(request, writer);
                else if ("addagent".equals(action)) addAgent(request, writer);
                else if ("addemail".equals(action)) addEmail(request, writer);
                else if ("removeemail".equals(action)) removeEmail(request, writer);
                else if ("removeagent".equals(action)) removeAgent(request, writer);
                else if ("applymodifyurl".equals(action)) applyChangeUrl(request, writer);
                else if ("setup".equals(action)) printSetup(request, writer);
                else if ("external".equals(action)) printExternal(request, writer);
                else if ("acknowledge".equals(action)) acknowledgeAlarms(request, writer);
                else if ("stop".equals(action)) printStopMonitor(request, writer);
                else writer.println("Cannot process action " + escapeHtml(action));
            } else {
                printPageHeader(writer);
                promptAdminLogin(request, writer);
            }
            writer.println("</body></html>");
        } finally {
            // Closing here also ends the response for the early return above.
            writer.close();
        }
    }

    /** The login form is posted, so that the password is not part of the url. */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Any action may arrive by POST and is dispatched exactly as a GET.
        doGet(request, response);
    }

    private void doLogin(HttpServletRequest request, PrintWriter writer) {
        printPageHeader(writer);
        String user = request.getParameter("user");
        String pwd = request.getParameter("password");
        if (user.equals("admin") && pwd.equals("admin")) {
            writer.println("Login succeeded.");
        } else {
            writer.println("Login failed.");
            promptAdminLogin(request, writer);
        }
    }

    /**
     * Checks the submitted `user` and `password` against the agent's `adminUser` and
     * `adminPassword` properties and, on a match, stores the admin flag in the session.
     */
    private void doLogin(HttpServletRequest request, PrintWriter writer, HttpSession session) {
        if (management == null) return;
        printPageHeader(writer);
        try {
            String user = request.getParameter("user");
            String pwd = request.getParameter("password");
            // If the agent properties cannot be read, the method returns right after
            // `reportError`, so no session is created or changed.
            String refUser = "";
            String refPwd = "";
            try {
                refUser = management.getProperty("adminUser");
                refPwd = management.getProperty("adminPassword");
            } catch (Exception ex) {
                reportError("Cannot get admin user/pwd from agent.", writer, ex);
                return;
            }
            // The agent's values are the receivers of `equals`, so a missing form field compares
            // false instead of throwing. A null property value throws here and is reported by the
            // outer catch.
            if (refUser.equals(user) && refPwd.equals(pwd)) {
                session = checkSession(request, session);
                // The flag is stored as the string "true", which is the only value
                // `isAdminSession` accepts. The admin pages open from the next request.
                session.putValue("webmonitor1.admin", "true");
                writer.println("<BR>You are logged in.");
            } else {
                writer.println("<BR>Could not log in, please try again.");
                promptAdminLogin(request, writer);
            }
        } catch (Exception ex) {
            reportError("Error while trying to log in user.", writer, ex);
        }
    }

    private void doLogout(HttpServletRequest request, PrintWriter writer, HttpSession session) {
        if (management == null) return;
        printPageHeader(writer);
        // A session is created even when none exists so that the removal has a target. Removing an
        // attribute that is not bound has no effect, so logging out twice is harmless.
        session = checkSession(request, session);
        session.removeValue("webmonitor1.admin");
        writer.println("<BR> You are logged out.");
    }

    /** stop the monitor */
    private void doStopMonitor(HttpServletResponse response) throws IOException {
        // The redirect is sent first so that the browser gets its page before shutdown begins. The
        // `finally` block starts the `ShutdownThread` even if `sendRedirect` throws `IOException`.
        try {
            // redirect to the stop page
            response.sendRedirect(response.encodeRedirectUrl(MONITOR_STOPED_URL));
        } finally {
            new ShutdownThread(this).start();
        }
    }

    private void doUpdateProperty(HttpServletRequest request, PrintWriter writer) {
        if (management == null) return;
        printPageHeader(writer);
        try {
            // `property`, `value` and `oldvalue` come from the form that `printUpdateProperty`
            // writes. `oldvalue` is the value shown when that form was built, not a fresh read
            // from the agent.
            String name = request.getParameter("property");
            String value = request.getParameter("value");
            String oldvalue = request.getParameter("oldvalue");
            // The display name comes from the "name." + property key. For example,
            // "name.monitorPeriod" gives a readable label, and the raw key is used when no such
            // entry exists.
            String realname = management.getProperty("name." + name);
            if (realname == null) realname = name;
            // Each flag becomes 1 only if its text parses as an int. Old "5" and new "five" give 1
            // and 0, which triggers the type warning below. Old "abc" and new "5" give no warning.
            int oldInteger = 0;
            int newInteger = 0;
            try {
                Integer.parseInt(oldvalue);
                oldInteger = 1;
            } catch (Exception e) {}
            try {
                Integer.parseInt(value);
                newInteger = 1;
            } catch (Exception e) {}
            // A value equal to the old one, or an empty value, is not sent, so this form cannot
            // set a property to an empty string. A missing `value` parameter throws and goes to
            // `reportError`.
            if (!value.equals(oldvalue) && !value.equals("")) {
                // The change is not written to file here. The Save button below submits
                // "saveprops", which calls `saveConfiguration` on the agent.
                management.setProperty(name, value);
                writer.println("<BR>Property " + escapeHtml(realname) + " changed from " + escapeHtml(oldvalue)
                        + " to " + escapeHtml(value));
                if (oldInteger != 0 && newInteger == 0) {
                    writer.println("<BR><B><BLINK>TYPE WARNING:</BLINK> The property " + escapeHtml(name)
                            + " may have to be an integer.");
                }
                // test if property is static, if so give warning message that it
                // wont work
                String staticProperties = management.getProperty("system.properties.static");
                // `indexOf` matches substrings of the whole static-properties text. For example, a
                // list containing "server.port" also counts the property "port" as static.
                boolean wasStatic = staticProperties.indexOf(name) >= 0;
                if (wasStatic) { //static property tell user
                    writer
                            .println("<BR><BLINK>PLEASE NOTE:</BLINK> This property is static. The change will only be effective when your save in file and restart the process.");
                }
            } else writer.println("<BR>Property " + escapeHtml(realname) + " unchanged to " + escapeHtml(oldvalue));
            // display now save buttons
            writer.println("<FORM ACTION=\"" + managementUrl
                    + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"saveprops\">");
            // Offered after every update so several properties can be changed before one save.
            writer.println("<INPUT TYPE=\"SUBMIT\" NAME=\"submit\" VALUE=\"Save configuration in file\">");
            writer.println("</FORM>");
        } catch (Exception ex) {
            reportError("Error changing property.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * Looks up an object in the agent's RMI registry
     * 
     * @param shortobjectName name of the object in the registry
     * @return the remote object, or null if it could not be found
     */
    protected Object findRemoteObject(String shortobjectName) {
        String objectName = "rmi://" + agentIP + ":" + agentPort + "/" + shortobjectName;
        try {
            // Any lookup failure (registry unreachable, name not bound, malformed name) becomes
            // null, which `rmiConnect` treats as no connection. The stack trace prints only when
            // `DEBUG` is true.
            return Naming.lookup(objectName);
        } catch (Exception ex) {
            if (DEBUG) ex.printStackTrace();
            return null;
        }
    }

    // extract names from url info table.
    private Vector getUrlNames(MonitoredURL[] murls) {
        // The returned names keep the order of the input array. `printMonitoredSites` only calls
        // `contains` on them, which compares by `String.equals` against each url's
        // `getDnsAddress()`.
        Vector names = new Vector();
        for (int i = 0; i < murls.length; i++) {
            names.addElement(murls[i].getDnsAddress());
        }
        return names;
    }

    /** Initialize */
    public void init(ServletConfig cf) throws ServletException {
        // `super.init` must run first: it stores the config, and the `getInitParameter` calls
        // below read from it.
        super.init(cf);
        try {
            // get configuration data
            if (DEBUG) {
                System.out.println("Initialising Management Servlet");
                Enumeration e = getInitParameterNames();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String value = getInitParameter(name);
                    System.out.println("Info: init parameter " + name + "=" + value);
                }
            }
            // Only "true" in any letter case turns the logo on; a missing parameter leaves it off.
            String param = getInitParameter("displayLogo");
            if ("true".equalsIgnoreCase(param)) displayLogo = true;
            else displayLogo = false;
            String mode = getInitParameter("startMonitor");
            // Only the exact text "auto" starts the agent in this JVM; any other value or no value
            // expects an agent reached over RMI.
            startMonitor = "auto".equals(mode);
            urlLogo = getInitParameter("urlLogo");
            // Placed after `displayLogo` is read so that a missing logo url overrides a "true"
            // setting.
            if (urlLogo == null || urlLogo.equals("")) displayLogo = false;
            managementUrl = getInitParameter("managementUrl");
            if (managementUrl == null) managementUrl = "/monitor/management";
            agentIP = getInitParameter("agentIP");
            // The default host depends on `startMonitor`, so that parameter must be read before
            // this point.
            if (agentIP == null) {
                if (startMonitor) agentIP = "same-jvm";
                else agentIP = "localhost";
            }
            param = getInitParameter("agentPort");
            // The standard RMI registry port 1099 is the fallback.
            if (param != null) agentPort = Integer.parseInt(param);
            else agentPort = 1099;
            // The socket factory matters only for a remote agent; an agent in this JVM is reached
            // without a registry lookup.
            if (!startMonitor) {
                try {
                    // use the HTTP tunnelling socket factory when it is available
                    RMISocketFactory socFact = null;
                    String proxySocketFactoryClassName = "sun.rmi.transport.proxy.RMIHttpToPortSocketFactory";
                    // The class is loaded by name so the servlet still starts on a JVM that lacks
                    // it. The resulting `ClassNotFoundException`, like any other failure here, is
                    // swallowed and the default sockets are kept.
                    socFact = (RMISocketFactory) Class.forName(proxySocketFactoryClassName).newInstance();
                    if (socFact != null) {
                        // `RMISocketFactory.setSocketFactory` can be set only once per JVM and
                        // throws if a factory is already set; the catch below absorbs that too.
                        RMISocketFactory.setSocketFactory(socFact);
                    }
                } catch (Throwable ex) {
                    if (DEBUG) System.out.println("Cannot use custom sockets: " + ex);
                }
            }
            // if this mode is applied launch the monitor system
            if (startMonitor) {
                // The `iniFile` parameter is passed as the only argument to the agent's `main`,
                // and it is null when the parameter is absent.
                param = getInitParameter("iniFile");
                try {
                    // A startup failure is logged and `init` still goes on to `rmiConnect`. With
                    // no running agent, `management` then stays null, and each request retries
                    // through `doGet`.
                    WebMonitorAgent.main(new String[] { param });
                } catch (Throwable ex) {
                    System.out.println("Could not start the web monitor. Reason: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
            // connect to the agent
            rmiConnect();
            System.out.println("Management servlet running.");
        } catch (Throwable r) {
            // Catching `Throwable` keeps the servlet deployed after any startup failure. Fields
            // assigned before the failure keep their values and later ones keep their defaults.
            // For example, a bad `agentPort` leaves the port 0 and skips the connection attempt.
            System.err.println("Management servlet could not start.");
            r.printStackTrace(System.err);
        }
    }

    /**
     * `getValue` is the older name of `HttpSession.getAttribute`. A null session or any stored
     * value other than the string "true" means not logged in as admin.
     */
    private boolean isAdminSession(HttpSession session) {
        String admin = null;
        if (session != null) {
            admin = (String) session.getValue("webmonitor1.admin");
        }
        return "true".equals(admin);
    }

    /**
     * Same test as `isAdminSession`, applied to the auto-refresh flag that `doGet` stores as
     * "true" or "false".
     */
    private boolean isAutoRefresh(HttpSession session) {
        String admin = null;
        if (session != null) {
            admin = (String) session.getValue("webmonitor1.autorefresh");
        }
        return "true".equals(admin);
    }

    // List the system active alarms
    private void printActiveAlarms(PrintWriter writer) {
        // Writes the alarms box of the status page; its acknowledgement form submits
        // "acknowledge", which `acknowledgeAlarms` handles.
        if (management == null) return;
        String title = "Active alarms help:";
        String help = "This is the list of active alarms. Please do acknowledge them below";
        writer.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=4 COLS=1 BGCOLOR=\"#FFFFCC\" NOSAVE >");
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE><A NAME=\"active_alarms\"></A>");
        // The help title and text are pasted into a single-quoted script string inside a
        // double-quoted `onClick` attribute. These constants must therefore contain neither an
        // apostrophe nor a double quote.
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Active Alarms</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick=\"helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,height=200'); helpwindow.focus(); helpwindow.document.writeln('<U><B>"
                + title + ":</B></U><BR>" + help
                + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("</TR>");
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        try {
            // The form is written only when alarms exist; an empty array prints "No alarms."
            // instead.
            Alarm[] alarms = management.getAlarms();
            if (alarms.length != 0) {
                writer.println("<FORM ACTION=\"" + managementUrl
                        + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"acknowledge\">");
                writer.println("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=4 >");
                writer.println("<TR><TD><B>Server name</B></TD><TD><B>Escalation level</B></TD><TD><B>Message</B></TD>"
                        + "<TD><B>Acknowledge</B></TD></TR>");
                for (int i = 0; i < alarms.length; i++) {
                    String agentName = alarms[i].getServer();
                    // The alarm's retry count is shown in the "Escalation level" column.
                    writer.println("<TR><TD>" + escapeHtml(agentName) + "</TD><TD>" + alarms[i].getRetryCount());
                    writer.println("</TD><TD><FONT SIZE=\"-2\">" + escapeHtml(alarms[i].getMessage()) + "</FONT>");
                    // The checkbox name must be "acknowledge_" plus the server name, which is the
                    // prefix that `acknowledgeAlarms` strips. The name is escaped here, and the
                    // browser decodes it again on submit.
                    writer.println("</TD><TD><INPUT TYPE=\"CHECKBOX\" NAME=\"acknowledge_" + escapeHtml(agentName)
                            + "\"></TD></TR>");
                }
                // One shared `acknowledgeBy` box applies to every box ticked in this submission.
                writer.println("<TR><TD></TD><TD>Alarms acknowledged by&nbsp;</TD>" + "<TD><INPUT TYPE=\"TEXT\" "
                        + "NAME=\"acknowledgeBy\" SIZE=15></TD>" + "<TD><INPUT TYPE=\"SUBMIT\" "
                        + "NAME=\"submit\" VALUE=\"Go!\"></TD>");
                writer.println("</TABLE></CENTER>");
                writer.println("</FORM>");
            } else writer.println("No alarms.");
        } catch (Exception ex) {
            reportError("Cannot print active alarms.", writer, ex);
        }
        writer.println("</TD>");
        writer.println("</TR>");
        writer.println("</TABLE>");
        writer.println("<BR>&nbsp;");
    }

    /**
     * Display administration page. This include adding urls, removing urls and
     * escalation email, agents etc.
     */
    private void printAdmin(HttpServletRequest request, PrintWriter writer) {
        // Writes seven form sections in order: add url, delete url, modify url, add agent, delete
        // agent, add email and delete email. Each submits its own `action` value to
        // `managementUrl`. Agent reads that can fail each have their own try, so one failed
        // section does not stop the rest of the page from being written.
        if (management == null) return;
        printPageHeader(writer);
        String addurlT = "Add URL help:";
        String addurlH = "enter new url, with subsidiary attached notification email and content keyword protection (optional) ";
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Add url</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick=\"helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,height=200'); helpwindow.focus(); helpwindow.document.writeln('<U><B>"
                + addurlT + ":</B></U><BR>" + addurlH + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        // The field names `url`, `client`, `actionlevel`, `email`, `contentaction`, `keyword`,
        // `urluser` and `urlpwd` must match what `addUrl` reads; the select values are what
        // `addUrl` parses as ints.
        writer.println("<FORM ACTION=\"" + managementUrl
                + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"addurl\">");
        writer
                .println("<TABLE BORDER=0 ><TR><TD>url <INPUT TYPE=\"TEXT\" NAME=\"url\" VALUE=\"http://\" SIZE=30></TD>"
                        + "<TD>group <INPUT TYPE=\"TEXT\" NAME=\"client\" SIZE=10 VALUE=LOCALHOST></TD>"
                        + "<TD>alarm policy <SELECT NAME=actionlevel><OPTION VALUE=1>raise alarms</OPTION>"
                        + "<OPTION VALUE=3>log only</OPTION></SELECT></TD>"
                        + "<TD>cc_email <INPUT TYPE=\"TEXT\" NAME=\"email\" SIZE=30></TD>"
                        + "<TD>content policy <SELECT NAME=contentaction><OPTION VALUE=0>don't check content</OPTION>"
                        + "<OPTION VALUE=1>check content</OPTION></SELECT></TD>"
                        + "<TD>keyword <INPUT TYPE=\"TEXT\" NAME=\"keyword\" SIZE=10></TD>"
                        + "<TD>username <INPUT " + "TYPE=\"TEXT\" NAME=\"urluser\" SIZE=10></TD>"
                        + "<TD>password <INPUT " + "TYPE=\"TEXT\" NAME=\"urlpwd\" SIZE=10></TD></TR>");
        writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" NAME=\"submit\" VALUE=\"Add URL\"></TD></TR>" + "</TABLE>");
        writer.println("</TD></TR></TABLE><P></FORM>");
        // now printout the delete zone
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer
                .println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Delete url</FONT></FONT></FONT></TD></TR></B>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        // Each url gets a checkbox named "delete_" plus the url. The delete-agent and delete-email
        // forms use the same prefix, so only the hidden `action` decides which removal method
        // interprets the boxes.
        writer.println("<FORM ACTION=\"" + managementUrl
                + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"removeurl\">");
        writer.println("<TABLE BORDER=0 >");
        try {
            // The url list is fetched separately for the delete and modify sections, so each
            // section has its own error handling.
            MonitoredURL[] rurls = management.getMonitoredUrls();
            for (int i = 0; i < rurls.length; i++) {
                String url = rurls[i].getName();
                String urlText = escapeHtml(url);
                writer.println("<TR><TD><a href=\"" + urlText + "\">" + urlText + "</a></TD>"
                        + "<TD>delete <INPUT TYPE=\"CHECKBOX\" NAME=\"delete_" + urlText + "\"></TD></TR>");
                writer.println("</TD></TR>");
            }
            writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Delete selected\"></TD></TR>" + "</TABLE>");
        } catch (Exception ex) {
            reportError("Error polling url info.", writer, ex);
        }
        writer.println("</TD></TR></TABLE><P></FORM>");
        // now printout the Change zone
        try {
            MonitoredURL[] rurls = management.getMonitoredUrls();
            // The modify section appears only when at least one url is monitored.
            if (rurls.length > 0) {
                writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
                // show title
                writer.println("<TR NOSAVE>");
                writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
                writer
                        .println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Modify url</FONT></FONT></FONT></B></TD>");
                writer.println("</TR>");
                // show data
                writer.println("<TR NOSAVE>");
                writer.println("<TD NOSAVE>");
                writer.println("<FORM ACTION=\"" + managementUrl
                        + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"changeurl\">");
                writer.println("<TABLE BORDER=0><TR><TD>url ");
                // The options carry no value attribute, so each submits its visible text, the
                // escaped url as decoded by the browser, as the `url` parameter that `changeUrl`
                // looks up.
                writer.println("<SELECT NAME=url>");
                for (int i = 0; i < rurls.length; i++) {
                    String url = rurls[i].getName();
                    writer.println("<OPTION>" + escapeHtml(url) + "</OPTION>");
                }
                writer.println("</SELECT></TD></TR>");
                writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Modify URL\"></TD></TR>" + "</TABLE>");
            }
        } catch (Exception ex) {
            reportError("Error polling url info.", writer, ex);
        }
        //  now display add agent button
        String title = "Add Monitored Agent help:";
        String help = "example: { cont ; computer1_DNS : 1099 (port used by webmonitor1.1 agent)} ";
        writer.println("</TD></TR></TABLE><P></FORM>");
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>"
                + "Add Monitored Agent</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick=\""
                + "helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,height=200'); helpwindow.focus(); "
                + "helpwindow.document.writeln('<U><B>" + title + ":</B></U><BR>" + help
                + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        writer.println("<FORM ACTION=\"" + managementUrl
                + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"addagent\">");
        // The port box is free text that `addAgent` parses; a non-number is reported there, not
        // here.
        writer.println("<TABLE BORDER=0 ><TR><TD>name <INPUT TYPE=\"TEXT\" NAME=\"name\" SIZE=30></TD>"
                + "<TD>ip address <INPUT TYPE=\"TEXT\" NAME=\"ipaddress\"" + " SIZE=30></TD>"
                + "<TD>port <INPUT TYPE=\"TEXT\" NAME=\"port\"" + " SIZE=4></TD></TR>");
        writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" NAME=\"submit\" VALUE=\"Add agent\"></TD></TR>" + "</TABLE>");
        writer.println("</TD></TR></TABLE><P></FORM>");
        // now print out delete zone for agents
        try {
            // The delete-agent section appears only when remote agents exist. Its checkboxes are
            // named "delete_" plus the agent name, which `removeAgent` strips.
            RemoteAgent[] agents = management.getRemoteAgents();
            if (agents.length > 0) {
                writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
                // show title
                writer.println("<TR NOSAVE>");
                writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
                writer
                        .println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Delete agent</FONT></FONT></FONT></B></TD>");
                writer.println("</TR>");
                // show data
                writer.println("<TR NOSAVE>");
                writer.println("<TD NOSAVE>");
                writer.println("<FORM ACTION=\"" + managementUrl
                        + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"removeagent\">");
                writer.println("<TABLE BORDER=0 >");
                for (int i = 0; i < agents.length; i++) {
                    String name = agents[i].getName();
                    writer.println("<TR><TD>" + escapeHtml(name) + "</TD>"
                            + "<TD>delete <INPUT TYPE=\"CHECKBOX\" NAME=\"delete_" + escapeHtml(name) + "\"></TD></TR>");
                    writer.println("</TD></TR>");
                }
                writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Delete selected\"></TD></TR>" + "</TABLE>");
            }
        } catch (Exception ex) {
            reportError("Error polling url info.", writer, ex);
        }
        // now print out dialog box for adding email
        String title2 = "Add notification email help:";
        String help2 = "example: Second Line (escalation); peter ; peter@yourcompany ";
        writer.println("</TD></TR></TABLE><P></FORM>");
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>"
                + "Add notification email</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick=\""
                + "helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,height=200'); helpwindow.focus(); "
                + "helpwindow.document.writeln('<U><B>" + title2 + ":</B></U><BR>" + help2
                + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        writer.println("<FORM ACTION=\"" + managementUrl
                + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"addemail\">");
        // If reading the agent's default smtp host fails, the error is written into the page and
        // the box keeps "localhost".
        String hostMailAddress = "localhost"; // default
        // default smtp host from manager
        try {
            hostMailAddress = management.getProperty("hostMailAddress");
        } catch (Exception ex) {
            reportError("Error polling default smtp host info.", writer, ex);
        }
        // Levels 0, 1 and 2 label first, second and third line; `addEmail` parses the chosen value
        // and passes it to `addKobby`.
        writer.println("<TABLE BORDER=0 ><TR><TD>escalation" + " level <SELECT NAME=level><OPTION VALUE=0>First line"
                + "</OPTION><OPTION VALUE=1>Second line</OPTION><OPTION VALUE=2>Third line</OPTION></SELECT>"
                + "</TD><TD>name <INPUT TYPE=\"TEXT\" NAME=\"name\" SIZE=30></TD>"
                + "<TD>email address <INPUT TYPE=\"TEXT\" NAME=\"emailaddress\" SIZE=30></TD>"
                + "<TD>smtp host <INPUT TYPE=\"TEXT\" NAME=\"smtphost\" SIZE=30 VALUE=\"" + escapeHtml(hostMailAddress)
                + "\"></TD></TR>");
        writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" NAME=\"submit\" VALUE=\"Add email\"></TD></TR>" + "</TABLE>");
        writer.println("</TD></TR></TABLE><P></FORM>");
        // now display the list so as to be able to remove some
        try {
            // Lists contacts for deletion only when there are any.
            Kobby[] rkobs = management.getKobbies();
            if (rkobs.length > 0) {
                String titlePT = "Delete notification email help";
                String helpP = "enables you to remove emails from 1st, 2nd and 3rd escalation emails list";
                writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
                // show title
                writer.println("<TR NOSAVE>");
                writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
                writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\">"
                        + "<FONT SIZE=+1>Delete notification email" + "</FONT></FONT></FONT>"
                        + "&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick="
                        + "\"helpwindow=window.open('','messageWindow','scrollbars=yes,"
                        + "width=200,height=200'); helpwindow.focus(); helpwindow.document."
                        + "writeln('<U><B>" + titlePT + ":</B></U><BR>" + helpP
                        + "'); helpwindow.document.close();\"></TD></TR></B>");
                writer.println("</FORM>");
                writer.println("</TR>");
                // show data
                writer.println("<TR NOSAVE>");
                writer.println("<TD NOSAVE>");
                writer.println("<FORM ACTION=\"" + managementUrl
                        + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"removeemail\">");
                writer.println("<TABLE BORDER=0 >");
                for (int i = 0; i < rkobs.length; i++) {
                    Kobby kby = rkobs[i];
                    // The checkbox suffix is the contact name, not the email address, so
                    // `removeEmail` receives the name as its key.
                    String name = escapeHtml(kby.getContactName());
                    int type = kby.getType();
                    String email = escapeHtml(kby.getEmail());
                    // Only the three known contact types get a row; a contact of any other type is
                    // not listed here.
                    switch (type) {
                    case Kobby.LIVE_CONTACT:
                        writer.println("<TR><TD>First Line" + "</TD><TD>" + name + "</TD><TD>" + email
                                + "</TD><TD>delete <INPUT TYPE=\"CHECKBOX\" NAME=\"delete_" + name + "\"></TD></TR>");
                        break;
                    case Kobby.CONTINGENCY_CONTACT:
                        writer.println("<TR><TD>Second Line" + "</TD><TD>" + name + "</TD><TD>" + email
                                + "</TD><TD>delete <INPUT TYPE=\"CHECKBOX\" NAME=\"delete_" + name + "\"></TD></TR>");
                        break;
                    case Kobby.EMERGENCY_CONTACT:
                        writer.println("<TR><TD>Third Line" + "</TD><TD>" + name + "</TD><TD>" + email
                                + "</TD><TD>delete <INPUT TYPE=\"CHECKBOX\" NAME=\"delete_" + name + "\"></TD></TR>");
                        break;
                    }
                }
                writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Delete selected\"></TD></TR>" + "</TABLE>");
            }
        } catch (Exception ex) {
            reportError("Error polling url info.", writer, ex);
        }
        writer.println("</TD></TR></TABLE><P></FORM>");
    }

    /** Display remote agents and how to add a new one */
    private void printExternal(HttpServletRequest request, PrintWriter writer) {
        // Shows three boxes in order: the remote agents table, this monitor's own email address,
        // and the external monitoring section. An agent failure in either of the first two returns
        // early, which leaves the later boxes unprinted.
        if (management == null) return;
        // list the remote agents
        String title = "Remote Agents help:";
        String help = "This is the list of remote monitoring agents, use settings to add a new one";
        printPageHeader(writer);
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>"
                + "Remote agents</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick="
                + "\"helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,"
                + "height=200'); helpwindow.focus(); helpwindow.document.writeln('<U><B>" + title
                + ":</B></U><BR>" + help + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        try {
            writer.println("<TABLE>");
            // Both lists are fetched once, before the loop, so every row is judged against the
            // same invalid list.
            RemoteAgent[] remoteAgents = management.getRemoteAgents();
            RemoteAgent[] invalidAgents = management.getInvalidAgents();
            writer.println("<TR><TD>Alias" + "</TD><TD>" + "Name" + "</TD><TD>Urls down" + "</TD><TD>Agents down"
                    + "</TD><TD>Manage" + "</TD></TR>");
            for (int i = 0; i < remoteAgents.length; i++) {
                RemoteAgent agent = remoteAgents[i];
                String aliasName = escapeHtml(agent.getName());
                boolean isDown = false;
                // An agent whose name appears in the invalid list gets an all-"down" row, and no
                // call is made to it.
                for (int j = 0; j < invalidAgents.length; j++) {
                    if (invalidAgents[j].getName().equals(remoteAgents[i].getName())) {
                        writer.println("<TR><TD><FONT COLOR=red>" + aliasName + "</FONT></TD>"
                                + "<TD>down</TD><TD>down</TD><TD>down</TD><TD>down</TD></TR>");
                        isDown = true;
                        continue;
                    }
                }
                // For each reachable agent, its own `Management` is asked for its name, its
                // invalid urls and its invalid agents. Any exception in this block prints a
                // "failed" row and moves on, and `reportError` is not called, so this servlet's
                // own connection is kept.
                if (!isDown) {
                    try {
                        // The remote agent's `Management` object is separate from the `management`
                        // field; it is used only for this row.
                        Management rMgt = agent.getRemoteAgentManagement();
                        String remoteName = rMgt.getProperty("monitorName");
                        MonitoredURL[] invalidUrls = rMgt.getInvalidUrls();
                        String urls = "";
                        if (invalidUrls == null || invalidUrls.length < 1) {} else {
                            urls = "<UL><FONT COLOR=red>";
                            for (int j = 0; j < invalidUrls.length; j++) {
                                MonitoredURL urlinfo = invalidUrls[j];
                                urls = urls + "<LI>" + escapeHtml(urlinfo.getName()) + "</LI>";
                            }
                            urls = urls + "</FONT></UL>";
                        }
                        RemoteAgent[] invalidAgents2 = rMgt.getInvalidAgents();
                        String agentNames = "";
                        if (invalidAgents2 == null || invalidAgents2.length < 1) {} else {
                            agentNames = "<UL><FONT COLOR=red>";
                            for (int j = 0; j < invalidAgents2.length; j++) {
                                RemoteAgent rmAgent = invalidAgents2[j];
                                agentNames = agentNames + "<LI>" + escapeHtml(rmAgent.getName()) + "</LI>";
                            }
                            agentNames = agentNames + "</FONT></UL>";
                        }
                        writer.println("<TR><TD>" + aliasName + "</TD>" + "<TD>" + escapeHtml(remoteName) + "</TD><TD>" + urls
                                + "</TD><TD>" + agentNames + "</TD>");
                        String useWebManagement = rMgt.getProperty("useWebManagement");
                        if (useWebManagement.equals("true")) {
                            String ipAddr = rMgt.getProperty("rmiHost");
                            String port = rMgt.getProperty("server.port");
                            String managementUrl = "http://" + ipAddr + ":" + port + "/monitor/management";
                            writer.println("<TD><A HREF=\"" + escapeHtml(managementUrl) + "\">manage</TD>");
                        } else {
                            writer.println("<TD>not available</TD>");
                        }
                        writer.println("</TR>");
                    } catch (Exception remmgtex) {
                        writer.println("<TR><TD><FONT COLOR=red>" + aliasName + "</FONT></TD>"
                                + "<TD>failed</TD><TD>failed</TD><TD>failed</TD><TD>failed</TD></TR>");
                    }
                }
            }
            writer.println("</TABLE>");
        } catch (Exception ex) {
            // On failure the page stops after the error text, so the address and external
            // monitoring boxes are not shown.
            reportError("Could not get remote agents info.", writer, ex);
            return;
        }
        writer.println("</TD></TR></TABLE><P>");
        // print out monitoring address for this server
        String myAddress = null;
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>My email address" + "</FONT></FONT></FONT></B></TD>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        try {
            // The agent's `ourAddress` property is shown with a link to its update form.
            myAddress = management.getProperty("ourAddress");
            writer.println("<BR>Your email: " + escapeHtml(myAddress));
            writer.println("<BR>Update property <A HREF=\"" + managementUrl
                    + "?action=update_ourAddress\">ourAddress</A>");
            if (myAddress.indexOf(".") > 0 && myAddress.indexOf("@") > 0 && myAddress.indexOf("localhost") < 0) {} else {
                writer
                        .println("<BR><FONT COLOR=red>This address is local. You need to enter a <BLINK>valid</BLINK> email address.</FONT>");
                writer.println("</TD></TR></TABLE><P>");
                return;
            }
        } catch (Exception ex) {
            reportError("Could not get ourAddress.", writer, ex);
            return;
        }
        writer.println("</TD></TR></TABLE><P>");
        // in case of external monitoring print out the information
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>External monitoring" + "</FONT></FONT></FONT></B></TD>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        try {
            // A null property becomes the text "null" so the `equals` and `startsWith` tests below
            // cannot throw.
            String extScheme = management.getProperty("externalMonitorScheme");
            if (extScheme == null) extScheme = "null";
            if (extScheme.equals("wmw1")) {
                writer.println("Monitor your web site with the free WatchMyWeb service <BR>");
                writer
                        .println("Go to <A HREF=http://www.external-monitor.example/watchmyweb/> www.external-monitor.example </A> for more information");
                // now display the url's that can be externally monitored
                writer.println("<TABLE BORDER=0>");
                MonitoredURL[] rurls = management.getMonitoredUrls();
                // All rows sit inside one form that posts to `WMW1_FORMACTION`, each with hidden
                // `operation`, `email` and `url` fields.
                writer.println("<FORM ACTION=\"" + WMW1_FORMACTION + "\" METHOD=\"GET\">");
                for (int i = 0; i < rurls.length; i++) {
                    String url = rurls[i].getName();
                    String urlText = escapeHtml(url);
                    String addressText = escapeHtml(myAddress);
                    if (url.indexOf(".") <= 0 || url.indexOf("localhost") >= 0 || myAddress.indexOf("localhost") >= 0) {
                        writer.println("<TR><TD><a href=\"" + urlText + "\">" + urlText + "</a></TD>"
                                + "<TD><input type=\"hidden\" name=\"operation\" value=\"email-url\">"
                                + "<INPUT NAME=\"email\" TYPE=HIDDEN VALUE=\"" + addressText + "\">"
                                + "<input NAME=\"url\" TYPE=HIDDEN VALUE=\"" + urlText + "\">" + ("local" + "</TD></TR>"));
                    } else {
                        writer.println("<TR><TD><a href=\"" + urlText + "\">" + urlText + "</a></TD>"
                                + "<TD><input type=\"hidden\" name=\"operation\" value=\"email-url\">"
                                + "<INPUT NAME=\"email\" TYPE=HIDDEN VALUE=\"" + addressText + "\">"
                                + "<input NAME=\"url\" TYPE=HIDDEN VALUE=\"" + urlText + "\">"
                                + ("<input TYPE=\"Submit\"" + " VALUE=\"Add this url to WatchMyWeb\"></TD></TR>"));
                    }
                }
                writer.println("</FORM></TABLE>");
            } else if (extScheme.startsWith("wsw")) {
                // Any scheme starting with "wsw" gets only an explanatory message and links, with
                // no form.
                writer
                        .println("This version does not support the selected scheme for external monitoring."
                                + " Visit <A HREF=http://www.vendor.example/>www.vendor.example</A> "
                                + "or <A HREF=http://www.reseller.example/>www.reseller.example</A> "
                                + "for more information about external monitoring.");
            } else {
                writer.println("No scheme selected for external monitoring. "
                        + "Visit <A HREF=http://www.vendor.example/>www.vendor.example</A> for more information about external monitoring.");
            }
        } catch (Exception ex) {
            reportError("Error polling properties info.", writer, ex);
        }
        writer.println("</TD></TR></TABLE><P></FORM>");
    }

    // Display help
    private void printHelp(HttpServletRequest request, PrintWriter writer) {
        // Shows a help box and a feedback box whose extra row depends on the agent's
        // `externalMonitorScheme` property.
        if (management == null) return;
        printPageHeader(writer);
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Help</FONT></FONT></FONT></B></TD>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        writer.println("<TABLE BORDER=0><TR><TD>Nimbus WebMonitor 1</TD>" + "<TD>Please read the "
                + "<A HREF=\"/docs/index.html\">documentation included in the distribution</A> "
                + "or visit <A HREF=\"http://www.vendor.example/\">www.vendor.example</A>.</TD></TR>"
                + "</TABLE>");
        writer.println("</TD></TR></TABLE><P>");
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer
                .println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Feedback</FONT></FONT></FONT></B></TD>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        writer.println("<TABLE BORDER=0><TR><TD>Nimbus WebMonitor 1</TD>" + "<TD>Send an " + "<A HREF=\""
                + FEEDBACK_URL
                + "\">issue report" + "</A> (use a valid email address to request a password)." + "</TD></TR>");
        try {
            // show extra feedback links for the external monitoring scheme
            String extScheme = management.getProperty("externalMonitorScheme");
            // As in `printExternal`, a null scheme becomes the text "null" so that the comparisons
            // below fall through to the last branch.
            if (extScheme == null) extScheme = "null";
            if (extScheme.equals("wmw1")) {
                writer.println("<TR><TD>WatchMyWeb</TD><TD>If you are using the WatchMyWeb "
                        + "external monitoring scheme, send an " + "<A HREF=\"" + WMW1_FEEDBACK_URL
                        + "\">issue report</A>"
                        + " (use a valid email address to request a password)." + "</TD></TR>");
            } else if (extScheme.startsWith("wsw")) {
                writer
                        .println("<TR><TD>Sentinel</TD><TD>"
                                + "You are using the Sentinel external monitoring scheme. "
                                + "Send an " + "<A HREF=\"" + WSW1_FEEDBACK_URL + "\">issue report" + "</A>"
                                + " (use a valid email address to request a password)." + "</TD></TR>");
            } else {
                writer.println("<TR><TD>External WebMonitor</TD><TD>" + "No external monitoring scheme is used."
                        + "</TD></TR>");
            }
        } catch (Exception ex) {
            reportError("Error polling properties info.", writer, ex);
        }
        writer.println("</TABLE>");
        writer.println("</TD></TR></TABLE><P></FORM>");
    }

    // List the urls that are monitored
    private void printMonitoredSites(PrintWriter writer) {
        // Writes the status-page table of monitored urls, marking each one as running or
        // unreachable.
        if (management == null) return;
        String helpTitle = "Monitored URLs help:";
        String helpText = "This is the list of monitored web sites and urls, other monitored agents are reported in the Settings menu";
        writer.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=4 COLS=1 BGCOLOR=\"#FFFFCC\" NOSAVE >");
        writer.println("<TR NOSAVE><TD BGCOLOR=\"#0066CC\" NOSAVE><A NAME=\"monitored_sites\"></A>");
        writer
                .println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Monitored URLs</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick=\"helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,height=200'); helpwindow.focus(); helpwindow.document.writeln('<U><B>"
                        + helpTitle + ":</B></U><BR>" + helpText
                        + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("</TD>");
        writer.println("</TR>");
        writer.println("<TR><TD>");
        try {
            writer.println("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=4 COLS=2 >");
            writer.println("<TR><TD><B>Web site</B></TD><TD><B>Status</B></TD></TR>");
            // Every monitored url is listed, and the agent's invalid urls are turned into a name
            // list for the status test.
            MonitoredURL[] rurls = management.getMonitoredUrls();
            MonitoredURL[] infos = management.getInvalidUrls();
            // A url is shown "unreachable" when its `getDnsAddress()` equals one of the invalid
            // urls' addresses; otherwise it shows "running".
            Vector badUrls = getUrlNames(infos);
            for (int i = 0; i < rurls.length; i++) {
                MonitoredURL mu = rurls[i];
                String url = mu.getDnsAddress();
                writer.println("<TR><TD><a href=\"" + managementUrl + "?action=changeurl&url="
                        + escapeHtml(URLEncoder.encode(url, "UTF-8")) + "\">(Settings)</a> <a href=\""
                        + escapeHtml(url) + "\">" + escapeHtml(url) + "</a></TD><TD>");
                if (badUrls.contains(url)) writer.println("<FONT color=\"#FF0000\"><B>unreachable</B></FONT></TD></TR>");
                else writer.println("running</TD></TR>");
            }
            writer.println("</TR></TABLE></CENTER>");
        } catch (Exception ex) {
            reportError("Cannot print monitored sites.", writer, ex);
        }
        writer.println("</TD></TR>");
        writer.println("</TABLE>");
        writer.println("<BR>&nbsp;");
    }

    /**
     * Writes the logo or text title, then a navigation bar whose links all point to
     * `managementUrl`. Each admin-only link shows the login prompt to a visitor without the admin
     * flag.
     */
    private void printPageHeader(PrintWriter writer) {
        if (displayLogo) writer.println("<CENTER><IMG SRC=\"" + urlLogo
                + "\" WIDTH=469 HEIGHT=60 ALT=LOGO></CENTER>");
        else writer.println("<CENTER><FONT SIZE=+2 COLOR=blue>Nimbus WebMonitor v1.1</B></CENTER><P>");
        // The unregistered banner, like the buy link below, depends on `WMLicense.isShareware()`.
        if (WMLicense.isShareware()) writer.print("<P><CENTER><FONT SIZE=+1 COLOR=blue><B>Unregistered version</B></FONT></CENTER><BR>");
        writer.print("<HR>");
        // Each print ends with an opening `<A HREF="` and the next print begins with
        // `managementUrl`. The optional buy link keeps this pairing, so the bar stays well formed
        // whether or not it is shown.
        writer.print("<CENTER><FONT SIZE=+1 COLOR=blue><B><A HREF=\"");
        writer.print(managementUrl);
        writer.print("?\">console</A> | <A HREF=\"");
        writer.print(managementUrl);
        writer.print("?action=admin\">settings</A> | <A HREF=\"");
        writer.print(managementUrl);
        writer.print("?action=setup\">properties</A> | <A HREF=\"");
        writer.print(managementUrl);
        writer.print("?action=external\">external monitor</A> | <A HREF=\"");
        writer.print(managementUrl);
        writer.print("?action=help\">help & feedback</A> | <A HREF=\"");
        writer.print(managementUrl);
        if (WMLicense.isShareware()) {
            writer.print("?action=register\">buy online</A> | <A HREF=\"");
            writer.print(managementUrl);
        }
        writer.print("?action=stop\">stop</A> | <A HREF=\"");
        writer.print(managementUrl);
        writer.println("?action=logout\">logout</A></B></FONT></CENTER><HR>");
    }

    // print the properties of the monitor, can be updated still in memory
    private void printPropertiesInList(HttpServletRequest request, PrintWriter writer, String shortCategory) {
        // Lists one property category. It does not check `management` itself; `printSetup` checks
        // before calling it.
        try {
            Properties properties = management.getProperties();
            // "category." + short name holds a comma-separated list of property keys. For example,
            // a general category listing "monitorName,ourAddress" gives two rows titled from
            // "category.general.title".
            String key = "category." + shortCategory;
            String plist = properties.getProperty(key);
            String cattitle = properties.getProperty("category." + shortCategory + ".title");
            writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
            // show category title
            writer.println("<TR NOSAVE>");
            writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
            writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>" + cattitle
                    + "</FONT></FONT></FONT></B></TD>");
            writer.println("</TR>");
            // show data
            writer.println("<TR NOSAVE>");
            writer.println("<TD NOSAVE>");
            writer.println("<TABLE BORDER=0 >");
            // A category with no key list makes the tokenizer throw `NullPointerException`, which
            // is reported through `reportError`.
            StringTokenizer st = new StringTokenizer(plist, ",");
            while (st.hasMoreTokens()) {
                String key2 = st.nextToken();
                String value = properties.getProperty(key2);
                String help = properties.getProperty("help." + key2);
                String title = properties.getProperty("name." + key2);
                if (title == null) title = key2;
                // An explicit "type." + key entry wins; otherwise a value that parses as an int
                // shows as "integer" and anything else as "string". For example, "60" with no type
                // entry shows "integer".
                String type = properties.getProperty("type." + key2);
                if (type == null) {
                    type = "string";
                    // try now
                    try {
                        Integer.parseInt(value);
                        type = "integer";
                    } catch (Throwable ex) {
                    //ignore don't know what we have
                    }
                }
                // An empty value is shown as "NIL" so the update link still has clickable text. A
                // key with no value at all throws here and goes to `reportError`.
                if (value.equals("")) value = "NIL";
                // "true" and "false" values always show as "true or false", whatever type is
                // declared.
                if (value.equals("true") || value.equals("false")) type = "true or false";
                // The link sends "update_" + key, which `doGet` routes by prefix to
                // `printUpdateProperty`.
                writer.println("<TR><TD><B>" + escapeHtml(title) + "</B></TD>" + "<TD>" + escapeHtml(type) + "</TD>"
                        + "<TD><A HREf=\"" + managementUrl + "?action=update_" + escapeHtml(key2) + "\"> "
                        + escapeHtml(value) + "</A>" + "</TD>" + "<TD>");
                // The title and help text go unescaped into a single-quoted script string, so
                // property help texts must contain neither an apostrophe nor a double quote.
                if (help != null) writer
                        .println("<FORM NAME=helpform>"
                                + "<INPUT TYPE=button VALUE=\"help\" onClick=\"helpwindow=window.open('','"
                                + "messageWindow','scrollbars=yes,width=200,height=200'); " + "helpwindow.focus();"
                                + " helpwindow.document.writeln('<U><B>" + title + ":</B></U><BR>" + help
                                + "'); helpwindow.document.close();\">" + "</FORM>");
                writer.println("</TD></TR>");
            }
            writer.println("</TABLE>");
            // add a button to save configuration
            writer.println("<FORM ACTION=\"" + managementUrl
                    + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"saveprops\">");
            writer.println("<INPUT TYPE=\"SUBMIT\" NAME=\"submit\" VALUE=\"Save configuration in file\">");
            writer.println("</FORM>");
        } catch (Exception ex) {
            reportError("Error polling properties info.", writer, ex);
        }
        writer.println("</TD></TR></TABLE><P></FORM>");
    }

    private void printRegister(HttpServletRequest request, PrintWriter writer) {
        // The page holds only the header and the buy link.
        if (management == null) return;
        printPageHeader(writer);
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer
                .println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Buy online</FONT></FONT></FONT></B></TD>");
        writer.println("</TR>");
        // show data
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        writer.println("<TABLE BORDER=0><TR><TD>Click " + "<A HREF=\""
                + BUY_URL
                + "\">here</A> for more informations.</TD></TR>" + "</TABLE>");
        writer.println("</TD></TR></TABLE><P>");
    }

    /**
     * Lists property categories in a fixed order, ending with the expert category after a rule
     * line.
     */
    private void printSetup(HttpServletRequest request, PrintWriter writer) {
        if (management == null) return;
        printPageHeader(writer);
        printPropertiesInList(request, writer, "general");
        printPropertiesInList(request, writer, "monitoring");
        printPropertiesInList(request, writer, "alarm");
        printPropertiesInList(request, writer, "performance");
        printPropertiesInList(request, writer, "logging");
        printPropertiesInList(request, writer, "admin");
        printPropertiesInList(request, writer, "database");
        printPropertiesInList(request, writer, "webinterface");
        writer.println("<P><HR><P><P>");
        printPropertiesInList(request, writer, "expert");
        // The internal category is listed only when `WMLicense.isInternal()` is true.
        if (WMLicense.isInternal()) printPropertiesInList(request, writer, "internal");
    }

    /**
     * Print the status page.
     */
    private void printStatusPage(HttpServletRequest request, PrintWriter writer, HttpSession session) {
        // Locking on the `Management` object serializes status pages among request threads that
        // share the same agent connection. `printSystemStatus` locks the same object again, which
        // Java allows because monitors are reentrant. `doGet` calls this only after making the
        // field non-null, because locking on null would throw.
        synchronized (management) {
            printPageHeader(writer);
            printMonitoredSites(writer);
            printActiveAlarms(writer);
            printSystemStatus(writer);
            // The footer reads the session again, so it reflects any auto-refresh toggle that
            // `doGet` applied earlier in this request.
            printStatusPageFooter(request, writer, session);
        }
    }

    private void printStatusPageFooter(HttpServletRequest request, PrintWriter writer, HttpSession session) {
        // The button label shows the opposite of the current state; submitting it sends
        // "autorefresh", which `doGet` toggles before showing the status page.
        boolean autoRefresh = isAutoRefresh(session);
        // display autorefresh button
        writer.println("<FORM ACTION=\"" + managementUrl
                + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"autorefresh\">");
        writer.println("<FONT SIZE=+1 COLOR=black>" + "<BR>Last refresh date: " + Format.NowGMT() + " GMT");
        String value = null;
        if (!autoRefresh) value = "Turn Autorefresh ON";
        else value = "Turn Autorefresh OFF";
        // The time shown comes from `Format.NowGMT()`, marked as GMT.
        writer.println("</FONT><INPUT TYPE=\"SUBMIT\" NAME=\"autorefresh\"" + " VALUE=\"" + value + "\">");
        writer.println("</FORM>");
        writer.println("<BR>&nbsp;");
    }

    /**
     * This display stop monitor button
     */
    private void printStopMonitor(HttpServletRequest request, PrintWriter writer) {
        // Shows only a confirmation form; nothing stops until that form is submitted.
        if (management == null) return;
        printPageHeader(writer);
        writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
        // show title
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
        writer
                .println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Stop</FONT></FONT></FONT></B></TD>");
        writer.println("</TR>");
        // show buttons zone
        writer.println("<TR NOSAVE>");
        writer.println("<TD NOSAVE>");
        writer.println("<TABLE BORDER=0><TR><TD><FORM ACTION=\"" + managementUrl + "\"");
        // "dostop" is handled at the top of `doGet`, before the writer is opened, so the redirect
        // can still be sent.
        writer.println(" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\" value=\"dostop\">");
        writer.println("<INPUT TYPE=\"SUBMIT\" NAME=\"Stop\""
                + " VALUE=\"Stop the WebMonitor application\"></FORM></TD></TR></TABLE>");
        writer.println("</TD></TR></TABLE><P>");
    }

    // Show the system information
    private void printSystemStatus(PrintWriter writer) {
        // Writes the system status box of the status page.
        if (management == null) return;
        String helpTitle = "System status help:";
        String helpText = "This shows overall system statuses.";
        writer.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=4 COLS=1 BGCOLOR=\"#FFFFCC\" NOSAVE >");
        writer.println("<TR NOSAVE>");
        writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE><A NAME=\"system_status\"></A><B>");
        writer
                .println("<B><FONT FACE=\"Arial,Helvetica\"><FORM NAME=helpform><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>System status</FONT></FONT></FONT>&nbsp&nbsp&nbsp<INPUT TYPE=button VALUE=\"?\" onClick=\"helpwindow=window.open('','messageWindow','scrollbars=yes,width=200,height=200'); helpwindow.focus(); helpwindow.document.writeln('<U><B>"
                        + helpTitle + ":</B></U><BR>" + helpText
                        + "'); helpwindow.document.close();\"></TD></TR></B>");
        writer.println("</FORM>");
        writer.println("<TR NOSAVE><TD NOSAVE>");
        writer.println("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=4 COLS=2 >");
        // Uses the same lock as `printStatusPage`, so rows from concurrent requests are not
        // interleaved on the shared connection.
        synchronized (management) {
            boolean serverState = false;
            try {
                // A `RemoteException` is treated as not alive. The page then shows "has a problem"
                // and skips the detail rows, and unlike `reportError` this keeps the connection
                // field set.
                serverState = management.isAlive();
            } catch (RemoteException rmx) {}
            writer.println("<TR><TD>WebMonitor1.1_live</TD><TD>" + (serverState ? "running" : "has a problem")
                    + "</TD></TR>");
            // Details are fetched only for a live agent, which avoids a series of failing remote
            // calls.
            if (serverState) {
                try {
                    // show database state
                    boolean dbstate = management.isDatabaseConnected();
                    writer.println("<TR><TD>Database</TD><TD>" + (dbstate ? "connected" : "disconnected")
                            + "</TD></TR>");
                    writer.println("<TR><TD>Progress</TD><TD>" + management.getProgress() + "</TD></TR>");
                    writer.println("<TR><TD>Internal status</TD><TD>" + management.getInternalStatus()
                            + "</TD></TR>");
                    // show invalid agents
                    writer.println("<TR><TD>Invalid agents</TD><TD>");
                    RemoteAgent[] invalidRAgents = management.getInvalidAgents();
                    for (int i = 0; i < invalidRAgents.length; i++) {
                        writer.print("<LI><FONT COLOR=red>" + escapeHtml(invalidRAgents[i].getName()) + "</FONT></LI>");
                    }
                    writer.println("</TD></TR>");
                    // show escalation emails
                    writer.println("<TR><TD>Escalation emails</TD><TD><OL>");
                    Kobby[] rokobs = management.getKobbies();
                    String firstLevel, secondLevel, thirdLevel, unknownLevel;
                    firstLevel = secondLevel = thirdLevel = unknownLevel = "";
                    // Contacts are grouped by type into strings. For example, two first-line
                    // contacts a and b give "First level: a(x); b(y); ". Types other than the
                    // three known ones collect in `unknownLevel`.
                    for (int i = 0; i < rokobs.length; i++) {
                        Kobby ko = rokobs[i];
                        String entry = escapeHtml(ko.getContactName()) + "(" + escapeHtml(ko.getEmail()) + "); ";
                        if (ko.getType() == Kobby.LIVE_CONTACT) firstLevel += entry;
                        else if (ko.getType() == Kobby.CONTINGENCY_CONTACT) secondLevel += entry;
                        else if (ko.getType() == Kobby.EMERGENCY_CONTACT) thirdLevel += entry;
                        else unknownLevel += entry;
                    }
                    writer.println("<LI>First level: " + firstLevel + "</LI>");
                    writer.println("<LI>Second level: " + secondLevel + "</LI>");
                    writer.println("<LI>Third level: " + thirdLevel + "</LI>");
                    // The unknown-level line appears only when it has at least one entry, and it
                    // is shown in red.
                    if (!unknownLevel.equals("")) writer.println("<LI><FONT COLOR=red>" + "Unknown level: " + unknownLevel
                            + "</FONT></LI>");
                    writer.println("<OL></TD></TR>");
                } catch (RemoteException ex) {
                    // Only `RemoteException` is caught here, and its message is escaped because it
                    // is agent text placed in HTML.
                    reportError("An error occured. Cause: " + escapeHtml(ex.getMessage()), writer, ex);
                }
            }
        }
        writer.println("</TABLE></CENTER></TD></TR></TABLE>");
    }

    private void printUpdateProperty(HttpServletRequest request, PrintWriter writer) {
        if (management == null) return;
        printPageHeader(writer);
        try {
            // The property key is taken from the action itself. For example,
            // "update_monitorPeriod" gives "monitorPeriod", which also goes into the hidden
            // `property` field for `doUpdateProperty`.
            String action = request.getParameter("action");
            if (!action.startsWith("update_")) return;
            String name = action.substring("update_".length());
            writer.println("<TABLE BORDER=0 CELLSPACING=0 BGCOLOR=\"#FFFFCC\" NOSAVE>");
            writer.println("<TR NOSAVE>");
            writer.println("<TD BGCOLOR=\"#0066CC\" NOSAVE>");
            writer.println("<B><FONT FACE=\"Arial,Helvetica\"><FONT COLOR=\"#FFFFFF\"><FONT SIZE=+1>Modify property</FONT></FONT></FONT></B></TD>");
            writer.println("</TR>");
            writer.println("<TR NOSAVE>");
            writer.println("<TD NOSAVE>");
            writer.println("<FORM ACTION=\"" + managementUrl + "\" METHOD=\"GET\"><INPUT type=\"hidden\" name=\"action\""
                    + " value=\"updateprop\">" + "<INPUT type=\"hidden\" name=\"property\" value=\"" + escapeHtml(name) + "\">");
            // Properties are read fresh, so the form shows the agent's current value.
            Properties properties = management.getProperties();
            // get value
            String value = properties.getProperty(name);
            String realname = properties.getProperty("name." + name);
            if (realname == null) realname = name;
            String type = properties.getProperty("type." + name);
            // Types are inferred as in `printPropertiesInList`: a declared type first, then
            // "integer" if the value parses, otherwise "string".
            if (type == null) {
                type = "string";
                try {
                    Integer.parseInt(value);
                    type = "integer";
                } catch (Throwable t) {}
            }
            // then generate web page
            if (value.equals("true") || value.equals("false")) {
                String checkedT = null;
                String checkedF = null;
                if (value.equals("true")) {
                    checkedT = " SELECTED";
                    checkedF = "";
                } else {
                    checkedT = "";
                    checkedF = " SELECTED";
                }
                writer
                        .println("<TABLE BORDER=0><TR><TD><B>"
                                + escapeHtml(realname)
                                + "</B></TD>");
                // The hidden `oldvalue` lets `doUpdateProperty` detect a no-change submit; it is
                // only ever "true" or "false" in this branch.
                writer
                        .println("<TD><INPUT type=\"hidden\" name=\"oldvalue\" value=\""
                                + value
                                + "\"><B>currently:"
                                + value
                                + "</B> change to <SELECT NAME=value>"
                                + "<OPTION VALUE=true"
                                + checkedT
                                + ">true</OPTION><OPTION VALUE=false"
                                + checkedF
                                + ">false</OPTION></SELECT></TD></TR>");
                writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"></TD><TD></TD></TR></TABLE>");
                writer.println("</TR></TABLE><P></FORM>");
            } else if ("custom".equals(type)) {
                // The two period properties get fixed options labelled from 1 minute to one day,
                // with values in the same unit as the labels.
                if ("monitorPeriod".equals(name) || "remoteAgentsPeriod".equals(name)) {
                    writer.println("<TABLE BORDER=0><TR><TD><B>" + escapeHtml(realname) + "</B></TD>");
                    writer.println("<TD><INPUT type=\"hidden\" name=\"oldvalue\" value=\"" + escapeHtml(value) + "\">"
                            + "<B>currently:" + escapeHtml(value) + "</B> change to <SELECT NAME=value>");
                    // The first option keeps the current value and is preselected, so pressing
                    // Apply without choosing submits value equal to `oldvalue`. `doUpdateProperty`
                    // then reports the property as unchanged.
                    writer.println("<OPTION VALUE=\"" + escapeHtml(value) + "\" SELECTED>" + "Select period</OPTION>");
                    writer.println("<OPTION VALUE=1>1 minute</OPTION>");
                    writer.println("<OPTION VALUE=5>5 minutes</OPTION>");
                    writer.println("<OPTION VALUE=15>15 minutes</OPTION>");
                    writer.println("<OPTION VALUE=30>30 minutes</OPTION>");
                    writer.println("<OPTION VALUE=60>1 hour</OPTION>");
                    writer.println("<OPTION VALUE=360>6 hours</OPTION>");
                    writer.println("<OPTION VALUE=1440>one day</OPTION>");
                    writer.println("</SELECT></TD></TR>");
                    writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"></TD><TD></TD></TR></TABLE>");
                    writer.println("</TR></TABLE><P></FORM>");
                } else if ("database".equals(name)) {
                    writer.println("<TABLE BORDER=0><TR><TD><B>" + escapeHtml(realname) + "</B></TD>");
                    writer.println("<TD><INPUT type=\"hidden\" name=\"oldvalue\" value=\"" + escapeHtml(value) + "\">"
                            + "<B>currently:" + escapeHtml(value) + "</B> change to <SELECT NAME=\"value\">");
                    // These options carry no value attribute, so the submitted value is the option
                    // text, "text" or "relational database".
                    if ("text".equals(value)) {
                        writer.println("<OPTION SELECTED>text</OPTION>");
                        writer.println("<OPTION>relational database</OPTION>");
                    } else {
                        writer.println("<OPTION>text</OPTION>");
                        writer.println("<OPTION SELECTED>relational database</OPTION>");
                    }
                    writer.println("</SELECT></TD></TR>");
                    writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"></TD><TD></TD></TR></TABLE>");
                    writer.println("</TR></TABLE><P></FORM>");
                } else {
                    writer.println("TODO");
                }
            } else if ("file".equals(type)) {
                // A file property gets a free-text box, like the default branch.
                writer.println("<TABLE BORDER=0><TR><TD><B>" + escapeHtml(realname) + "</B></TD>");
                writer.println("<TD><INPUT type=\"hidden\" name=\"oldvalue\" value=\"" + escapeHtml(value) + "\">"
                        + "<B>currently:" + escapeHtml(value)
                        + "</B> change to <INPUT TYPE=TEXT SIZE=30 NAME=value></TD></TR>");
                writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"></TD><TD></TD></TR></TABLE>");
                writer.println("</TR></TABLE><P></FORM>");
            } else {
                writer.println("<TABLE BORDER=0><TR><TD><B>" + escapeHtml(realname) + "</B></TD>");
                writer.println("<TD><INPUT type=\"hidden\" name=\"oldvalue\" value=\"" + escapeHtml(value) + "\">"
                        + "<B>currently:" + escapeHtml(value)
                        + "</B> change to <INPUT TYPE=TEXT SIZE=30 NAME=value></TD></TR>");
                writer.println("<TR><TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"></TD><TD></TD></TR></TABLE>");
                writer.println("</TR></TABLE><P></FORM>");
            }
        } catch (Exception ex) {
            reportError("Error printing update property form.", writer, ex);
        }
    }

    /** ask for admin login using a login form */
    private void promptAdminLogin(HttpServletRequest request, PrintWriter writer) {
        // The `user` and `password` fields are read by `doLogin`. The form submits "login", which
        // `doGet` accepts from any visitor.
        writer.println("Please log in first: <FORM ACTION=\"" + managementUrl
                + "\" METHOD=\"POST\"><INPUT type=\"hidden\" name=\"action\" value=\"login\">");
        writer.println("<TABLE BORDER=0 CELLSPACING=4 COLS=2>");
        writer.println("<TR><TD><B>Username</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"user\" SIZE=15></TD></TR>");
        writer.println("<TR><TD><B>Password</TD><TD><INPUT TYPE=\"PASSWORD\" NAME=\"password\" SIZE=15></TD></TR>");
        writer.println("<TR><TD> </TD><TD><INPUT TYPE=\"SUBMIT\" NAME=\"Submit\" VALUE=\"Submit\" SIZE=15></TD></TR>");
        writer.println("</TABLE>");
    }

    /**
     * <p> Remove the selected agents from the list to monitor</p>
     */
    private void removeAgent(HttpServletRequest request, PrintWriter writer) {
        // Follows the same checkbox loop as `acknowledgeAlarms`, on boxes named "delete_" plus the
        // agent name from `printAdmin`.
        if (management == null) return;
        printPageHeader(writer);
        Enumeration parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String parameter = (String) parameters.nextElement();
            if (parameter.startsWith("delete_")) {
                boolean delete = false;
                try {
                    delete = "on".equalsIgnoreCase(request.getParameter(parameter));
                } catch (Exception ex) {
                    delete = false;
                }
                if (delete) {
                    // For example, "delete_agent2" gives the agent name "agent2".
                    String name = parameter.substring("delete_".length());
                    try {
                        management.removeRemoteAgent(name);
                        writer.println("<BR>Removed agent " + escapeHtml(name));
                    } catch (RemoteException ex) {
                        reportError("<BR>Could not remove agent " + escapeHtml(name), writer, ex);
                    }
                }
            }
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * Removes contacts ticked in `printAdmin`'s delete-email form; the key sent to the agent is
     * the contact name taken from the checkbox suffix.
     */
    private void removeEmail(HttpServletRequest request, PrintWriter writer) {
        if (management == null) return;
        printPageHeader(writer);
        Enumeration parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String parameter = (String) parameters.nextElement();
            if (parameter.startsWith("delete_")) {
                boolean delete = false;
                try {
                    delete = "on".equalsIgnoreCase(request.getParameter(parameter));
                } catch (Exception ex) {
                    delete = false;
                }
                if (delete) {
                    // The suffix is the contact name as the browser decoded it from the escaped
                    // checkbox name.
                    String name = parameter.substring("delete_".length());
                    try {
                        management.removeEmail(name);
                        writer.println("<BR>Removed email " + escapeHtml(name));
                    } catch (RemoteException ex) {
                        reportError("<BR>Could not remove email " + escapeHtml(name), writer, ex);
                    }
                }
            }
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * Removes urls ticked in `printAdmin`'s delete-url form; the checkbox suffix is the url
     * itself.
     */
    private void removeUrl(HttpServletRequest request, PrintWriter writer) {
        if (management == null) return;
        printPageHeader(writer);
        Enumeration parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String parameter = (String) parameters.nextElement();
            if (parameter.startsWith("delete_")) {
                boolean delete = false;
                try {
                    delete = "on".equalsIgnoreCase(request.getParameter(parameter));
                } catch (Exception ex) {
                    delete = false;
                }
                if (delete) {
                    String url = parameter.substring("delete_".length());
                    try {
                        management.removeUrl(url);
                        writer.println("<BR>Removed url " + escapeHtml(url));
                    } catch (RemoteException ex) {
                        reportError("Could not remove url " + escapeHtml(url), writer, ex);
                    }
                }
            }
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

    /**
     * <p> display error page </p>
     * 
     * @param err error message
     * @param writer returned buffer
     * @param ex exception which caused a failure
     */
    public void reportError(String err, PrintWriter writer, Exception ex) {
        // Up to three open tables are closed first so that the message is not trapped inside a
        // half-written table cell.
        writer.println("</TABLE></TABLE></TABLE><PRE>");
        // `err` is written as HTML without escaping; callers escape any request or agent text they
        // put into it, as the call sites here do with `escapeHtml`.
        writer.println("An error has occured: \n" + err + "\n");
        if (DEBUG) ex.printStackTrace();
        writer.println("</PRE>");
        // set connection to null so as to try to reconnect
        management = null;
        // conclude --make sure that if connection dead try to reconnect
        writer.println("<BR>Please, try to <A HREF=\"" + managementUrl + "?reconnect\">reconnect</A> to the agent.");
        writer.println("<P><P><HR>"
                + "<FONT SIZE=-1>Send an "
                + "<A HREF=\""
                + FEEDBACK_URL
                + "\">issue report"
                + "</A> (use a valid email address to request a password)."
                + "</FONT>");
    }

    /**
     * <p> Connects to agent remote object </p><br>
     * <p> In the same JVM the agent is reached through
     * <i>WebMonitorAgent.Instance().getManagement()</i> <br>
     * otherwise through the registry name
     * <i> WebMonitorAgent/Management </i>
     */
    public void rmiConnect() {
        // Called from `init` and from `doGet`. Each call replaces the shared field with a new
        // reference or with null; it is not synchronized, so concurrent calls each assign in turn.
        try {
            // The "same-jvm" marker is set by `init` when it started the agent itself and no
            // `agentIP` was configured.
            if ("same-jvm".equals(agentIP)) {
                management = WebMonitorAgent.Instance().getManagement();
            } else {
                // If the registry holds an object of another type, the cast throws
                // `ClassCastException`, which the catch turns into null.
                management = (Management) findRemoteObject("WebMonitorAgent/Management");
            }
            // A lookup that found nothing leaves the field null; the next request tries again.
            if (management == null) System.out.println("Cannot find the monitoring agent.");
        } catch (Throwable ex) {
            if (DEBUG) ex.printStackTrace();
            management = null;
            System.out.println("Cannot find the monitoring agent.");
        }
    }

    private void saveProperties(HttpServletRequest request, PrintWriter writer) {
        if (management == null) return;
        printPageHeader(writer);
        try {
            // Writes the agent's current in-memory configuration to its file. It is reached from
            // the save buttons on the property update page and on the properties pages.
            management.saveConfiguration();
            writer.println("Saved configuration.");
        } catch (Exception ex) {
            reportError("Error saving configuration.", writer, ex);
        }
        writer.println("<P>Return to <a href = \"" + managementUrl + "\">management page</a>");
    }

}
