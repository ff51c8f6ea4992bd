/*
 * Checks that StartMonitorServlet, deployed at /start with an iniFile parameter taken from an
 * AgentProcess, starts that agent's monitor, and that stopping the container shuts the monitor
 * down and writes the shutdown to both logs.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import obnelio.StartMonitorServlet;

public class StartMonitorServletTest
{
	@Test
	public void containerStartsAndStopsTheAgent() throws Exception
	{
		AgentProcess agent = new AgentProcess();
		Container container = new Container().servlet(StartMonitorServlet.class, "/start", "iniFile", Container.ini(agent));
		container.start();
		Management management = agent.management();
		assertTrue(management.isAlive());
		// between two cycles the monitor thread reports #-1 for an instant
		assertTrue(AgentProcess.waitFor(() -> management.getProgress().contains("monitoring url #0 out of 0 urls"), 5000));

		container.stop();
		assertTrue(agent.read("agent.log").contains("Shutdown ordered by system"));
		assertTrue(agent.read("alarms.log").contains("WebMonitor is shut down by system"));
		// Progress is still read after the stop and must show #-1 rather than a url index.
		assertTrue(management.getProgress().contains("monitoring url #-1"));
	}
}
