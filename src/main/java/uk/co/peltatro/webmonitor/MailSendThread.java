/*
 * Sends one plain-text mail per recipient over SMTP on its own thread, using JavaMail. The
 * recipient string is split on ";", and a separate message is built and sent for each address. A
 * failure on one address is logged, and the loop moves on to the next.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.StringUtils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

final class MailSendThread extends Thread
{
    private final String email, subject, msgText, smtpHost;
    private final AlarmManager alarmManager;

    MailSendThread(String email, String subject, String msgText, String smtpHost, AlarmManager alarmManager)
    {
        this.email = email;
        this.subject = subject;
        this.msgText = msgText;
        this.smtpHost = smtpHost;
        this.alarmManager = alarmManager;
    }
    /**
     * Send info/mail to client
     */
    public void run()
    {
        String ourAddress = (WebMonitorAgent.Configuration()).getOurAddress();
        Properties props = new Properties();
        // The session is set up for SMTP through the given host, with the configured sender
        // address as the SMTP user.
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.user", ourAddress);
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");
    
        Session sess = Session.getInstance(props, null);
        String em = email;
    
        // In shareware mode, when the manager asks for it, the configured CC address is appended
        // with ";" so it gets its own copy.
        if (WMLicense.isShareware() && alarmManager.needCCMail())
            em += ";" + (WebMonitorAgent.Configuration()).getWM1CCEmail();
    
        // For example, "a@x;b@y" yields two separate messages. Each recipient sees only its own
        // address in the To header.
        String addresses[] = StringUtils.toStringArray(em, ";");
        for (int i = 0; i < addresses.length; i++)
        {
            String address = addresses[i];
            try
            {
                Message msg = new MimeMessage(sess);
                msg.setFrom(new InternetAddress(ourAddress));
                msg.setSubject(subject);
                
                String modmsg = msgText;
                // Advert text is read per address, so each recipient's body can differ.
                if (WebMonitorAgent.Instance().getConfiguration().appendAdvertMessages()){
                	modmsg += alarmManager.readAdvert(address);
                }
                msg.setContent(modmsg, "text/plain");
                
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
                Transport.send(msg);
            }
            catch (Throwable t)
            {
                // The log entry names the whole recipient string held in email, not the single
                // address that failed.
                WebMonitorAgent.Instance().agentLog("Error while sending info mail to " + email + " : " + t);
                System.out.println("Error while sending mail to " + email);
            }
        }
    }

}
