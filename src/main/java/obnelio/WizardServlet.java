/*
 * A servlet runs a setup wizard for a monitoring agent. It reaches the agent over RMI, or in the
 * same JVM when agentIP is "same-jvm". doGet reads the "action" parameter and sends each request
 * to doStep1 (a form for the site URL, email, pager and two opt-ins), doStep2 (stores the email
 * and pager, registers the URL, asks for the SMTP host) or doFinish (sends a test mail, registers
 * the contact, saves the configuration, shows the result). The session carries the email, pager,
 * site URL and SMTP host between requests, so step 2 must run before finish. The shared management
 * field holds the agent stub, and reportError sets it to null so the next request reconnects.
 */
package obnelio;

import com.dalleza.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import uk.co.peltatro.webmonitor.Kobby;
import uk.co.peltatro.webmonitor.Management;
import uk.co.peltatro.webmonitor.WMLicense;
import uk.co.peltatro.webmonitor.WebMonitorAgent;

public class WizardServlet extends javax.servlet.http.HttpServlet {
    /**
     * Linked from the issue-report line that reportError writes.
     */
    static final String FEEDBACK_URL = "http://bugs.example/enter_bug.cgi?product=Webmonitor1";
    static final String WMW1_FEEDBACK_URL = "http://bugs.example/enter_bug.cgi?product=WatchMyWeb";
    static final String WSW1_FEEDBACK_URL = "http://bugs.example/enter_bug.cgi?product=Wsw-package";

	/**
	 * Target of the external registration form that registerWmw writes at the finish step.
	 */
	static final String WMW1_FORMACTION = "http://monitoring.example:8099/servlet/register";

	/**
	 * These image names are appended directly to imgDir with no separator in between, so imgDir
	 * must already end with one for the image path to resolve.
	 */
	static final String BANNER_GIF = "webmonitorlogo.gif";
    static final String YOUR_EMAIL_GIF = "your_email.gif";
    static final String YOUR_WEBSITE_GIF = "your_website.gif";
    static final String EXTERNAL_MONITOR_GIF = "external_monitor.gif";

    /**
     * Stub for the agent's management interface; null means not connected. Page methods check it,
     * and doGet calls rmiConnect again whenever it is null.
     */
    private Management management = null;
    private String agentIP;
    private String imgDir;
    private String managementUrl;
    private String wizardUrl;
    /**
     * Set in init from the agentPort parameter, or 1099 when that parameter is missing.
     */
    private int agentPort;
	/** Set this to 'deployment' before final run */
	public static final boolean DEBUG = !"deployment".equals("deployment");

	/**
	 * @param ignoreErrors if false, a RuntimeException is thrown as soon as
	 * sending the email to one of the recipients fails.
	 */
    public final static void SendMail(String smtpHost,
									  String sender,
									  String [] recipients,
									  String subject,
									  String content,
									  boolean ignoreErrors) {

        // Builds a fresh JavaMail session with no authenticator, so the host must accept mail
        // without a login.
        java.util.Properties props = new java.util.Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.user",sender);
        props.put("mail.smtp.host", smtpHost );
        props.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");

        javax.mail.Session mailSession = javax.mail.Session.getInstance(
			props, null );

		// Each recipient gets its own message and send. With ignoreErrors false, the first failure
		// stops the loop: for three recipients where the second fails, the third is never tried.
		for ( int i = 0 ; i < recipients.length ; i++ ) {
			String recipient = recipients[i];
			try {
				javax.mail.Message msg = new javax.mail.internet.MimeMessage(mailSession);
				msg.setFrom(new javax.mail.internet.InternetAddress(sender));
				msg.setSubject(subject);
				msg.setContent(content, "text/plain");

				msg.addRecipient( javax.mail.Message.RecipientType.TO,
					new javax.mail.internet.InternetAddress(recipient) );

				// send
				javax.mail.Transport.send(msg);
			} catch ( Throwable e ) {
				if (!ignoreErrors)
					throw new RuntimeException("Error while sending email to "+recipient+": "+e);
			}
		}

    }

