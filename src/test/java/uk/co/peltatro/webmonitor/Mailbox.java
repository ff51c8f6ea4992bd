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
