/*
 * Drives the wizard with GET requests from a Browser on the agent's web port, while a Mailbox
 * receives the mail it sends. Each test gets a fresh Mailbox and an agent started with
 * system.wm1subscribeList.email=list@test. Step 2 must register the site and store the email as
 * ourAddress. Finish must mail each address and save the mail settings. An empty email must bring
 * back the form with an error.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The wizard (WizardServlet) over HTTP, in the agent's internal web server.
 */
public class WizardTest
{
	private Mailbox mail;
	private AgentProcess agent;
	private Browser web;

	@Before
	public void startAgent() throws Exception
	{
		mail = new Mailbox();
		agent = new AgentProcess().start("system.wm1subscribeList.email=list@test");
		web = new Browser("http://localhost:" + agent.webPort);
	}

	@After
	public void stop() throws Exception
	{
		agent.stop();
		mail.stop();
	}

	@Test
	public void stepsAddTheSiteAndFinishSendsTheTestMail() throws Exception
	{
		String step1 = web.get("/monitor/wizard");
		assertTrue(step1.contains("<h3>Step 1 of 2</h3>"));
		assertTrue(step1.contains("<input type=\"hidden\" name=\"action\" value=\"step2\">"));

		// Step 2 takes the site, the email and the pager address; localhost:1 is only registered,
		// and nothing here needs it to answer.
		String step2 = web.get("/monitor/wizard", "action", "step2", "siteUrl", "http://localhost:1/site",
				"email", "me@test", "pager", "pager@test");
		assertTrue(step2.contains("<h3>Step 2 of 2</h3>"));
		assertTrue(agent.mgt("-printurls").contains("http://localhost:1/site"));
		assertEquals("me@test", agent.management().getProperty("ourAddress"));

		// With smtpHost=localhost the test mails go to the Mailbox, one per address, so two must
		// arrive.
		String done = web.get("/monitor/wizard", "action", "finish", "smtpHost", "localhost");
		assertTrue(done.contains("Installation complete."));
		MimeMessage[] sent = mail.await(2, 10000);
		assertEquals(2, sent.length);
		assertEquals("Test for WebMonitor", sent[0].getSubject());
		// Joining both recipients makes the check hold whichever mail arrived first.
		String to = Mailbox.to(sent[0]) + " " + Mailbox.to(sent[1]);
		assertTrue(to, to.contains("me@test") && to.contains("pager@test"));
		// kobbies.txt must hold a line with both addresses joined by ';' and the mail host.
		assertTrue(agent.read("kobbies.txt").contains("\"you\",\"me@test;pager@test\",\"localhost\",0"));
		assertEquals("localhost", agent.management().getProperty("hostMailAddress"));
		assertTrue(agent.read("WebMonitor.ini").contains("ourAddress=me@test"));
	}

	@Test
	public void step2MailsTheMailingListSubscription() throws Exception
	{
		// With subscribeMailingList=on, step 2 mails "subscribe me@test" to the list address given
		// at startup.
		web.get("/monitor/wizard", "action", "step2", "siteUrl", "http://localhost:1/site", "email", "me@test", "subscribeMailingList", "on");
		MimeMessage subscribe = mail.find("subscribe me@test", 10000);
		assertNotNull(subscribe);
		assertEquals("list@test", Mailbox.to(subscribe));
	}

	@Test
	public void emptyEmailIsAskedFor() throws Exception
	{
		assertTrue(web.get("/monitor/wizard", "action", "step2", "siteUrl", "http://localhost:1/site", "email", "")
				.contains("<font color=red>You need to give an email address."));
	}
}