    /**
     * Returns true only when an agent is connected, the email is non-empty and the agent accepted
     * it. doStep2 registers the URL and sends the subscribe mail only on true.
     */
    private boolean addEmail(
		HttpServletRequest request,
        PrintWriter out,
        HttpSession session) {

		if (management==null)
			return false;

		String email = request.getParameter("email");
        String pager = request.getParameter("pager");

        // An empty email writes an error row and returns before anything is stored in the session
        // or the agent.
        if ((email==null) || "".equals(email)) {
            out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");
            out.println("<TR valign=middle>");
            out.println(new StringBuffer("<TD><IMG height=80 src=\"").append(imgDir).
                        append(YOUR_EMAIL_GIF).append("\" width=80></TD>").toString());
            out.println("<TD><font color=red>You need to give an email address. Go back to step 1 to fill the email address field.</font></TD></TR>");
			return false;
		}
        // A blank alert recipient falls back to the email, so the stored recipient list is never
        // empty from here on.
        if (pager == null || "".equals(pager))
            pager = email;

        // Read later by registerEmail as the sender, by registerWmw and by the background mail
        // thread.
        session.putValue("webmonitor.wizard.email", email);

        try {
			management.setProperty("ourAddress", email);
        } catch (RemoteException ex1) {
            // reportError also clears management, so the next request reconnects to the agent.
            reportError("An error occured. Cause: "+ex1.getMessage(),out,ex1);
            return false;
        }
        if (pager!=null) {
			// Make sure the email is not put twice in the list of
			// recipients if the pager is the same as the email
			if ( email==null || "".equals(email) || (email.equals(pager)) || "".equals(pager)) {
				session.putValue("webmonitor.wizard.pager", pager);
			} else {
				session.putValue("webmonitor.wizard.pager", email+";"+pager);
			}
		}

		return true;
    }

    private void addUrl(
		HttpServletRequest request,
        PrintWriter out,
        HttpSession session) {

		if (management==null)
			return;

		String siteUrl = request.getParameter("siteUrl");

        if (siteUrl != null) {
            // The URL is stored before the agent call, so registerWmw still sees it even if
            // registration fails.
            session.putValue("webmonitor.wizard.siteUrl", siteUrl);
            String pager = (String)session.getValue("webmonitor.wizard.pager");
            try {
                // The alert recipient passed here is the combined list that addEmail stored, so
                // addEmail must run first. The other arguments go to the agent unchanged.
                management.addUrl(0L, siteUrl, "", "you", 1, 3, 30,
                                  pager, 0, "", "", "");
            } catch (Exception ex) {
				out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");
				out.println("<TR vAlign=middle>");
				out.println(new StringBuffer("<TD><IMG height=80 src=\"").append(imgDir).
						append(YOUR_WEBSITE_GIF).append("\" width=80></TD>").toString());
				out.println("<TD><font color=red>A problem occurred while registering your site. Check the url syntax.</font></TD></TR>");

            }
        }
    }


    /**
     * registerEmail runs first because it sends the test mail and stores the SMTP host that the
     * background mail in sendUsingWebMonitor reads. saveProperties follows so the new contact is
     * saved. If registerEmail reports an error, management is cleared and the save is skipped.
     */
    private void doFinish(HttpServletRequest request,
                          PrintWriter out, HttpSession session) {
        printPageHeader(out,3,2);
        out.println("<TABLE border=0 width=550 valign=\"top\" cellpadding=\"8\" cellspacing=\"0\">");
        out.println("<TBODY>");
        registerEmail(request,out,session);
        sendUsingWebMonitor(session);
        saveProperties(request, out);
        printFinalPage(out);
        registerWmw(out,session);
        out.println("</TBODY></TABLE>");
    }




