/*
 * Holds one escalation contact (name, address, mail host and level) and turns an Alarm into a
 * plain-text mail. sendAlarm reads the alarm, builds a subject and a body with one line per field,
 * and hands both to the agent's alarm manager together with this contact's host and address. A
 * disconnected-test configuration makes it return before anything is built or sent.
 */
package uk.co.peltatro.webmonitor;

import java.io.Serializable;

public class Kobby implements Serializable {

	public static final long serialVersionUID = -6076890174643396262L;

	public static final int LIVE_CONTACT = 0;
	public static final int CONTINGENCY_CONTACT = 1;
	public static final int EMERGENCY_CONTACT = 2;

	private String contactName;
	private String email;
	private String hostMailAddress;
	private int type;

	public Kobby() {
	}

	public Kobby(final String contact, final String email,
			final String hostMailAddress, final int type) {
		this.contactName = contact;
		this.email = email;
		this.hostMailAddress = hostMailAddress;
		this.type = type;
	}

	public String getContactName() {
		return contactName;
	}

	public String getEmail() {
		return email;
	}

	public String getHostmailAddress() {
		return hostMailAddress;
	}

	public int getType() {
		return type;
	}

	public void sendAlarm(final Alarm alarm) {
		if (WebMonitorAgent.Configuration().isDisconnectedTest()) {
			return;
		}
		final String subject = "Alarm --- " + alarm.getServer();
		final StringBuffer body = new StringBuffer();
		body.append("Server: ").append(alarm.getServer()).append("\n");
		body.append("Error msg: ").append(alarm.getMessage()).append("\n");
		body.append("Message #").append(alarm.getRetryCount()).append("\n");
		body.append("Client: ").append(alarm.getClient()).append("\n");
		// Any retry count above zero marks the mail HIGH, so the first message for an alarm (count
		// 0) goes out as NORMAL.
		body.append("Alarm priority: ")
				.append(alarm.getRetryCount() > 0 ? "HIGH" : "NORMAL")
				.append("\n");
		body.append("Sent by: ").append(alarm.getSource()).append("\n");
		// The contact's own mail host is passed as the server argument, so each contact can be
		// reached through a different host.
		WebMonitorAgent.Instance().getAlarmManager().sendMessage(
				hostMailAddress, getEmail(), subject, body.toString());
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setType(int escalationLevel) {
		this.type = escalationLevel;
	}

}
