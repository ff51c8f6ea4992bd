/*
 * Keeps the agent's lists and records in plain text files of comma-separated lines with
 * double-quoted strings. URL, contact and remote-agent lists are loaded by the get methods, which
 * skip short lines and '#' lines, split each line with fields and strip quotes with removeQuotes.
 * Adding an entry appends one line, while a change or removal rewrites the whole file from the
 * in-memory tables of the alarm manager and the monitors. Monitor events go to one writer opened
 * in the constructor and kept open, while each performance record opens, appends to and closes its
 * file. The client and login methods keep no data here and answer null, false or nothing.
 */
package uk.co.peltatro.webmonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import uk.co.peltatro.util.Format;

public class TextDatabase implements Database {
	/**
	 * Writer on the monitor log file name plus ".short", opened once with autoflush and never
	 * closed here; it stays null if opening failed.
	 */
	private PrintWriter eventAppendWriter;

	public TextDatabase() {
		String fname = WebMonitorAgent.Configuration().getMonitorLogFileName() + ".short";

		try {
			boolean append;
			File f = new File(fname);

			// An existing event file is extended rather than truncated, so earlier events are kept
			// when a new TextDatabase is built.
			if (f.exists()) append = true;
			else append = false;

			FileWriter out = new FileWriter(fname, append);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			eventAppendWriter = new PrintWriter(bufferedWriter, true);
		} catch (Exception e) {
			e.printStackTrace();
			WebMonitorAgent.Instance().agentLog("Error while opening for append " + fname);
		}
	}

	@Override
	public Kobby addKobby(int kobbyType, String kobbyName, String email, String smtpHost) {
		try {
			Kobby result;
			// A type outside LIVE_CONTACT to EMERGENCY_CONTACT is rejected with null before
			// anything is stored.
			if (kobbyType < Kobby.LIVE_CONTACT || kobbyType > Kobby.EMERGENCY_CONTACT) {
				WebMonitorAgent.Instance().agentLog("Error while email " + kobbyName + " with level = " + kobbyType + ": level must be 0 1 or 2");
				result = null;
				return result;
			}

			result = new Kobby(kobbyName, email, smtpHost, kobbyType);

			// The contact must be in the alarm manager's table before the flush, because
			// flushKobbyFile rewrites the whole file from that table; the new line reaches the
			// file only through that rewrite.
			WebMonitorAgent.Instance().getAlarmManager().addKobby(result);
			flushKobbyFile();
			return result;
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while adding kobby with level " + kobbyName + " level " + kobbyType);
			return null;
		}
	}

	@Override
	public synchronized MonitoredURL addMonitoredURL(long id, String urlName, String ipAddr, String clientName, int actionOnFailure, int retryCount, int retryDelay, String webmasterEmail, int contentAction, String contentKeyword, String urlUser, String urlPwd) {
		// Appends one line rather than rewriting the file, and writes the caller's id unchanged,
		// though the next flushUrlFile renumbers every line. Being synchronized like the flush
		// methods keeps an append and a rewrite on this object from interleaving.
		String fname = WebMonitorAgent.Configuration().getURLFileName();
		PrintWriter printWriter = null;
		try {
			boolean append = true;

			FileWriter out = new FileWriter(fname, append);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			printWriter = new PrintWriter(bufferedWriter, true);

			printWriter.println("# added " + Format.NowGMT());
			// The object is built after the "# added" line is printed, so if its constructor
			// throws, only that comment line reaches the file and null is returned.
			MonitoredURL result = new MonitoredURL(id, urlName, ipAddr, clientName, actionOnFailure, retryCount, retryDelay, webmasterEmail, contentAction, contentKeyword, urlUser, urlPwd);
			printWriter.println(id +
				",\"" + urlName + "\"" +
				",\"" + ipAddr + "\"" +
				"," + actionOnFailure +
				",\"" + clientName + "\"" +
				"," + retryCount +
				"," + retryDelay +
				",\"" + webmasterEmail + "\"" +
				"," + contentAction +
				",\"" + contentKeyword + "\"" +
				",\"" + urlUser + "\"" +
				",\"" + urlPwd +
				 "\"");

			printWriter.flush();
			printWriter.close();
			return result;
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while creating URL " + urlName + " and appending URL to " + fname);
			if (printWriter != null) printWriter.close();
			return null;
		}
	}

