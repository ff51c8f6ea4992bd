/*
 * With startMonitor set to auto and an ini from Container.ini, ManagementServlet starts the agent
 * inside the Jetty JVM. WebMonitorAgent.Instance() therefore reaches it directly, and the console
 * page lists it as running.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import obnelio.ManagementServlet;

public class ManagementServletAutoTest
{
	@Test
	public void consoleStartsTheAgentInTheContainersJvm() throws Exception
	{
		// The AgentProcess is never started; it only supplies the home folder and rmiPort written
		// into the ini.
		AgentProcess agent = new AgentProcess();
		Container container = new Container().servlet(ManagementServlet.class, "/monitor/management",
				"startMonitor", "auto", "iniFile", Container.ini(agent));
		Browser web = container.start();
		try
		{
			assertTrue(WebMonitorAgent.Instance().getManagement().isAlive());
			String page = web.get("/monitor/management");
			assertTrue(page.contains("<TR><TD>WebMonitor1.1_live</TD><TD>running</TD></TR>"));
		}
		finally
		{
			// Only the container is stopped here, since the agent runs inside this JVM rather than
			// as a process.
			container.stop();
		}
	}
}
