/*
 * Runs an admin-only web wizard that registers and edits monitored client URLs in a monitoring
 * agent, reached over RMI or, when agentIP is "same-jvm", in-process. Each GET or POST goes
 * through doGet, which writes the page header, forces the login action until the session holds the
 * admin flag, connects to the agent when needed and then dispatches to the login, logout,
 * test-email or client-form handler. The agent handle is one field shared by all requests, and
 * reportError clears it so the next request reconnects. The client form sends the shown id and URL
 * back in hidden fields, so a later SUBMIT can tell an email change, a URL replacement and a new
 * client apart.
 */
package obnelio;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.Naming;
import java.rmi.server.RMISocketFactory;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import uk.co.peltatro.webmonitor.Management;
import uk.co.peltatro.webmonitor.MonitoredURL;
import uk.co.peltatro.webmonitor.WebMonitorAgent;

public class EcallWizardServlet extends HttpServlet {

      /**
       * Agent handle used by every handler. Null means not connected, and each handler then
       * returns at once without writing anything.
       */
      private Management management;
      /**
       * Host and RMI registry port of the agent, read from init parameters and defaulting to
       * localhost and 1099.
       */
      private String agentIP;
      private int agentPort;
      /**
       * Evaluates to false because the two literals are equal, so stack traces and init-parameter
       * logging guarded by it are skipped.
       */
      public static final boolean DEBUG = ! "deployment".equals("deployment");

      static final String FEEDBACK_URL =
    "http://www.issues.example/enter_bug.cgi?" +
    "product=Webmonitor1";
      static final String WMW1_FEEDBACK_URL =
    "http://www.issues.example/enter_bug.cgi?" +
    "product=Initech";
      static final String WSW1_FEEDBACK_URL =
    "http://www.issues.example/enter_bug.cgi?" +
    "product=Wsw-package";
      static final String WMW1_FORMACTION = "http://www.initech.example:8099/monitor/register";
      static final String E_CALL_URL = "http://www.acme.example";
      static final String SMART_ONE_URL = "http://www.globex.example";
      static final String WMW_URL = "http://www.initech.example/initech/";
      static final String BANNER_GIF = "joint_banner.gif";
      static final String YOUR_EMAIL_GIF = "your_email.gif";
      static final String ECALL_BTN_GIF = "ecall_btn.gif";
      static final String YOUR_WEBSITE_GIF = "your_website.gif";
      static final String SMARTONE_BTN_GIF = "smartone_btn.gif";
      static final String EXTERNAL_MONITOR_GIF = "external_monitor.gif";
      static final String WMW_BTN_GIF = "wmw_btn.gif";
      private String imgDir;
      /**
       * Link targets for the page header. They default to /monitor/management and /monitor/wizard
       * when no init parameter is given.
       */
      private String managementUrl;
      private String wizardUrl;

  public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The session is created if absent because the admin flag lives there. A missing flag
        // counts as "false".
        HttpSession session = request.getSession (true);
        String admin = (String) session.getValue("webmonitor1.admin");
        if(admin == null) {
            admin = "false";
        }
        //
        // Set the content type
        //
        response.setContentType ("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"content-type\" content=\"text/html; " +
                "charset=iso-8859-1\">");

        this.printPageHeader(out);
        String action = "";
        try {
            action = request.getParameter("action");
            if(action == null) {
                action = "none";
            }
            // A session without the admin flag overrides any requested action, so every page shows
            // the login form until doLogin sets the flag.
            if(admin.equals("false")) {
                action = "login";
            }
        }catch(Exception e) {
            action = "none";
        }

