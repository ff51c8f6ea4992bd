/*
 * Drives the alarm path end to end. Before each test a page server where /down answers 500 and a
 * mail receiver are started; the agent is then started with one url line for /down and the given
 * contacts, and the mails that arrive are checked. The cases cover mailing until acknowledgement,
 * escalation to the next level, a "Works again" mail with informRestart on, and a silent system
 * acknowledgement with it off. All three servers are stopped after each test.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AlarmTest
{
	private Mailbox mail;
	private Pages pages;
	private AgentProcess agent;

	@Before
	public void startServers() throws Exception
	{
		mail = new Mailbox();
		pages = new Pages().status("/down", 500);
	}

	@After
	public void stop() throws Exception
	{
		agent.stop();
		pages.stop();
		mail.stop();
	}

	private void start(String url, String[] contacts, String... settings) throws Exception
	{
		// Each contact is a kobbies.txt line of name, address, SMTP host and level.
		agent = new AgentProcess().append("urls.txt", url).append("kobbies.txt", contacts).start(settings);
	}

	@Test
	public void failingUrlIsMailedUntilAcknowledgedAndShutdownIsMailed() throws Exception
	{
		// The url has an owner email, so one round of sendAlarm mails both the owner and the level
		// 0 contact, two mails in all.
		start(pages.line(1, "/down", 1, "owner@test", 0, ""), new String[] { "\"ops\",\"ops@test\",\"127.0.0.1\",0" },
				"maxAlarmAcknowledgeDelay=1", "maxTryAlarm=3", "shutdownSleep=3");
		String down = pages.url("/down");

		MimeMessage[] sent = mail.await(2, 30000);
		assertEquals(2, sent.length);
		String recipients = Mailbox.to(sent[0]) + " " + Mailbox.to(sent[1]);
		assertTrue(recipients, recipients.contains("ops@test") && recipients.contains("owner@test"));
		assertEquals("Alarm --- " + down, sent[0].getSubject());
		String body = Mailbox.body(sent[0]);
		assertTrue(body, body.contains("Server: " + down + "\nError msg: Invalid HTTP response code 500"));
		assertTrue(body, body.contains("Message #0\nClient: c\nAlarm priority: NORMAL\nSent by: WebMonitor"));
		assertTrue(body, body.trim().endsWith(WMLicense.getEmailFooterText().trim()));

		assertTrue(agent.mgt("-alarms").contains(down + ":0:Invalid HTTP response code 500"));
		agent.mgt("-acknowledge", down, "ops");
		assertTrue(agent.mgt("-alarms").contains("No active alarm"));
		assertTrue(agent.read("alarms.log").contains("\"Acknowledged\",\"" + down + "\",\"ops: User acknowledged\""));
		// the alarm would have been sent again a minute after the first send
		Thread.sleep(65000);
		// Once acknowledged, the alarm is not resent, so the count stays at two past the minute.
		assertEquals(2, mail.smtp.getReceivedMessages().length);

		agent.mgt("-shutdown", "tester");
		MimeMessage shutdown = mail.find("Error msg: WebMonitor is shut down by tester", 10000);
		assertEquals("ops@test", Mailbox.to(shutdown));
		// The shutdown mail reaches ops alone, making three messages in all.
		assertEquals(3, mail.smtp.getReceivedMessages().length);
		assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void escalatedAlarmGoesToTheNextLevel() throws Exception
	{
		// With siteEscalation on, the level is the retry count capped at EMERGENCY_CONTACT: retry
		// 0 goes to "first" at level 0, retry 1 to "second" at level 1, and with maxTryAlarm=2 no
		// third mail follows.
		start(pages.line(1, "/down", 1, "", 0, ""),
				new String[] { "\"first\",\"first@test\",\"127.0.0.1\",0", "\"second\",\"second@test\",\"127.0.0.1\",1" },
				"siteEscalation=true", "maxAlarmAcknowledgeDelay=0", "maxTryAlarm=2");
		MimeMessage[] sent = mail.await(2, 30000);
		assertEquals(2, sent.length);
		// The two mails may arrive in either order, so they are told apart by the message number
		// in their bodies.
		MimeMessage first = Mailbox.body(sent[0]).contains("Message #0") ? sent[0] : sent[1];
		MimeMessage second = first == sent[0] ? sent[1] : sent[0];
		assertEquals("first@test", Mailbox.to(first));
		assertEquals("second@test", Mailbox.to(second));
		assertTrue(Mailbox.body(second).contains("Message #1\nClient: c\nAlarm priority: HIGH"));
		Thread.sleep(3000);
		assertEquals(2, mail.smtp.getReceivedMessages().length);
	}

	@Test
	public void recoveredUrlIsMailedAsWorkingAgain() throws Exception
	{
		start(pages.line(1, "/down", 1, "", 0, ""), new String[] { "\"ops\",\"ops@test\",\"127.0.0.1\",0" },
				"informRestart=true", "maxTryAlarm=1");
		assertEquals(1, mail.await(1, 30000).length);
		// With /down answering 200 the next test passes, and informRestart mails the recovery with
		// the WORKS_AGAIN_MSG text.
		pages.status("/down", 200);
		assertEquals("ops@test", Mailbox.to(mail.find("Error msg: Works again", 30000)));
	}

	@Test
	public void recoveredUrlAcknowledgesItsAlarmWithoutRestartAlarm() throws Exception
	{
		start(pages.line(1, "/down", 1, "", 0, ""), new String[] { "\"ops\",\"ops@test\",\"127.0.0.1\",0" },
				"informRestart=false");
		assertEquals(1, mail.await(1, 30000).length);
		pages.status("/down", 200);
		String down = pages.url("/down");
		// With informRestart off, the system acknowledges the alarm itself, logged with "System: "
		// as who, and no second mail is sent.
		assertTrue(AgentProcess.waitFor(() -> agent.read("alarms.log").contains("\"Acknowledged\",\"" + down + "\",\"System: "), 20000));
		assertTrue(agent.mgt("-alarms").contains("No active alarm"));
		assertEquals(1, mail.smtp.getReceivedMessages().length);
	}
}
