package uk.co.peltatro.webmonitor;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The SMTP server on 127.0.0.1:25 that the agent mails to.
 */
class Mailbox
{
	final GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	Mailbox()
	{
		smtp.start();
	}

	/** The received mails, waiting up to millis for count of them. */
	MimeMessage[] await(int count, long millis)
	{
		smtp.waitForIncomingEmail(millis, count);
		return smtp.getReceivedMessages();
	}

	/** The mail whose body contains text, waiting up to millis for it; null if none came. */
	MimeMessage find(String text, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			// the server lists mails by mailbox, not in the order they came
			for (MimeMessage m : smtp.getReceivedMessages())
				if (body(m).contains(text))
					return m;
			Thread.sleep(200);
		}
		while (System.currentTimeMillis() < end);
		return null;
	}

	static String to(MimeMessage m) throws Exception
	{
		return m.getAllRecipients()[0].toString();
	}

	static String body(MimeMessage m) throws Exception
	{
		return String.valueOf(m.getContent()).replace("\r\n", "\n");
	}

	void stop()
	{
		smtp.stop();
	}
}
