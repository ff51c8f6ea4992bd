/*
 * Starts the monitoring agent inside the servlet container by calling WebMonitorAgent.main with
 * the iniFile init parameter when the servlet is initialised. It shuts the agent down when the
 * container destroys the servlet.
 */
package obnelio;

import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uk.co.peltatro.webmonitor.WebMonitorAgent;

public class StartMonitorServlet extends HttpServlet {

    /**
     * Evaluates to false because the literals are equal, so the init-parameter logging is skipped.
     */
    public static final boolean DEBUG = ! "deployment".equals("deployment");

    public void destroy() {
        // Asks the agent singleton to shut down with reason "system" before the base servlet
        // cleanup.
        WebMonitorAgent.Instance().shutDown("system");
        super.destroy();
    }

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
		doPost(req,res);
	}

	/**
	 * Every request gets an empty body; the servlet's work happens in init and destroy.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
		OutputStream out = res.getOutputStream();
		out.close();
	}

    public void init(ServletConfig config) throws ServletException  {
        super.init(config);

        if(DEBUG) {
            System.out.println("Initialising StartMonitor Servlet");
            Enumeration paramNames = getInitParameterNames();
            String param;
            while(paramNames.hasMoreElements()) {
                param = (String) paramNames.nextElement();
                System.out.println("Info: init parameter " + param + "=" + getInitParameter(param));
            }
        }
        // Null when not configured, and passed as the agent's only argument.
        final String configFile = getInitParameter("iniFile");
        try {
            WebMonitorAgent.main(new String[] { configFile });
        }catch(Throwable e) {
            System.out.println("Could not start the web monitor. Reason: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