    // The wizard page to show is selected by the "action" request parameter.
    public void doGet( HttpServletRequest  request,
					   HttpServletResponse response ) throws ServletException, IOException {

        // Creates a session on the first visit so that values from earlier steps are there on
        // later requests.
        HttpSession session = request.getSession(true);
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\">");

        // A missing action means a first visit and shows step 1. If reading the parameter throws,
        // "none" matches no branch, so only the empty page shell is written.
        String action=null;
        try {
            action = request.getParameter("action");
            if (action==null)
                action = "step1";
        } catch (Exception ex) {
            action = "none";
        }

        out.println("<title>WebMonitor 1.1 Wizard</title></head><body bgcolor=white>");

        // When the connection succeeds, the action is forced to step1, so a reconnect always
        // restarts the wizard.
        if (management == null || action.equals("reconnect")) {
            rmiConnect();
            if (management == null) {
                out.println(
                    new StringBuffer(
                        "<FONT COLOR=red> <BR>Could not find monitor agent. <BR> Should be running on:<BR>").
                        append(agentIP).
                        append(":").
                        append(agentPort).
                        append("</FONT>").
                        toString());
                out.println(
                    new StringBuffer(
                        "<BR>Try to <A HREF=\"").
                        append(wizardUrl).
                        append("?reconnect\">reconnect</A> to the agent."
							  ).
						  toString());

                out.println("</BODY></HTML>");
                // Returns before routing, so no step runs without an agent.
                return;
            } else {
				action = "step1";
			}
        }

        if (action.equals("step1")) {
			doStep1( request, out, session );
		} else if ("step2".equals( action ) ) {
			doStep2( request, out, session );
        } else if ("finish".equals( action ) ) {
			doFinish( request, out, session );
		}