	@Override
	public synchronized RemoteAgent addRemoteAgent(String agentName, String agentHost, int agentPort) {
		try {

			// Append mode also creates the file when it is missing; the file is rewritten as a
			// whole only by flushRemoteAgentFile.
			FileWriter out = new FileWriter(WebMonitorAgent.Configuration().getRemoteAgentsFileName(), true);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			PrintWriter printWriter = new PrintWriter(bufferedWriter, true);

			RemoteAgent result = new RemoteAgent(agentName, agentHost, agentPort);
			printWriter.println("# added " + Format.NowGMT());
			// Written as name, host, port, the order getRemoteAgents reads back.
			printWriter.println("\"" + agentName + "\"" +
				",\"" + agentHost + "\"" +
				"," + agentPort);
			printWriter.flush();
			printWriter.close();
			return result;
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while adding agent " + agentName + "_" + agentHost + ":" + agentPort);
			return null;
		}
	}

	@Override
	public void changeClientEmail(String url, String clientEmail) {
		// Only rewrites the URL file from the monitored objects; url and clientEmail are not used
		// here, so the file shows the new address only if the in-memory MonitoredURL already holds
		// it.
		flushUrlFile();
	}

	@Override
	public void changeContentPolicy(String url, int contentAction, String contentKeyword) {
		// As in changeClientEmail, the arguments are not used; the rewrite saves whatever policy
		// the in-memory objects already hold.
		flushUrlFile();
	}

	@Override
	public void changeLogin(String clientId, String userName, String password) {
	}

	/**
	 * Truncates the kobby file, then writes a header and one line per contact in the table's
	 * enumeration order, with the columns getKobbies reads back. Errors are logged and swallowed,
	 * so a failure midway leaves only what was written so far.
	 */
	public synchronized void flushKobbyFile() {
		try {
			FileWriter out = new FileWriter(WebMonitorAgent.Configuration().getKobbyFileName(), false);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			PrintWriter printWriter = new PrintWriter(bufferedWriter, true);

			printWriter.println("# re-generated " + Format.NowGMT());
			printWriter.println("# \"contactname\",\"email\",\"smtphost\",level(0/1/2)");

			Dictionary table = WebMonitorAgent.Instance().getAlarmManager().getKobbies();
			Enumeration enumeration = table.elements();
			while (enumeration.hasMoreElements()) {
				Kobby kobby = (Kobby) enumeration.nextElement();
				printWriter.println("\"" + kobby.getContactName() + "\"" +
					",\"" + kobby.getEmail() + "\"" +
					",\"" + kobby.getHostmailAddress() + "\"" +
					"," + kobby.getType());
			}
			printWriter.flush();
			printWriter.close();
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while flushing kobby file.");
		}
	}

	/**
	 * The host column is filled from getURL, and getRemoteAgents reads that column back as the
	 * host.
	 */
	public synchronized void flushRemoteAgentFile() {
		try {
			FileWriter out = new FileWriter(WebMonitorAgent.Configuration().getRemoteAgentsFileName(), false);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			PrintWriter printWriter = new PrintWriter(bufferedWriter, true);

			printWriter.println("# re-generated " + Format.NowGMT());
			printWriter.println("# \"agentname\",\"agenthost\",agentport");

			Enumeration e = WebMonitorAgent.Instance().getRemoteAgentsMonitor().getMonitoredObjects();
			while (e.hasMoreElements()) {
				RemoteAgent remoteAgent = (RemoteAgent) e.nextElement();
				printWriter.println("\"" + remoteAgent.getName() + "\"" +
					",\"" + remoteAgent.getURL() + "\"" +
					"," + remoteAgent.getPort());
			}
			printWriter.flush();
			printWriter.close();
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while flushing remoteagent file.");
		}
	}

