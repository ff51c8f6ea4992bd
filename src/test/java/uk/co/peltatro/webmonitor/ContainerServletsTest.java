/*
 * Checks the servlets meant for a servlet container, each declared in Jetty through Container.
 * Each one reaches an agent in another process over RMI, given as the agentIP and agentPort init
 * parameters. Each test keeps its agent, container and mailbox in fields, so the @After method can
 * stop whatever that test started. The agent is started before the container in some tests, after
 * it in one, and stopped once the container is up in another. This covers a servlet whose agent is
 * up, late or gone. The image test needs no agent and serves files from a temporary folder.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import obnelio.EcallWizardServlet;
import obnelio.ManagementServlet;
import uk.co.peltatro.web.servlet.DisplayImageServlet;

/**
 * The servlets meant for a servlet container, declared in Jetty, reaching an agent that runs in
 * another process.
 */
public class ContainerServletsTest
{
	private AgentProcess agent;
	private Container container;
	private Mailbox mail;

	/**
	 * The container is stopped before the agent, and the mailbox last; each null check is needed
	 * because a test sets only some fields, as the image test sets neither agent nor mail.
	 */
	@After
	public void stop() throws Exception
	{
		if (container != null)
			container.stop();
		if (agent != null)
			agent.stop();
		if (mail != null)
			mail.stop();
	}

	@Test
	public void consoleShowsARemoteAgent() throws Exception
	{
		// The url line is appended to urls.txt before the agent starts, so the agent loads it and
		// the console must list it as link text.
		agent = new AgentProcess().append("urls.txt", "1,\"http://localhost:1/remote\",\"\",3,\"c\",1,0,\"\",0,\"\",\"\",\"\"").start();
		container = new Container().servlet(ManagementServlet.class, "/monitor/management",
				"agentIP", "localhost", "agentPort", String.valueOf(agent.rmiPort));
		Browser web = container.start();
		assertTrue(web.get("/monitor/management").contains(">http://localhost:1/remote</a>"));
	}

	@Test
	public void ecallWizardSubmitsShowsAndTestsMail() throws Exception
	{
		mail = new Mailbox();
		agent = new AgentProcess().start();
		container = new Container().servlet(EcallWizardServlet.class, "/monitor/wizard",
				"agentIP", "localhost", "agentPort", String.valueOf(agent.rmiPort));
		Browser web = container.start();
		// Logging in comes first, because submitclient without a login answers with the login
		// prompt, as the late-agent test shows.
		assertTrue(web.get("/monitor/wizard", "action", "login", "user", "admin", "password", "admin").contains("You are logged in."));

		String url = "http://localhost:1/client";
		assertTrue(web.get("/monitor/wizard", "action", "submitclient", "client", "acme", "url", url,
				"clientemail1", "a@test", "clientemail2", "b@test", "SUBMIT", "SUBMIT").contains("Url " + url + " added to web monitor"));
		// The two client email fields are stored joined by ";" as the url's owner email, read
		// straight from the agent rather than from the page.
		assertEquals("a@test;b@test", agent.management().getMonitoredURL(url).getOwnerEmail());

		// SHOW for the same client reads the stored entry back into the form, so the url and both
		// emails must appear as field values.
		String shown = web.get("/monitor/wizard", "action", "submitclient", "client", "acme", "SHOW", "SHOW");
		assertTrue(shown.contains("name=\"url\" value=\"" + url + "\""));
		assertTrue(shown.contains("value=\"a@test\"") && shown.contains("value=\"b@test\""));

		// one url per client: a second url for acme is refused
		String second = "http://localhost:1/second";
		assertTrue(web.get("/monitor/wizard", "action", "submitclient", "client", "acme", "url", second, "SUBMIT", "SUBMIT")
				.contains("Client url added already"));
		// The refused url must not have reached the agent at all.
		assertNull(agent.management().getMonitoredURL(second));
		// an unchanged client whose url is not monitored
		assertTrue(web.get("/monitor/wizard", "action", "submitclient", "client", "nobody", "oldid", "nobody", "url", "", "oldurl", "",
				"SUBMIT", "SUBMIT").contains("No match"));

		assertTrue(web.get("/monitor/wizard", "action", "testemail", "testemailaddress", "t@test").contains("Test email sent"));
		// await waits up to 10 seconds for one mail and returns all received, so the length check
		// also proves no second mail came.
		MimeMessage[] sent = mail.await(1, 10000);
		assertEquals(1, sent.length);
		assertEquals("t@test", Mailbox.to(sent[0]));
	}

	@Test
	public void ecallWizardAsksForTheLoginWhenItReachesTheAgentLate() throws Exception
	{
		// The agent is built but not started, so its rmiPort is known for the init parameters
		// while nothing listens yet. Since the servlet loads at container start, it meets the
		// agent only after agent.start().
		agent = new AgentProcess();
		container = new Container().servlet(EcallWizardServlet.class, "/monitor/wizard",
				"agentIP", "localhost", "agentPort", String.valueOf(agent.rmiPort));
		Browser web = container.start();
		agent.start();
		String page = web.get("/monitor/wizard", "action", "submitclient");
		assertTrue(page.contains("Please log in first"));
		assertFalse(page.contains("name=\"client\""));
	}

	@Test
	public void noLoginWhileTheAgentCannotTellTheAdminPassword() throws Exception
	{
		// Both servlets start while the agent is running, and the agent is stopped right after the
		// container starts. Any login then has to ask an agent that is gone.
		agent = new AgentProcess().start();
		container = new Container().servlet(ManagementServlet.class, "/monitor/management",
				"agentIP", "localhost", "agentPort", String.valueOf(agent.rmiPort))
				.servlet(EcallWizardServlet.class, "/monitor/wizard",
						"agentIP", "localhost", "agentPort", String.valueOf(agent.rmiPort));
		Browser web = container.start();
		agent.stop();
		for (String path : new String[] { "/monitor/management", "/monitor/wizard" })
		{
			// An empty user and password must not log in; each servlet must report that it could
			// not get the admin credentials.
			String page = web.get(path, "action", "login", "user", "", "password", "");
			assertTrue(page.contains("Cannot get admin user/pwd from agent."));
			assertFalse(page.contains("You are logged in."));
		}
	}

	@Test
	public void imagesAreServedOnlyFromTheirFolder() throws Exception
	{
		// secret.txt is written to the parent of the image folder, so it lies just outside the
		// folder given as the path parameter.
		File images = Files.createTempDirectory("images").toFile();
		byte[] gif = Files.readAllBytes(new File("home/web/monitor/images/your_email.gif").toPath());
		Files.write(new File(images, "logo.gif").toPath(), gif);
		Files.write(new File(images.getParentFile(), "secret.txt").toPath(), "secret".getBytes());
		container = new Container().servlet(DisplayImageServlet.class, "/image", "path", images.getPath());
		Browser web = container.start();

		// A raw connection is used here to read the status, the content type and the exact bytes,
		// since Browser.get returns only the page as a String.
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(web.base + "/image?src=logo.gif").openConnection();
		assertEquals(200, conn.getResponseCode());
		assertEquals("image/gif", conn.getContentType());
		assertArrayEquals(gif, conn.getInputStream().readAllBytes());
		// The result of get is ignored, and web.status holds the code of that last request. A src
		// that climbs out of the folder must answer 404.
		web.get("/image", "src", "../secret.txt");
		assertEquals(404, web.status);
	}
}
