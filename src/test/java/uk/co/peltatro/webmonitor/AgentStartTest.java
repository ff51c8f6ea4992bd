/*
 * Starts the agent as a separate process and checks its startup. The agent must report "Running.",
 * answer over RMI with the monitorName it was given, serve the management page on its web port,
 * save firstRun=false and log the wizard url. With eleven urls the shareware limit must make it
 * exit with status 1 before running. Each test creates its own AgentProcess, and the @After method
 * kills it.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class AgentStartTest
{
	private AgentProcess agent;

	@After
	public void stop() throws Exception
	{
		agent.stop();
	}

	@Test
	public void startsWithRegistryConsoleAndFirstRunWizard() throws Exception
	{
		agent = new AgentProcess().start("monitorName=startTest");
		assertTrue(agent.output.toString(), agent.output.indexOf("Running.") >= 0);
		assertTrue(agent.management().isAlive());
		assertEquals("startTest", agent.management().getProperty("monitorName"));

		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + agent.webPort + "/monitor/management").openConnection();
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream())
		{
			assertTrue(new String(in.readAllBytes()).contains("Web Monitor Management"));
		}
		assertTrue(agent.read("WebMonitor.ini").contains("firstRun=false"));
		// The wizard url can be written after "Running.", so the log is polled for up to 10 s
		// rather than read once.
		assertTrue(AgentProcess.waitFor(() -> agent.read("netscape.log")
				.contains("http://localhost:" + agent.webPort + "/monitor/wizard"), 10000));
	}

	@Test
	public void sharewareStopsPastTenUrls() throws Exception
	{
		agent = new AgentProcess();
		for (int i = 1; i <= 11; i++)
			agent.append("urls.txt", i + ",\"http://localhost:1/" + i + "\",\"\",3,\"c\",1,0,\"\",0,\"\",\"\",\"\"");
		agent.start();
		assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, agent.process.exitValue());
		assertTrue(agent.output.indexOf("cannot monitor more than 10 URLs") >= 0);
		assertFalse(agent.output.indexOf("Running.") >= 0);
	}
}