        out.println("<title>WebMonitor 1.1 Wizard for Acme</title></head><body bgcolor=white>");
        // Connects on the first request after startup, after reportError has cleared the handle,
        // or on the reconnect link. If the handle is still null, the page ends with a reconnect
        // link instead of dispatching.
        if(management == null || action.equals("reconnect")) {
            this.rmiConnect();
            if(management == null) {
                out.println("<FONT COLOR=red> <BR>Could not find monitor agent. <BR> Should be running on:<BR>" + agentIP + ":" + agentPort + "</FONT>");
                out.println("<BR>Try to <A HREF=\"" + wizardUrl + "?action=reconnect\">reconnect</A> to the agent.");
                out.println("</BODY></HTML>");
                return;
            }
            // A logged-in user who has just reconnected lands on the client form, while a session
            // without the flag keeps the login action.
            if(! admin.equals("false")) {
                action = "submitclient";
            }
        }
        // Any action other than login, logout and testemail, including "none" and "submitclient",
        // shows the client form.
        if("login".equals(action)) {
            this.doLogin(request, out, session);
        }else if("logout".equals(action)) {
            this.doLogout(request, out, session);
        }else if("testemail".equals(action)) {
            this.doTestEmail(request, out, session);
        }else {
            this.doSubmitClient(request, out, session);
        }
        out.println("</body></html>");
        out.close();
    }

  /**
   * POST shares the GET path, so the POST login form and the GET forms are handled alike.
   */
  public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Compares the submitted user and password with the agent's adminUser and adminPassword
     * properties. On a match it sets the session flag that doGet checks; otherwise it repeats the
     * prompt. On a first visit the user parameter is null, so the comparison fails and the retry
     * message appears above the form.
     */
    private void doLogin(HttpServletRequest request, PrintWriter out, HttpSession session) {
        if(management == null)
            return;
        try {
            String username = request.getParameter("user");
            String pwd = request.getParameter("password");

            String adminUser = "";
            String adminPwd = "";
            try {
                adminUser = management.getProperty("adminUser");
                adminPwd = management.getProperty("adminPassword");
            }catch(Exception e) {
                reportError("Cannot get admin user/pwd from agent.", out, e);
                return;
            }

            if(adminUser.equals(username) && adminPwd.equals(pwd)) {
                session.putValue("webmonitor1.admin", "true");
                out.println("<BR>You are logged in. <A HREF=\"" + wizardUrl + "\">Continue with the wizard...</A>");
            }else {
                out.println("<BR>Could not log in, please try again.");
                this.promptAdminLogin(request, out);
            }
        }catch(Exception e) {
            reportError("Error while trying to log in user.", out, e);
        }
    }

    private void doLogout(HttpServletRequest request, PrintWriter out, HttpSession session) {
        if(management == null)
            return;
        // Without the flag, doGet forces the login action on the next request.
        session.removeValue("webmonitor1.admin");
        out.println("<BR> You are logged out.");
    }

    /**
     * Draws the client form after one of three steps, chosen by which submit button named the
     * request: CLEAR blanks it, SHOW loads a client's single URL and emails from the agent, and
     * SUBMIT writes the changes back. An empty client id always yields the empty form, whatever
     * button was pressed.
     */
    private void doSubmitClient(HttpServletRequest request, PrintWriter out, HttpSession session) {
        if(management == null)
            return;
        String id = request.getParameter("client");
        // Missing parameters become empty strings, so the equals comparisons below never see null.
        if(id == null) {
            id = "";
        }
        String oldId = request.getParameter("oldid");
        if(oldId == null) {
            oldId = "";
        }
        String oldUrl = request.getParameter("oldurl");
        if(oldUrl == null) {
            oldUrl = "";
        }
        String url = request.getParameter("url");
        if(url == null) {
            url = "";
        }
        // Joins the non-empty email fields with ';'. For example, "a", "" and "c" give "a;c",
        // which is the value SUBMIT sends to the agent.
        String emails = "";
        String email1 = request.getParameter("clientemail1");
        if(email1 == null) {
            email1 = "";
        }
        if ( ! email1.equals(""))
            emails += email1;
        String email2 = request.getParameter("clientemail2");
        if(email2 == null) {
            email2 = "";
        }
        if ( ! email2.equals(""))
            emails += ";" + email2;
        String email3 = request.getParameter("clientemail3");
        if(email3 == null) {
            email3 = "";
        }
        if ( ! email3.equals(""))
            emails += ";" + email3;

        if(id == null || id.equals("") || request.getParameter("CLEAR") != null) { //show empty form: create
            id = "";
            url = "";
            email1 = "";
            email2 = "";
            email3 = "";
            out.println("<p>Enter the client info and press SUBMIT to commit the information</p>");
            out.println("<p>Enter a client id and press SHOW to search for an existing client, given a client id</p>");
        } else if(request.getParameter("SHOW") != null) { //show data from server
            out.println("<p>Press SUBMIT to commit the information</p>");
            out.println("<p>Press CLEAR to clear the form</p>");
            try {
                MonitoredURL monitoredUrls[] = management.getClientUrls(id);
                // Only a client with exactly one URL can be shown, since the form holds a single
                // URL. A null result, no URLs or several URLs give a message and blank fields.
                if(monitoredUrls == null || monitoredUrls.length != 1) {
                    if(monitoredUrls != null && monitoredUrls.length > 1)
                        out.println("<p>There are several urls for one client: remove from management.</p>");
                    else
                        out.println("<p>No match</p>");
                    url = "";
                    email1 = "";
                    email2 = "";
                    email3 = "";
                } else {
                    MonitoredURL mu = monitoredUrls[0];
                    url = mu.getName();
                    emails = mu.getOwnerEmail();
                    String email = emails;
                    email1 = "";
                    email2 = "";
                    email3 = "";
                    // Each ';'-terminated part fills the first empty field, and the remainder then
                    // fills the next one. For example, "a;b;c;d" gives a, b and c and drops d. The
                    // loop tests for an index above 0, so text starting with ';' is not split.
                    String e;
                    // split the ';'-separated owner emails over the three fields
                    while(email.indexOf(";") > 0) {
                        e = email.substring(0, email.indexOf(";"));
                        if(email1.equals("")) {
                            email1 = e;
                        }else if(email2.equals("")) {
                            email2 = e;
                        }else if(email3.equals("")) {
                            email3 = e;
                        }
                        email = email.substring(email.indexOf(";")+1);
                    }
                    if(email1.equals("")) {
                        email1 = email;
                    }else if(email2.equals("")) {
                        email2 = email;
                    }else if(email3.equals("")) {
                        email3 = email;
                    }
                }
            }catch(Exception e) {
                    reportError("Cannot get client info from agent.", out, e);
            }
        } else if(request.getParameter("SUBMIT") != null) { //submit new data to server
            out.println("<p>Press CLEAR to clear the form</p>");
            // The hidden oldid and oldurl hold what the form last showed. If both are unchanged,
            // only the emails can differ. If exactly one changed, the URL entry is replaced. If
            // neither matches, a new client is added.
            if(oldId.equals(id) || oldUrl.equals(url)) {
                if(oldUrl.equals(url) && oldId.equals(id)) {  //just changed email
                    MonitoredURL murl = null;
                    try {
                        murl = management.getMonitoredURL(oldUrl);
                    }catch(Exception e) {
                        reportError("Cannot get url info " + url, out, e);
                        return;
                    }
                    // murl is null when the URL is not monitored, so the owner email is read only
                    // for an existing entry, and the agent is called only when the joined emails
                    // differ from it.
                    String currentEmails = (murl == null) ? null : murl.getOwnerEmail();
                    if(murl == null) { //url not monitored: nothing to change
                        out.println("<p>No match</p>");
                    } else if(currentEmails.equals(emails)) { //same email as before: nothing to be done
                    } else {
                        try {
                            management.changeClientEmail(url, emails);
                            out.println("<BR>Updated notification email " +
                                escapeHtml(currentEmails) + " --> " + escapeHtml(emails));
                        }catch(Exception e) {
                            reportError("Cannot change email of url " + url +
                                        " from " + currentEmails + " to " + emails, out, e);
                        }
                    }
                } else {
                    try {
                        // The old entry is removed before the new one is added. A failed removal
                        // returns before any add is attempted.
                        management.removeUrl(oldUrl);
                        out.println("<BR>Url " + escapeHtml(oldUrl) + " removed from web monitor");
                    }catch(Exception e) {
                        reportError("Cannot remove oldurl " + oldUrl +
                                    " from web monitor", out, e);
                        return;
                    }
                    try {
                        management.addUrl(0, url, "", id, 1, 3, 30, emails, 0, "", "", "");
                        out.println("<BR>Url " + escapeHtml(url) + " added to web monitor");
                    }catch(Exception e) {
                        reportError("Cannot add url to web monitor URL=" + url + ";" + id + ";" + emails, out, e);
                    }
                    //clear
                    id = "";
                    url = "";
                    email1 = "";
                    email2 = "";
                    email3 = "";
                }
            } else { //submit new client id
                // Starts true, so the URL counts as taken unless its lookup returns null. A client
                // id that already has any URL marks it taken again, so such a client is not given
                // another URL here.
                boolean alreadyExists = true;
                try {
                    MonitoredURL murl = management.getMonitoredURL(url);
                    if(murl == null)
                        alreadyExists = false;
                    MonitoredURL urls[] = management.getClientUrls(id);
                    if(urls != null && urls.length > 0) {
                        alreadyExists = true;
                    }
                }catch(Exception e) {
                    reportError("Cannot get url info " + url, out, e);
                    return;
                }
                try {
                    if ( ! alreadyExists) {
                        management.addUrl(0, url, "", id, 1, 3, 30, emails, 0, "", "", "");
                        out.println("<BR>Url " + escapeHtml(url) + " added to web monitor");
                    } else {
                        out.println("Client url added already");
                    }
                }catch(Exception e) {
                    reportError("Cannot add url to web monitor URL=" + url + ";" + id + ";" + emails, out, e);
                }
                //clear
                id = "";
                url = "";
                email1 = "";
                email2 = "";
                email3 = "";
            }
        }
        out.println("<form method=\"get\">");
        out.println("<TABLE border=0>");
        // The hidden fields echo the values being shown, so the next SUBMIT compares the edited
        // fields against them. Every value is escaped because it sits inside a quoted attribute.
        out.println("<INPUT type=hidden name=\"action\" value=\"submitclient\">" +
                    "<INPUT type=hidden name=\"oldurl\" value=\"" + escapeHtml(url) + "\">" +
                    "<INPUT type=hidden name=\"oldid\" value=\"" + escapeHtml(id) + "\">");
        out.println("<TR><TD>clientid</TD><TD><INPUT name=\"client\" value=\"" +
            escapeHtml(id) + "\" size=\"30\"></TD>" +
            "<TD><INPUT TYPE=\"SUBMIT\" NAME=\"SHOW\" VALUE=\"SHOW\"></TD>" +
            "</TR>");
        out.println("<TR><TD>url</TD><TD><INPUT name=\"url\" value=\"" + escapeHtml(url) + "\" size=\"30\"></TD><TD></TD></TR>");
        out.println("<TR><TD>clientemail1</TD><TD><INPUT type=\"text\" name=\"clientemail1\" value=\"" + escapeHtml(email1) + "\" size=\"30\"></TD><TD></TD></TR>");
        out.println("<TR><TD>clientemail2</TD><TD><INPUT type=\"text\" name=\"clientemail2\" value=\"" + escapeHtml(email2) + "\" size=\"30\"></TD><TD></TD></TR>");
        out.println("<TR><TD>clientemail3</TD><TD><INPUT type=\"text\" name=\"clientemail3\" value=\"" + escapeHtml(email3) + "\" size=\"30\"></TD><TD></TD></TR>");
        out.println("<TR><TD><INPUT TYPE=\"SUBMIT\" NAME=\"SUBMIT\" VALUE=\"SUBMIT\"></TD>" +
                "<TD><INPUT TYPE=\"SUBMIT\" NAME=\"CLEAR\" VALUE=\"CLEAR\"></TD>" +
                "</TR>");
        out.println("</TABLE></FORM>");
    }

    /**
     * Sends a fixed test message from the agent's hostMailAddress property to the entered address,
     * then redraws the form with that address filled in. An empty address only draws the form.
     */
    private void doTestEmail(HttpServletRequest request, PrintWriter out, HttpSession session) {
        if(management == null)
            return;
        String email = request.getParameter("testemailaddress");
        if(email == null) {
            email = "";
        }
        if ( ! email.equals("")) {        //submitting new info
            try {
                String hostMailAddress = management.getProperty("hostMailAddress");
                management.sendMessage(hostMailAddress, email, "Testing Acme and the S.M.T.P. mail server",
                                   "This is a test message sent by Hooli from Acme WebWatcher");
                out.println("<BR> Test email sent");
            }catch(Exception e) {
                reportError("Cannot sent test email to " + email, out, e);
            }
        }

        out.println("<form method=\"get\">");
        out.println("<TABLE border=0>");
        out.println("<INPUT type=hidden name=\"action\" value=\"testemail\">");
        out.println("<TR><TD>emailaddress</TD><TD><INPUT name=\"testemailaddress\" value=\"" +
            escapeHtml(email) + "\" size=\"30\"></TD>" +
            "<TD><INPUT TYPE=\"SUBMIT\" NAME=\"SUBMIT\" VALUE=\"SUBMIT\"></TD>" +
            "</TR>");
        out.println("</TABLE></FORM>");
    }

    /**
     * Locate the java rmi client for an object.
     */
  protected Object findRemoteObject(String name) {
    String rmiUrl = "rmi://" + agentIP + ":" + agentPort + "/" + name;
                Object r = null;
    try {
        r = Naming.lookup(rmiUrl);
    }catch (Exception e) {
        if(DEBUG) e.printStackTrace();
    }
    return r;
  }


     /**
     * Called by the web server when servlet is ready to take requests.
     */
  public void init(ServletConfig config) throws ServletException  {
    super.init(config);

    if(DEBUG) {
        System.out.println("Initialising Wizard Servlet");
        Enumeration paramNames = getInitParameterNames();
        String param;
        while(paramNames.hasMoreElements()) {
            param = (String) paramNames.nextElement();
            System.out.println("Info: init parameter " + param + "=" + getInitParameter(param));
        }
    }
    this.imgDir = getInitParameter("imgDir");

    this.managementUrl = getInitParameter("managementUrl");
    if(managementUrl == null) {
        this.managementUrl = "/monitor/management";
    }
    this.wizardUrl = getInitParameter("wizardUrl");
    if(wizardUrl == null) {
        this.wizardUrl = "/monitor/wizard";
    }

    agentIP = getInitParameter("agentIP");
    if (agentIP == null) {
        agentIP = "localhost";
    }

    String p = getInitParameter("agentPort");
    if (p != null) {
    // A non-numeric agentPort throws NumberFormatException out of init.
    agentPort = Integer.parseInt(p);
    } else {
    agentPort = 1099;
    } 

    try {
      // The factory class is loaded by reflection. If it is absent, or a socket factory is already
      // set for the JVM, the Throwable catch swallows the failure and RMI keeps its default
      // sockets.
      RMISocketFactory factory =
        (RMISocketFactory)Class.forName (
          "sun.rmi.transport.proxy.RMIHttpToPortSocketFactory"
        ).newInstance();
      if (factory != null)
        RMISocketFactory.setSocketFactory (factory);
    } catch (Throwable t) {
      if(DEBUG) System.out.println("Cannot use custom sockets: " + t);
    }
    // Connects at startup. On failure the handle stays null and the first request retries.
    rmiConnect();

    System.out.println("Wizard servlet running.");

  }


    private void printPageHeader(PrintWriter out) {
        out.println("<CENTER><FONT SIZE=+1>Acme-WebMonitor wizard</FONT>");
        // The navigation links are built from the configurable wizard and management URLs.
        out.println("<P><A HREF=\"" + wizardUrl + "\">wizard</A> | ");
        out.println("<A HREF=\"" + managementUrl + "\"> management </A> | ");
        out.println("<A HREF=\"" + wizardUrl + "?action=testemail\">test email</A></P></CENTER>");
        out.println("<HR>");
    }





    private void promptAdminLogin(HttpServletRequest request, PrintWriter out) {
        // Posts user and password back to the wizard with action=login, which are the parameters
        // doLogin reads.
        out.println("Please log in first: <FORM ACTION=\"" + wizardUrl + "\" METHOD=\"POST\">" +
            "<INPUT type=\"hidden\" name=\"action\" value=\"login\">");
        out.println("<TABLE BORDER=0 CELLSPACING=4 COLS=2>");
        out.println("<TR><TD><B>Username</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"user\" SIZE=15>" +
                    "</TD></TR>");
        out.println("<TR><TD><B>Password</TD><TD><INPUT TYPE=\"PASSWORD\" NAME=\"password\" SIZE=15>" +
                    "</TD></TR>");
        out.println("<TR><TD> </TD><TD><INPUT TYPE=\"SUBMIT\" NAME=\"Submit\" " +
                    "VALUE=\"Submit\" SIZE=15></TD></TR>");
        out.println("</TABLE>");
    }



    /**
     * Reports an error to the browser.
     */
    public void reportError(String doing, PrintWriter out, Exception e) {
    // Closes up to three enclosing tables so the message is shown outside any table the handler
    // had opened.
    out.println("</TABLE></TABLE></TABLE><PRE>");
    out.println("An error has occured: \n" + escapeHtml(doing) + "\n");
    if(DEBUG) e.printStackTrace();
    out.println("</PRE>");
    // Dropping the handle makes the next doGet reconnect before dispatching.
    management = null;
    out.println("<BR>Please, try to <A HREF=\"" + wizardUrl + "?action=reconnect\">reconnect</A> to the agent.");
    out.println("<P><P><HR><FONT SIZE=-1>Send an <A HREF=\"" + FEEDBACK_URL +
            "\">issue report</A> (use a valid email address to request a password).</FONT>");
    }

    /**
     * Escapes text for output inside HTML content or attribute values.
     */
    private static String escapeHtml(String text) {
        // Null passes through as null. For example, a<b"c becomes a&lt;b&quot;c, so the text fits
        // inside content or a double-quoted attribute.
        if(text == null)
            return null;
        StringBuffer sb = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

 /**
     * Connect to the management via RMI
     */
  public void rmiConnect() {

    try {
        // "same-jvm" takes the handle from the in-process agent singleton instead of an RMI
        // lookup.
        if("same-jvm".equals(agentIP)) {
            management = WebMonitorAgent.Instance().getManagement();
        }else {
    management = (Management) findRemoteObject("WebMonitorAgent/Management");
        }
        if (management == null) {
            System.out.println("Cannot find the monitoring agent.");
        }
    } catch (Throwable e)  {
        if(DEBUG) e.printStackTrace();
            management = null;
        System.out.println("Cannot find the monitoring agent.");
    }
  }

}
