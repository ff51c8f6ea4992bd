/*
 * Exercises the management console over HTTP against one agent shared by the whole class.
 * @BeforeClass starts a page server whose /down answers 500 and an agent monitoring that url, then
 * logs a Browser in as admin; the later tests reuse that Browser's session cookie. The tests cover
 * login refusal, the POST login form, the status page and acknowledging from it, adding, changing
 * and removing urls, agents and contacts together with the files that store them, property saving,
 * the plain pages, and stopping. Because the agent is shared, tests leave it running and remove
 * what they add.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web console (ManagementServlet) over HTTP, in the agent's internal web server.
 */
public class ConsoleTest
{
	private static Pages pages;
	private static AgentProcess agent;
	private static Browser web;

	@BeforeClass
	public static void startAgent() throws Exception
	{
		pages = new Pages().status("/down", 500);
		agent = new AgentProcess().append("urls.txt", pages.line(1, "/down", 1, "", 0, "")).start();
		web = new Browser("http://localhost:" + agent.webPort);
		// The session cookie kept in web makes every later request through web an admin request.
		assertTrue(web.get("/monitor/management", "action", "login", "user", "admin", "password", "admin").contains("You are logged in."));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		agent.stop();
		pages.stop();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		// A fresh Browser has no session cookie, so it tests the logged-out paths without touching
		// web's session.
		Browser other = new Browser(web.base);
		assertTrue(other.get("/monitor/management", "action", "login", "user", "admin", "password", "wrong")
				.contains("Could not log in, please try again."));
		assertTrue(other.get("/monitor/management", "action", "admin").contains("Please log in first"));
	}

	@Test
	public void loginFormPostsThePassword() throws Exception
	{
		Browser other = new Browser(web.base);
		assertTrue(other.get("/monitor/management", "action", "admin").contains("METHOD=\"POST\"><INPUT type=\"hidden\" name=\"action\" value=\"login\">"));
		assertTrue(other.post("/monitor/management", "action", "login", "user", "admin", "password", "admin").contains("You are logged in."));
	}

	@Test
	public void statusPageListsUrlsAlarmsAndSystemStatus() throws Exception
	{
		String down = pages.url("/down");
		// The url shows with its alarm only after a failed test, so the page is polled until its
		// acknowledge box appears.
		assertTrue(AgentProcess.waitFor(() -> web.get("/monitor/management").contains("NAME=\"acknowledge_" + down + "\""), 20000));
		String page = web.get("/monitor/management");
		assertTrue(page.contains(">" + down + "</a></TD><TD>\n<FONT color=\"#FF0000\"><B>unreachable</B>"));
		assertTrue(page.contains("<TR><TD>WebMonitor1.1_live</TD><TD>running</TD></TR>"));
		assertTrue(page.contains("<TR><TD>Internal status</TD><TD>No internal problem, all OK.</TD></TR>"));

		// Ticking acknowledge_<url> removes the alarm, so the -alarms listing no longer names the
		// url.
		assertTrue(web.get("/monitor/management", "action", "acknowledge", "acknowledge_" + down, "on", "acknowledgeBy", "web")
				.contains("Acknowledge alarm on " + down));
		assertFalse(agent.mgt("-alarms").contains(down));
	}