		out.println("</body></html>");
        out.close();
    }



	private void doStep1(HttpServletRequest request,
                       PrintWriter out,
                       HttpSession session) {
		// Writes "Step 1 of 2".
		printPageHeader(out,1,2);

		printWizardPage1(out);
		// Adds the hidden action "step2" and closes the form that printWizardPage1 opened.
		printWizardNext(out,1,2);
	}

	private void doStep2(HttpServletRequest request,
                       PrintWriter out,
                       HttpSession session) {
		printPageHeader(out,2,2);

		// Opens the outer table that the result rows of addEmail and addUrl are written into.
		out.println("<TABLE border=0 width=550 valign=\"top\" cellpadding=\"8\" cellspacing=\"0\">");
		out.println("<TBODY>");

		if (addEmail(request,out,session)) {
			addUrl(request,out,session);
			sendRegistrationEmail(request,session);
		}
		// A checkbox is sent only when it is ticked. The flag stays in the session until
		// registerWmw reads it at the finish step.
		if (request.getParameter("wmwRegister") != null) {
			session.putValue("watchmyweb.register","true");
		}
		// printWizardPage2 closes the outer table before it opens its form, then opens a new
		// table, which the next line closes.
		printWizardPage2(request,out,session);

		out.println("</TBODY></TABLE>");
		printWizardNext(out,2,2);
	}


    protected Object findRemoteObject(String name) {
        String agentName =
            new StringBuffer("rmi://").
            append(agentIP).
            append(":").
            append(agentPort).
            append("/").
            append(name).
            toString();

        try {
            return Naming.lookup(agentName);
        } catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
            return null;
        }
    }

	public void init( ServletConfig config ) throws ServletException {
		super.init(config);

		try {
			if (DEBUG) {
				System.out.println("Initialising Wizard Servlet");

				for ( Enumeration names = getInitParameterNames() ; names.hasMoreElements() ; ) {
					String name = (String) names.nextElement();
					String value = getInitParameter(name);
				    System.out.println("Info: init parameter "+name+"="+value);
				}
			}

			// The parameters are read in order. If an agentPort that is not a number makes
			// parseInt throw, the outer catch leaves agentPort at 0 and skips rmiConnect.
			imgDir = getInitParameter("imgDir");
			managementUrl = getInitParameter("managementUrl");
			if (managementUrl == null) {
				managementUrl = "/monitor/management";
			}
			
			wizardUrl = getInitParameter("wizardUrl");
			if (wizardUrl == null) {
				wizardUrl = "/monitor/wizard";
			}
			
			agentIP = getInitParameter("agentIP");
			if (agentIP == null) {
				agentIP = "localhost";
			}

			String agentPortStr = getInitParameter("agentPort");
			if (agentPortStr != null) {
				agentPort = Integer.parseInt(agentPortStr);
			} else {
				agentPort = 1099;
			}

			// Loads an optional socket factory by reflection. If the class is missing or a factory
			// is already set for the JVM, this is only logged in DEBUG and the default sockets
			// stay in use.
			try {
				java.rmi.server.RMISocketFactory sf;
				sf = (java.rmi.server.RMISocketFactory)
					Class.forName("sun.rmi.transport.proxy.RMIHttpToPortSocketFactory").newInstance();
					if (sf != null)
						java.rmi.server.RMISocketFactory.setSocketFactory(sf);
			} catch (Throwable e) {
				if (DEBUG) System.out.println("Cannot use custom sockets: "+e);
			}

			// A failed connection here does not stop the servlet: management stays null and doGet
			// tries again on the first request.
			rmiConnect();
			System.out.println("Wizard servlet running.");
		} catch (Throwable ex) {
			System.err.println("Wizard servlet could not start.");
			ex.printStackTrace(System.err);
		}
	}


    /**
     * Links to managementUrl, which defaults to "/monitor/management" when the init parameter is
     * missing.
     */
    private void printFinalPage(PrintWriter out) {

		out.println("<tr><td> <hr> </td></tr>");
		out.println("<tr><td>");
		out.println("<h3>Installation complete.</h3>");
		out.println("The web monitor is now up and running. "+
					"<br>Check that you have received the test email in you mailbox. <p>");

		out.println("You can configure the more advanced settings and see the if your site is running on");
		out.println("your site at the url " +
					"<a href=\"" + managementUrl + "\">" +
					managementUrl + "</a> <br>");

		out.println("Use user name = admin and password = admin to login when requested, the password can be changed later on");
		out.println("</td></tr>");


	}



    private void printPageHeader(PrintWriter out, int step, int total) {
        out.println(new StringBuffer("<p align=\"center\"><IMG height=60 src=\"").append(imgDir).
                    append(BANNER_GIF).append("\" width=468></p>").toString());
		out.println("<h2>WebMonitor installation wizard</h2>");
		// doFinish passes step 3 of 2, so the finish page shows no step line.
		if (step <= total)
			out.println( "<h3>Step "+step+" of "+total+"</h3>" );
	}

	/**
	 * For step 1 of 2 this emits the hidden action "step2", and for step 2 it emits "finish". It
	 * then closes the form that the page printer opened.
	 */
	private void printWizardNext(PrintWriter out, int step, int total) {
		out.println("<BR>");
		if (step < total) {
			out.println(
				new StringBuffer("<input type=\"hidden\" name=\"action\" value=\"step")
				.append(step+1).append("\">").toString());

			out.println("<CENTER><INPUT type=\"submit\" name=\"Submit\" value=\"Next &gt;\"></CENTER>");
		} else {
			out.println("<input type=\"hidden\" name=\"action\" value=\"finish\">");
			out.println("<CENTER><INPUT type=\"submit\" name=\"Submit\" value=\"Finish\"></CENTER>");
		}

		out.println("</FORM>");
	}

    private void printWizardPage1(PrintWriter out) {
		if (management==null)
			return;

		out.println("<p>Use this wizard to setup quickly your monitor the first time you use it.</p>");

		// A GET form with no action attribute, so it submits back to this servlet's own URL.
		out.println("<form method=\"get\">");

        out.println("<TABLE border=0 width=550 valign=\"top\" cellpadding=\"8\" cellspacing=\"0\">");
        out.println("<TBODY>");

        out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");

        out.println("<TR vAlign=middle>");
        out.println(new StringBuffer("<TD><IMG height=80 src=\"").append(imgDir).
                    append(YOUR_WEBSITE_GIF).append("\" width=80></TD>").toString());

        out.println("<TD>Enter your web site url here, for example:");
        out.println("http://www.mysite.com <br> <INPUT name=\"siteUrl\" value=\"http://\" size=\"30\">");
        out.println("<P><FONT color=teal>This is the address of the web site that you want to monitor.");
        out.println("<BR>The site can be either on your intranet or");
        out.println("on the internet, the only requirement is that your computer needs to");
        out.println("have a permanent connection to the site.</FONT> </P></TD></TR>");


		// Separator
        out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");

        out.println("<TR vAlign=middle>");
        out.println(new StringBuffer("<TD><IMG height=80 src=\"").append(imgDir).
                        append(YOUR_EMAIL_GIF).append("\" width=80></TD>").toString());
        out.println("<TD><P>Enter your email address, for example: john@mycompany.com <BR>");
        out.println("<INPUT type=\"text\" name=\"email\" value=\"\" size=\"30\"> <BR>");
        out.println("<FONT color=teal>This is the address where you will receive copies of the alerts and");
        out.println("information about WebMonitor if you subscribe to our mailing list.</FONT>");

        out.println("<P>Enter the recipient for alarm messages, for example:");
        out.println("alerts@mycompany.com <BR> <INPUT type=\"text\" name=\"pager\" value=\"\" size=\"30\"> ");
        out.println("</P><FONT color=teal>This is the address where you will receive the alerts of your");
        out.println("site. Leave it blank if it is the same as you email address.<BR>");
        out.println("Tip: you can use a pager, a fax or other devices if they have an email address.</FONT> </TD></TR>");

		// Separator
        out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");

        out.println("<TR vAlign=middle>");
        out.println(new StringBuffer("<TD><IMG height=80 src=\"").append(imgDir).
                    append(EXTERNAL_MONITOR_GIF).append("\" width=80></TD>").toString());

        // Both checkboxes start ticked, so the registration and subscribe steps run unless the
        // user unticks them.
        out.println("<TD><INPUT CHECKED name=\"wmwRegister\" type=\"checkbox\">Register to WatchMyWeb and have");
        out.println("your web site monitored 24x7x. Best of all, the registration is free!");
        out.println("<P><FONT color=teal>WatchMyWeb provides external monitoring services for your web");
        out.println("site. </FONT></P>");
        out.println("<INPUT CHECKED name=\"subscribeMailingList\" type=\"checkbox\">Subscribe to the WebMonitor mailing list to receive product update alerts and announcements.</TD></TR>");

		// Separator
        out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");

        out.println("</TBODY></TABLE>");
    }

    private void printWizardPage2(HttpServletRequest request,
								  PrintWriter out,
								  HttpSession session) {

		if (management==null)
			return;

        // Closes the table that doStep2 opened so the form can start outside it.
        out.println("</TBODY></TABLE>");
		out.println("<form method=\"get\">");

        out.println("<TABLE border=0 width=550 valign=\"top\" cellpadding=\"8\" cellspacing=\"0\">");
        out.println("<TBODY>");

        out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");


        out.println("<TR vAlign=middle>");
        out.println(new StringBuffer("<TD><IMG height=80 src=\"").append(imgDir).
					append(YOUR_EMAIL_GIF).append("\" width=80></TD>").toString());
        // smtpHost is the only field on this page, and registerEmail reads it at the finish step.
        out.println("<TD><P>Enter the name of the outgoing mail server (SMTP) <br> <INPUT type=\"text\" name=\"smtpHost\" value=\"localhost\" size=\"30\"> ");
        out.println("</P><FONT color=teal>You should receive a test email in you mailbox if this property is set properly. <BR>");
        out.println("Tip: Look for the SMTP server name in your mail reader settings, it should look like smtp.myprovider.com</FONT> <BR>");
        out.println("</FONT> </TD></TR>");

		// Separator
        out.println("<tr><td colspan=\"2\"> <hr> </td></tr>");

    }

    private void registerEmail(HttpServletRequest request, PrintWriter out, HttpSession session) {

        // Falls back to the host stored in the session, which sendRegistrationEmail may have
        // filled from the agent's own mail host.
        String smtpserver = request.getParameter("smtpHost");
        if (smtpserver==null)
			smtpserver = (String) session.getValue("webmonitor.wizard.smtpHost");

		String sender = (String) session.getValue("webmonitor.wizard.email");
        String pager = (String) session.getValue("webmonitor.wizard.pager");

        // With no email stored, the alert recipient list is used as the sender.
        if (sender == null || "".equals(sender))
            sender = pager;

        try {
			// The combined list is split on ";" so that each address gets its own message. A
			// failure throws a RuntimeException, which the catch below turns into an error row.
			SendMail(
				smtpserver,sender,
				StringUtils.toStringArray(pager, ";"),
				"Test for WebMonitor",
				"Just testing your smtp server. \n" +
				"If you are reading this message, it means that everything works well " +
				"and you should be able to receive alarms.\n\n" +
				"Thanks for using Examplesoft WebMonitor.",
				false
			);
		} catch (Throwable ex2) {
			if (WebMonitorAgent.DEBUG) {
				System.out.println("sender = "+sender);ex2.printStackTrace();
			}
            out.println("<tr><td> <hr> </td></tr>");
			out.println("<TR vAlign=middle>");
			out.println(new StringBuffer("<TD><font color=red>A problem occurred while sending a test email (").
					   append(escapeHtml(ex2.getMessage())).
					   append("). This means that you will not be able to receive emails. Please go back to step 2 and try to select a new value for the smtp provider.</font></TD></TR>").toString());

			// Returns without registering the contact, so the agent keeps no recipient whose test
			// mail failed.
			return;
		}

        try {
            // The host is stored only after a successful send, in the session, as the agent's mail
            // host and on the new contact.
            session.putValue("webmonitor.wizard.smtpHost",smtpserver);
			management.setProperty("hostMailAddress",smtpserver);
            management.addKobby(Kobby.LIVE_CONTACT,"you",pager,smtpserver);
        } catch (Exception ex1) {
			if (DEBUG) {
				ex1.printStackTrace();
			}
            // reportError clears management, so saveProperties in doFinish then skips saving.
            reportError("Error adding email to monitor.",out,ex1);
        }
    }

    private void registerWmw(PrintWriter out, HttpSession session) {

        // Set by doStep2 only when the registration checkbox was ticked.
        if (session.getValue("watchmyweb.register") != null) {
            String email = (String)session.getValue("webmonitor.wizard.email");
            String url   = (String)session.getValue("webmonitor.wizard.siteUrl");

            out.println("<tr><td> <hr> </td></tr>");
            // The form opens in a separately named window, so the wizard page stays open.
            out.println("<TR vAlign=middle> <form method=\"get\" action=\""+WMW1_FORMACTION+"\" target=\"wmwRegistration\" >");
            out.println("<TD>You have asked to register to the WatchMyWeb service. <BR>");
            // The email and URL came from user input, so they are escaped before being placed
            // inside double-quoted attribute values.
            out.println("<input type=\"hidden\" name=\"operation\" value=\"email-url\">"+
                        "<INPUT NAME=\"email\" TYPE=HIDDEN VALUE=\"" + escapeHtml(email)+"\">"+
						"<input NAME=\"url\" TYPE=HIDDEN VALUE=\""+escapeHtml(url)+"\">");
            out.println("Click <input type=\"submit\" name=\"Submit\" value=\"here\"> to complete your registration </TD></form></TR>");
        }
    }

    /**
     * Escapes text so that it can be written inside HTML markup or attribute values.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
    * Report an error to the user
    */
    public void reportError(String message, PrintWriter out, Exception ex) {
        // Closes up to three enclosing tables so the error text is not laid out inside the
        // wizard's table markup.
        out.println("</TABLE></TABLE></TABLE><PRE>");
        out.println("An error has occured: \n"+message+"\n");
        if (DEBUG)
            ex.printStackTrace();
		out.println("</PRE>");
		// Dropping the stub makes doGet reconnect on the next request.
		management = null;
        out.println(
            new StringBuffer(
                "<BR>Please, try to <A HREF=\"").
                append(wizardUrl).
                append("?reconnect\">reconnect</A> to the agent."
					  ).
			toString());

        out.println(
            "<P><P><HR><FONT SIZE=-1>Send an <A HREF=\"" +
            FEEDBACK_URL +
            "\">issue report</A> " +
            "(use a valid email address to request a password).</FONT>");
    }

    /**
     * The special host "same-jvm" takes the agent from the in-process WebMonitorAgent singleton
     * instead of looking it up over RMI. Any failure leaves management null.
     */
    public void rmiConnect() {
        try {
            if ("same-jvm".equals(agentIP)) {
                management = WebMonitorAgent.Instance().getManagement();
            } else {
                management = (Management) findRemoteObject("WebMonitorAgent/Management");
            }

            if (management==null) {
                System.out.println("Cannot find the monitoring agent.");
            }
        } catch (Throwable ex) {
			if (DEBUG)
				ex.printStackTrace();
			management = null;

            System.out.println("Cannot find the monitoring agent.");
        }
    }

    /**
     * Asks the agent to save its configuration. This runs after registerEmail in doFinish so the
     * newly added contact is saved.
     */
    private void saveProperties(HttpServletRequest request,PrintWriter out) {
		if (management==null)
			return;
        try {
            management.saveConfiguration();
        } catch (Exception ex1) {
            reportError("Error saving configuration.",out,ex1);
        }
    }

    /**
     * Sends in a new thread so the page does not wait for SMTP. The sender and host are read from
     * the session when the thread runs, not when this is called, and failures are ignored.
     */
    private void sendEmail(final HttpSession session,
						   final String[] recipients,
						   final String subject,
						   final String content) {

        new Thread() {
            public void run() {
				String sender = (String) session.getValue("webmonitor.wizard.email");
				if (sender == null || "".equals(sender))
					sender = (String) session.getValue("webmonitor.wizard.pager");

				SendMail(
					(String)session.getValue("webmonitor.wizard.smtpHost"),
					sender,
					recipients,
					subject,
					content,
					true
				);
            }
        }.start();
    }

    private void sendRegistrationEmail(HttpServletRequest request,HttpSession session) {
        try {
            if (request.getParameter("subscribeMailingList")!=null) {
                // The subscribe address comes from an agent property.
                String rec = management.getProperty("system.wm1subscribeList.email");
				// the smtp host is asked for after this step: until then, the agent's one
				if (session.getValue("webmonitor.wizard.smtpHost") == null)
					session.putValue("webmonitor.wizard.smtpHost", management.getProperty("hostMailAddress"));
				sendEmail(
					session,
					new String[] {rec},
					"subscribe",
					"subscribe "+session.getValue("webmonitor.wizard.email")
				);
            }
		} catch (RemoteException ex) {}
    }

    private void sendUsingWebMonitor(HttpSession session) {
        try {
			// The notice mail is sent only when the license check reports a shareware copy. It
			// goes to an address taken from an agent property.
			if (WMLicense.isShareware()) {
				String rec = management.getProperty("system.wm1copy.email");
				sendEmail(session,new String[] {rec},"New user","Yes, i'm using WebMonitor 1.1.1(52)");
			}
		} catch (RemoteException ex) {}
    }
}
