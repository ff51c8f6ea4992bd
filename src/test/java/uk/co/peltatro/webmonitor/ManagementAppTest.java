/*
 * Runs ManagementApp commands through agent.mgt against one agent shared by every test. That agent
 * is started in @BeforeClass with two urls whose pages answer 500, and stopped in @AfterClass.
 * Because the agent and its files are shared, each test uses its own urls, contacts and agent
 * names, or removes what it adds. Results are checked in the command output and in the agent's
 * urls.txt, kobbies.txt, agents.txt and WebMonitor.ini. Two tests call ManagementAppRun directly
 * instead: one against a second agent on port 1099, one against a port where nothing listens.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every command of ManagementApp against one running agent on the text database.
 */
public class ManagementAppTest
{
	private static Pages pages;
	private static AgentProcess agent;

	@BeforeClass
	public static void startAgent() throws Exception
	{
		// Both pages answer 500, so both urls fail and raise alarms for the alarms test.
		pages = new Pages().status("/a1", 500).status("/a2", 500);
		agent = new AgentProcess().append("urls.txt", pages.line(1, "/a1", 1, "", 0, ""), pages.line(2, "/a2", 1, "", 0, ""))
				.start("maxAlarmAcknowledgeDelay=1");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		agent.stop();
		pages.stop();
	}

	@Test
	public void alarms() throws Exception
	{
		String a1 = pages.url("/a1");
		String a2 = pages.url("/a2");
		// Checks run in the background, so this polls for up to 20 seconds until both urls have an
		// alarm.
		assertTrue(AgentProcess.waitFor(() -> {
			String alarms = agent.mgt("-alarms");
			return alarms.contains(a1 + ":") && alarms.contains(a2 + ":");
		}, 20000));
		// Acknowledging only a1 must leave a2 active; acknowledge_all then clears a2 and leaves no
		// active alarm.
		agent.mgt("-acknowledge", a1, "ops");
		String alarms = agent.mgt("-alarms");
		assertFalse(alarms.contains(a1));
		assertTrue(alarms.contains(a2));
		assertTrue(agent.mgt("-acknowledge_all", "ops").contains("Alarm on " + a2 + " acknowledged by ops"));
		assertTrue(agent.mgt("-alarms").contains("No active alarm"));
	}

	@Test
	public void urls() throws Exception
	{
		String a1 = pages.url("/a1");
		String u1 = pages.url("/u1");
		String u2 = pages.url("/u2");
		// The test waits until a1 is reported down before expecting FAILURE beside it in the url
		// list.
		assertTrue(AgentProcess.waitFor(() -> agent.mgt("-down").contains(a1), 20000));
		assertTrue(agent.mgt("-printurls").contains(a1 + "    FAILURE"));

		agent.mgt("-addurl", u1, "groupU", "web@test", "0");
		// The extra arguments "1" and "KEY" are stored as the url's content action and key, as the
		// line checked below shows.
		agent.mgt("-addurl", u2, "groupU", "web@test", "1", "KEY");
		String urls = agent.mgt("-printurls");
		assertTrue(urls.contains(u1) && urls.contains(u2));
		String group = agent.mgt("-printclient", "groupU");
		assertTrue(group.contains(u1) && group.contains(u2) && !group.contains(a1));
		assertTrue(agent.hasUrlLine(u2, "1,\"groupU\",3,30,\"web@test\",1,\"KEY\",\"\",\"\""));

		// urlmail replaces the owner email and urlcontent the content settings; both show in u1's
		// stored line.
		agent.mgt("-urlmail", u1, "new@test");
		agent.mgt("-urlcontent", u1, "1", "WORD");
		assertTrue(agent.hasUrlLine(u1, "1,\"groupU\",3,30,\"new@test\",1,\"WORD\",\"\",\"\""));
		agent.mgt("-removeurl", u1);
		assertFalse(agent.mgt("-printurls").contains(u1));
		assertFalse(agent.read("urls.txt").contains(u1));
		assertTrue(agent.read("urls.txt").contains(u2));
	}

	@Test
	public void contacts() throws Exception
	{
		agent.mgt("-addemail", "night", "night@test", "127.0.0.1", "2");
		assertTrue(agent.mgt("-contacts").contains("night"));
		assertTrue(agent.read("kobbies.txt").contains("\"night\",\"night@test\",\"127.0.0.1\",2"));
		agent.mgt("-removeemail", "night");
		assertTrue(agent.mgt("-contacts").contains("No mail account"));
		assertFalse(agent.read("kobbies.txt").contains("night"));
	}

	@Test
	public void agents() throws Exception
	{
		// Nothing listens on this free port, so agent far is expected among the invalid agents.
		int port = AgentProcess.freePort();
		agent.mgt("-addagent", "far", "localhost", String.valueOf(port));
		assertTrue(agent.read("agents.txt").contains("\"far\",\"localhost\"," + port));
		assertTrue(AgentProcess.waitFor(() -> agent.mgt("-invalidagents").contains("far  on  localhost:" + port), 20000));
		agent.mgt("-removeagent", "far");
		assertFalse(agent.read("agents.txt").contains("far"));
		assertFalse(agent.mgt("-status", "full").contains("remote agent far"));
	}

	@Test
	public void configuration() throws Exception
	{
		assertTrue(agent.mgt("-configuration").contains("summarySubject = WebMonitor summary"));
		agent.mgt("-set", "summarySubject", "Weekly");
		assertTrue(agent.mgt("-configuration").contains("summarySubject = Weekly"));
		// -set changes only the running configuration; -saveconfig is what writes it to
		// WebMonitor.ini.
		agent.mgt("-saveconfig");
		assertTrue(agent.read("WebMonitor.ini").contains("summarySubject=Weekly"));
	}

	@Test
	public void status() throws Exception
	{
		assertTrue(agent.mgt("-status", "local").contains("database_alive=true\n url_progress=Monitor web site monitoring url #"));
		assertTrue(agent.mgt("-progress").contains("Indicator of progress Monitor web site monitoring url #"));
		// The thread trace must come back within 30 seconds, include a known thread, and carry no
		// timeout message.
		long start = System.currentTimeMillis();
		String trace = agent.mgt("-traceallthreads");
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertTrue(trace, trace.contains("Thread /main/Monitors/Timeout cleaner"));
		assertFalse(trace, trace.contains("Cannot get trace information (timeout)"));
	}

	@Test
	public void monitorEventsOnTheTextDatabase() throws Exception
	{
		// On the text database the events command answers that no event is recorded.
		assertTrue(agent.mgt("-monitorevents", pages.url("/a1")).contains("No event recorded"));
	}

	@Test
	public void withoutHostAndPortCommandsGoToLocalhost1099() throws Exception
	{
		// A second agent takes 1099, the default port, so ManagementAppRun without -host and -port
		// reaches it. The finally block stops it even when an assertion fails.
		AgentProcess local = new AgentProcess().start("rmiPort=1099");
		try
		{
			String u = pages.url("/local");
			ManagementAppRun.run("-addurl", u, "groupL", "l@test", "0");
			assertTrue(ManagementAppRun.run("-printurls").contains(u));
		}
		finally
		{
			local.stop();
		}
	}

	@Test
	public void wrongPortIsReported() throws Exception
	{
		// Nothing listens on a fresh free port, so the command must report that host:port may be
		// wrong.
		assertTrue(ManagementAppRun.run(AgentProcess.freePort(), "-alarms").contains("please check host:port is correct"));
	}
}
