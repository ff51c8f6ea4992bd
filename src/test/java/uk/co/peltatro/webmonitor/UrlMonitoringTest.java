/*
 * Runs a real agent process against a local Pages server and checks how it reports urls. Each test
 * sets up the pages, writes urls.txt and starts the agent, then polls monitor.log, the other logs
 * and the -printurls and -down management listings until the expected entries appear. The cases
 * are a failure with its restart, a lost magic key, a 401 answer, performance output, hung and
 * slow pages under a short time limit, the HTTPS IP backup url, and a quoted comma in a url line.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class UrlMonitoringTest
{
	private Pages pages;
	private AgentProcess agent;

	/**
	 * Runs after every test, so each test must set both agent and pages or this throws.
	 */
	@After
	public void stop() throws Exception
	{
		agent.stop();
		pages.stop();
	}

	/**
	 * Writes the url lines into urls.txt in the agent home, then starts the agent with settings
	 * such as testContent=true.
	 */
	private void start(String[] urls, String... settings) throws Exception
	{
		agent = new AgentProcess().append("urls.txt", urls).start(settings);
	}

	@Test
	public void failingUrlIsReportedAndRestarts() throws Exception
	{
		pages = new Pages().status("/down", 500);
		start(new String[] { pages.line(1, "/up", 3, "", 0, ""), pages.line(2, "/down", 3, "", 0, "") });
		String down = pages.url("/down");

		// The failure must reach monitor.log, the short event log and -printurls, and -down must
		// list only the failing url.
		assertTrue(AgentProcess.waitFor(() -> agent.read("monitor.log").contains("\"Failure\",\"Site\",\"" + down + "\""), 20000));
		assertTrue(agent.read("monitor.log.short").contains("\"" + down + "\",\"Failure\""));
		assertTrue(agent.mgt("-printurls").contains(down + "    FAILURE"));
		String invalid = agent.mgt("-down");
		assertTrue(invalid.contains(down));
		assertFalse(invalid.contains(pages.url("/up")));

		// Once /down answers 200 again, the agent must log a Restart and list the url as OK.
		pages.status("/down", 200);
		assertTrue(AgentProcess.waitFor(() -> agent.read("monitor.log").contains("\"Restart\",\"Site\",\"" + down + "\""), 20000));
		assertTrue(agent.mgt("-printurls").contains(down + "    OK"));
	}

	@Test
	public void pageThatLosesItsMagicKeyIsReportedAsChanged() throws Exception
	{
		pages = new Pages().body("/page", "<html><body>MAGIC welcome</body></html>");
		start(new String[] { pages.line(1, "/page", 3, "", 1, "MAGIC") }, "testContent=true");
		// Two hits mean at least one test ran while the key was still in the page, so that test
		// must not have logged a change.
		assertTrue(AgentProcess.waitFor(() -> pages.hits("/page") >= 2, 20000));
		assertFalse(agent.read("monitor.log").contains("Content has changed"));

		pages.body("/page", "<html><body>a new welcome</body></html>");
		// The message shows the key wrapped in underscores; the log text is the assertion message
		// if the wait fails.
		assertTrue(agent.read("monitor.log"), AgentProcess.waitFor(() -> agent.read("monitor.log").contains("Content has changed- magic key _MAGIC_ not found"), 20000));
	}

	@Test
	public void urlAnswering401OnItsFirstTestIsProtectedAndWorks() throws Exception
	{
		pages = new Pages().status("/private", 401);
		start(new String[] { pages.line(1, "/private", 3, "", 0, "") });
		// Three hits show the url keeps being tested after its first 401, with no Failure logged
		// and the status PASSWORD.
		assertTrue(AgentProcess.waitFor(() -> pages.hits("/private") >= 3, 20000));
		assertTrue(agent.read("monitor.log").contains("Url is protected."));
		assertFalse(agent.read("monitor.log").contains("\"Failure\""));
		assertTrue(agent.mgt("-printurls").contains(pages.url("/private") + "    PASSWORD"));
	}

	@Test
	public void performanceFileGetsTheUrlsLines() throws Exception
	{
		pages = new Pages();
		start(new String[] { pages.line(1, "/fast", 3, "", 0, "") }, "printAllPerformanceInfo=true", "testContent=true");
		assertTrue(AgentProcess.waitFor(() -> agent.read("performance.log").contains("\"DURATION\""), 20000));
		assertTrue(agent.read("performance.log").contains("\"" + pages.url("/fast") + "\""));
	}

	@Test
	public void hungUrlTimesOutItsThreadIsDroppedAndOthersGoOn() throws Exception
	{
		// /hung never answers in time and /drip is still sending when maxTestDuration=1 ends;
		// monitorThreadPoolSize=3 lets all three urls be tested together.
		pages = new Pages().hang("/hung", 100000).drip("/drip", 100000);
		start(new String[] { pages.line(1, "/hung", 3, "", 0, ""), pages.line(2, "/fine", 3, "", 0, ""), pages.line(3, "/drip", 3, "", 0, "") },
				"maxTestDuration=1", "monitorThreadPoolSize=3", "testContent=true");
		String hung = pages.url("/hung");
		String drip = pages.url("/drip");

		assertTrue(AgentProcess.waitFor(() -> agent.read("monitor.log").contains("\"Warning\",\"Site\",\"" + hung + "\",\"Sensor timed out 1 times\""), 100000));
		assertTrue(agent.mgt("-printurls").contains(hung + "    TIMEOUT"));
		// the dropped thread is replaced: the hung url is tested again, and the other url still is
		int fine = pages.hits("/fine");
		assertTrue(AgentProcess.waitFor(() -> pages.hits("/hung") >= 2 && pages.hits("/fine") > fine + 2, 15000));
		// a page still coming in when the time is up is a timeout too, not a passed test
		assertTrue(AgentProcess.waitFor(() -> agent.read("monitor.log").contains("\"" + drip + "\",\"Sensor timed out 1 times\""), 30000));
		assertFalse(agent.read("monitor.log").contains("IP address for site " + drip));
	}

	@Test
	public void ipBackupUrlOfAnHttpsUrlIsHttps() throws Exception
	{
		// keytool from the running JDK writes a PKCS12 keystore with a self-signed localhost
		// certificate; the same file serves the pages and is the agent's trust store.
		File keys = new File(Files.createTempDirectory("tls").toFile(), "keys.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "site",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		pages = new Pages(keys, "secret");
		// Built by hand rather than through start(), because the trust-store options must be added
		// before the agent starts.
		agent = new AgentProcess().append("urls.txt", pages.line(1, "/secure", 3, "", 0, ""));
		agent.options.add("-Djavax.net.ssl.trustStore=" + keys);
		agent.options.add("-Djavax.net.ssl.trustStorePassword=secret");
		agent.start();
		String secure = pages.url("/secure");
		// Waits for the backup line to appear, then checks that the url it names keeps the https
		// scheme.
		assertTrue(AgentProcess.waitFor(() -> agent.read("monitor.log").contains("IP address for site " + secure + " is "), 20000));
		assertTrue(agent.read("monitor.log").contains("IP address for site " + secure + " is https://"));
	}

	@Test
	public void urlFileFieldMayHoldACommaAndEventsGoOnWithoutTheEventLog() throws Exception
	{
		pages = new Pages().status("/down", 500);
		String down = pages.url("/down");
		// A raw urls.txt line whose tenth field, "one, two", holds a comma inside quotes.
		agent = new AgentProcess().append("urls.txt", "1,\"" + down + "\",\"\",3,\"c\",1,0,\"\",1,\"one, two\",\"\",\"\"");
		// the event log cannot be opened
		assertTrue(new File(agent.home, "monitor.log.short").mkdir());
		agent.start();
		assertTrue(AgentProcess.waitFor(() -> agent.read("monitor.log").contains("\"Failure\",\"Site\",\"" + down + "\""), 20000));
	}
}