	@Test
	public void settingsChangeUrlsAgentsAndEmails() throws Exception
	{
		String site = pages.url("/site");
		assertTrue(web.get("/monitor/management", "action", "addurl", "url", site, "client", "LOCALHOST", "actionlevel", "3",
				"email", "", "contentaction", "0", "keyword", "", "urluser", "", "urlpwd", "").contains("Url added to web monitor."));
		assertTrue(web.get("/monitor/management").contains(">" + site + "</a>"));
		assertTrue(web.get("/monitor/management", "action", "changeurl", "url", site).contains("name=\"url\" value=\"" + site + "\""));
		String applied = web.get("/monitor/management", "action", "applymodifyurl", "url", site, "client", "LOCALHOST", "actionlevel", "3",
				"email", "web@test", "contentaction", "1", "keyword", "KEY", "urluser", "", "urlpwd", "");
		assertTrue(applied.contains("Update contentaction/keyword for " + site));
		assertTrue(applied.contains("Update webmaster email for " + site));
		// The changed email, content action 1 and keyword KEY must reach urls.txt; hasUrlLine
		// skips the IP url field that the monitor fills in.
		assertTrue(agent.hasUrlLine(site, "3,\"LOCALHOST\",3,30,\"web@test\",1,\"KEY\""));
		assertTrue(web.get("/monitor/management", "action", "removeurl", "delete_" + site, "on").contains("Removed url " + site));
		assertFalse(web.get("/monitor/management").contains(">" + site + "</a>"));
		// Removal rewrites urls.txt as well, so the url is gone from both the page and the file.
		assertFalse(agent.read("urls.txt").contains(site));

		assertTrue(web.get("/monitor/management", "action", "addagent", "name", "far", "ipaddress", "localhost", "port", "1")
				.contains("Remote agent added to web monitor."));
		assertTrue(web.get("/monitor/management", "action", "admin").contains("NAME=\"delete_far\""));
		assertTrue(agent.read("agents.txt").contains("\"far\",\"localhost\",1"));
		assertTrue(web.get("/monitor/management", "action", "removeagent", "delete_far", "on").contains("Removed agent far"));
		assertFalse(agent.read("agents.txt").contains("far"));

		assertTrue(web.get("/monitor/management", "action", "addemail", "name", "night", "emailaddress", "night@test",
				"smtphost", "127.0.0.1", "level", "2").contains("Email added to web monitor."));
		// Levels count from 0, so level 2 is listed as the third level.
		assertTrue(web.get("/monitor/management").contains("<LI>Third level: night(night@test); </LI>"));
		assertTrue(agent.read("kobbies.txt").contains("\"night\",\"night@test\",\"127.0.0.1\",2"));
		assertTrue(web.get("/monitor/management", "action", "removeemail", "delete_night", "on").contains("Removed email night"));
		assertFalse(agent.read("kobbies.txt").contains("night"));
	}

	@Test
	public void propertiesAreListedChangedAndSaved() throws Exception
	{
		String setup = web.get("/monitor/management", "action", "setup");
		for (String title : new String[] { "General", "Monitoring", "Alarms", "Performance", "Logging", "Administration",
				"Database", "Web interface", "Expert settings" })
			assertTrue(setup, setup.contains("<FONT SIZE=+1>" + title + "</FONT>"));
		// Option value 60 is labelled 1 hour, so monitorPeriod is in minutes.
		assertTrue(web.get("/monitor/management", "action", "update_monitorPeriod").contains("<OPTION VALUE=60>1 hour</OPTION>"));
		// oldvalue carries the current setting, which the reply echoes; WebMonitor.ini is checked
		// only after saveprops.
		assertTrue(web.get("/monitor/management", "action", "updateprop", "property", "ourAddress", "value", "me@test",
				"oldvalue", "webmonitor@localhost").contains("changed from webmonitor@localhost to me@test"));
		assertTrue(web.get("/monitor/management", "action", "saveprops").contains("Saved configuration."));
		assertTrue(agent.read("WebMonitor.ini").contains("ourAddress=me@test"));
	}

	@Test
	public void externalHelpAndBuyPagesRender() throws Exception
	{
		assertTrue(web.get("/monitor/management", "action", "external").contains("Remote agents"));
		assertTrue(web.get("/monitor/management", "action", "help").contains("Feedback"));
		assertTrue(web.get("/monitor/management", "action", "register").contains("Buy online"));
	}

	@Test
	public void stopRedirectsAndTheAgentExits() throws Exception
	{
		// Stopping would end the shared agent, so this test starts its own and kills it in finally
		// even if an assertion fails.
		AgentProcess stopped = new AgentProcess().start();
		try
		{
			Browser console = new Browser("http://localhost:" + stopped.webPort);
			console.get("/monitor/management", "action", "login", "user", "admin", "password", "admin");
			// The stop action only shows a confirmation form whose button sends dostop; dostop
			// answers with a 302 to /docs/stop.html, which is still served while the agent exits.
			assertTrue(console.get("/monitor/management", "action", "stop").contains("value=\"dostop\""));
			console.get("/monitor/management", "action", "dostop");
			assertEquals(302, console.status);
			assertTrue(console.location.endsWith("/docs/stop.html"));
			assertTrue(console.get("/docs/stop.html").contains("WebMonitor is stopping"));
			assertTrue(stopped.process.waitFor(30, TimeUnit.SECONDS));
		}
		finally
		{
			stopped.stop();
		}
	}
}