	/**
	 * Rewrites the URL file from the URLs monitor's objects, skipping any whose client is exactly
	 * "SHAREWARE" and numbering the rest from 1 in enumeration order. Example: objects A, B with
	 * client SHAREWARE and C are written as 1 for A and 2 for C, whatever ids they were loaded
	 * with.
	 */
	public synchronized void flushUrlFile() {
		try {
			FileWriter out = new FileWriter(WebMonitorAgent.Configuration().getURLFileName(), false);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			PrintWriter printWriter = new PrintWriter(bufferedWriter, true);

			printWriter.println("# re-generated " + Format.NowGMT());
			printWriter.println("# id,\"url\",\"ipurl\",action(1/3),\"clientname\",retrycount,retrydelay,\"webmasteremail\",contentaction(0/1),\"contentkeyword\",\"urluser\",\"urlpwd\"");
			Enumeration e = WebMonitorAgent.Instance().getUrlsMonitor().getMonitoredObjects();
			int id = 0;
			while (e.hasMoreElements()) {
				MonitoredURL murl = (MonitoredURL) e.nextElement();
				if (!murl.getClient().equals("SHAREWARE")) {
					++id;
					printWriter.println(id +
						",\"" + murl.getName() + "\"" +
						",\"" + murl.getIpAddress() + "\"" +
						"," + murl.getActionOnFailure() +
						",\"" + murl.getClient() + "\"" +
						"," + murl.getMaxRetryCount() +
						"," + murl.getRetryDelay() +
						",\"" + murl.getOwnerEmail() + "\"" +
						"," + murl.getContentAction() +
						",\"" + murl.getContentRegexp() + "\"" +
						",\"" + murl.getUrlUser() + "\"" +
						",\"" + murl.getUrlPwd() +
						"\"");
				}
			}
			printWriter.flush();
			printWriter.close();
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while flushing url file.");
		}
	}

	@Override
	public Client getClient(String clientId) {
		return null;
	}

	@Override
	public String getClientId(String userName) {
		return null;
	}

	@Override
	public Hashtable getKobbies() {
		// Builds a table keyed by contact name, so a later line with the same name replaces an
		// earlier one. Any failure, a missing file or a malformed line included, gives null rather
		// than a partial table.
		BufferedReader in = null;
		try {
			Hashtable result = new Hashtable();

			in = new BufferedReader(new FileReader(WebMonitorAgent.Configuration().getKobbyFileName()));
			String s;

			for (s = in.readLine(); s != null; s = in.readLine()) {
				// Lines of three characters or fewer and lines starting with '#' are skipped; a
				// '#' after a leading space makes the line data.
				if (s.length() > 3 && !s.startsWith("#")) {
					StringTokenizer st = fields(s);
					// Each quoted field must begin and end exactly with its quote, so spaces
					// outside the quotes make removeQuotes throw and the whole load return null.
					String kobbyName = removeQuotes(st.nextToken());
					String kobbyAddress = removeQuotes(st.nextToken());
					String kobbySmtp = removeQuotes(st.nextToken()).trim();
					// Integer.parseInt rejects spaces, so the level must follow its comma
					// directly.
					int kobbyLevel = Integer.parseInt(st.nextToken());

					result.put(kobbyName, new Kobby(kobbyName, kobbyAddress, kobbySmtp, kobbyLevel));

					if (WebMonitorAgent.DEBUG) System.out.println("Info: " + kobbyName + " (" + kobbyAddress + ") will be notified of system problems");
				}
			}

			// An empty table is still returned; the missing contacts only cause a warning.
			if (result.size() < 1) {
				String msg = "WARNING: no pager/email is defined for notification of system problems";
				System.out.println(msg);
				WebMonitorAgent.Instance().agentLog(msg);
			}
			in.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			WebMonitorAgent.Instance().agentLog("Error while loading emails " + e);
			close(in);
			return null;
		}
	}

	@Override
	public String[] getLoginInfos(String eMail) {
		return null;
	}

	@Override
	public MonitorEvent[] getMonitorEvents(String url) {
		return new MonitorEvent[0];
	}

	@Override
	public Vector getMonitoredURLs() throws Exception {
		// A read or parse error is logged and rethrown, so the caller gets no partial list. Only
		// an exception from the MonitoredURL constructor is caught per line, which skips just that
		// entry.
		BufferedReader in = null;
		try {
			Vector result = new Vector();

			in = new BufferedReader(new FileReader(WebMonitorAgent.Configuration().getURLFileName()));
			String s;
			for (s = in.readLine(); s != null; s = in.readLine()) {
				// Data lines must be longer than six characters; lines starting with '#' are
				// comments.
				if (s.length() > 6 && !s.startsWith("#")) {
					StringTokenizer st = fields(s);
					long id = Long.parseLong(st.nextToken());
					// Only the URL and IP are trimmed inside their quotes; the other strings keep
					// their spaces.
					String urlName = removeQuotes(st.nextToken()).trim();
					String ipAddr = removeQuotes(st.nextToken()).trim();
					int actionOnFailure = Integer.parseInt(st.nextToken());
					String clientName = removeQuotes(st.nextToken());
					int urlRetryCount = Integer.parseInt(st.nextToken());
					int urlRetryDelay = Integer.parseInt(st.nextToken());
					String webmasterEmail = removeQuotes(st.nextToken());
					int contentAction = Integer.parseInt(st.nextToken());
					String contentKeyword = removeQuotes(st.nextToken());
					String urlUser = removeQuotes(st.nextToken());
					String urlPwd = removeQuotes(st.nextToken());

					try {
						MonitoredURL monitoredURL = new MonitoredURL(id, urlName, ipAddr, clientName, actionOnFailure, urlRetryCount, urlRetryDelay, webmasterEmail, contentAction, contentKeyword, urlUser, urlPwd);
						result.addElement(monitoredURL);
					} catch (Exception e) {
						e.printStackTrace();
						WebMonitorAgent.Instance().agentLog("Error while reading/creating monitored url " + urlName + " : " + e);
					}
				}
			}
			if (result.size() < 1) {
				String msg = "WARNING: no url is monitored by this agent";
				System.out.println(msg);
				WebMonitorAgent.Instance().agentLog(msg);
			} else {
				System.out.println("Info: this agent is monitoring " + result.size() + " URLs");
			}
			in.close();
			// Gets the number of URLs actually built, after skipped entries; an exception from it
			// is logged and rethrown by the catch below.
			WMLicense.checkUrlCount(result.size());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			WebMonitorAgent.Instance().agentLog("Error while loading monitored urls " + e);
			close(in);
			throw e;
		}
	}

	@Override
	public Vector getRemoteAgents() throws Exception {
		// Reads name, host and port from each line in file order; any malformed line aborts the
		// load, and the exception is rethrown after the reader is closed.
		BufferedReader in = null;
		try {
			Vector result = new Vector();

			in = new BufferedReader(new FileReader(WebMonitorAgent.Configuration().getRemoteAgentsFileName()));
			String s;
			for (s = in.readLine(); s != null; s = in.readLine()) {
				if (s.length() > 3 && !s.startsWith("#")) {
					StringTokenizer st = fields(s);
					String agentName = removeQuotes(st.nextToken()).trim();
					String agentHost = removeQuotes(st.nextToken()).trim();
					int agentPort = Integer.parseInt(st.nextToken());
					RemoteAgent remoteAgent = new RemoteAgent(agentName, agentHost, agentPort);
					System.out.println("Info: WebMonitor is monitoring remote agent " + agentHost + ":" + agentPort +
						", alias " + agentName);
					result.addElement(remoteAgent);
				}
			}
			if (result.size() < 1) {
				String msg = "WARNING: This monitor doesn't check any other monitor";
				System.out.println(msg);
				WebMonitorAgent.Instance().agentLog(msg);
			}
			in.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			WebMonitorAgent.Instance().agentLog("Error while loading remote agents " + e);
			close(in);
			throw e;
		}
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public void recordMonitorEvent(String timeStampGMT,
								   String agent, String url,
								   String eventType, String localtime, String message) {
		// Configuration can suppress Warning and Info events before anything is built or written.
		if (WebMonitorAgent.Instance().Configuration().dontRecordWarningEvents() && eventType == "Warning") return;
		if (WebMonitorAgent.Instance().Configuration().dontRecordInfoEvents() && eventType == "Info") return;

		// Newlines become spaces so that each event stays one line of the file.
		if (message.indexOf('\n') >= 0) message = message.replace('\n', ' ');

		// Longer messages are cut to 100 characters; a 150-character message keeps characters 0 to
		// 99.
		if (message.length() > 100) message = message.substring(0, 100);

		String line = "\"" + timeStampGMT + "\"" +
			",\"" + agent + "\"" +
			",\"" + url + "\"" +
			",\"" + eventType + "\"" +
			",\"" + localtime + "\"" +
			",\"" + message + "\"";
		// Uses the writer opened in the constructor; without it the event is not recorded.
		if (eventAppendWriter == null) return;
		eventAppendWriter.println(line);
		eventAppendWriter.flush();
	}

	@Override
	public void recordPerf(String timestamp, String type, String branch, String name, String client, String url, float perf) {
		try {
			// append
			FileWriter out = new FileWriter(WebMonitorAgent.Configuration().getPerformanceFileName(), true);
			BufferedWriter bufferedWriter = new BufferedWriter(out);
			PrintWriter printWriter = new PrintWriter(bufferedWriter, true);

			printWriter.println("\"" + timestamp + "\"" +
				",\"" + type + "\"" +
				",\"" + branch + "\"" +
				",\"" + name + "\"" +
				",\"" + client + "\"" +
				",\"" + url + "\"" +
				"," + perf);
			printWriter.flush();
			printWriter.close();
		} catch (Exception e) {
			WebMonitorAgent.Instance().agentLog("Error while logging perf");
		}
	}

	@Override
	public void removeKobby(String kobbyName) {
		flushKobbyFile();
	}

	@Override
	public void removeMonitoredURL(String urlName) {
		flushUrlFile();
	}

	/**
	 * Closes a reader left open by a failed load.
	 */
	private void close(BufferedReader in) {
		try {
			if (in != null) in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The fields of a line: it is split at the commas outside double quotes, so that a quoted
	 * field may hold a comma.
	 */
	private StringTokenizer fields(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') quoted = !quoted;
			// a line read from the file holds no newline, so it can part the fields
			sb.append(c == ',' && !quoted ? '\n' : c);
		}
		return new StringTokenizer(sb.toString(), "\n");
	}

	/**
	 * Strips exactly one leading and one trailing double quote; a field lacking either is rejected
	 * with an IOException, which fails the load that called it.
	 */
	private String removeQuotes(String s) throws IOException {
		if (!s.startsWith("\"")) throw new IOException("Field should start with \", was " + s);
		if (!s.endsWith("\"")) throw new IOException("Field should end with \", was " + s);

		return s.substring(1, s.length() - 1);
	}

	@Override
	public void removeRemoteAgent(String agentName) {
		flushRemoteAgentFile();
	}

	@Override
	public boolean validateLogin(String login, String password) {
		return false;
	}

	@Override
	public boolean validateNewUserName(String clientId, String username) {
		return false;
	}

}
