/*
 * Runs the agent on its relational database, an H2 file named webmonitor in the agent home, and
 * checks it with the test's own JDBC connection. The first test writes a url, a contact and a
 * remote agent through Management, then stops the agent to read the rows and insert a client. It
 * then restarts the agent to see all of them read back. The second test starts H2 with
 * AUTO_SERVER, so the test can connect while the agent runs, and compares session counts around a
 * failing insert.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

public class JdbcDatabaseTest
{
	private AgentProcess agent;
	private Pages pages;

	@After
	public void stop() throws Exception
	{
		agent.stop();
		if (pages != null)
			pages.stop();
	}

	/**
	 * Returns the first column of the first row, so the query must yield a row, as a count(*)
	 * always does.
	 */
	private int count(Connection db, String sql) throws Exception
	{
		ResultSet rs = db.createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void relationalDatabaseKeepsSettingsEventsAndClients() throws Exception
	{
		pages = new Pages();
		String url = pages.url("/site");
		agent = new AgentProcess().start("database=relational database");
		Management mgt = agent.management();
		mgt.addUrl(0L, url, "", "client1", 3, 1, 0, "owner@test", 0, "", "", "");
		mgt.addKobby(0, "ops", "ops@test", "127.0.0.1");
		mgt.addRemoteAgent("b", "localhost", 1);
		// Waiting for the IP address event on the url shows the agent has checked the site and is
		// writing events before it is stopped.
		assertTrue(AgentProcess.waitFor(() -> agent.mgt("-monitorevents", url).contains("Info    WebMonitor     Info     IP address for site " + url), 20000));
		// The agent is stopped before the test opens the database file itself; the second test
		// uses AUTO_SERVER instead to share the file while the agent runs.
		agent.stop();

		try (Connection db = DriverManager.getConnection("jdbc:h2:" + agent.home + "/webmonitor", "sa", ""))
		{
			assertEquals(1, count(db, "select count(*) from url where url='" + url + "' and clientemail='owner@test'"));
			assertEquals(1, count(db, "select count(*) from kobby where name='ops' and availability=0"));
			assertEquals(1, count(db, "select count(*) from remoteagent where name='b' and port=1"));
			// The client row goes straight into the table while the agent is down, so the
			// restarted agent must read clients from the database.
			db.createStatement().executeUpdate("insert into client (clientid, username, password, title, forename, surname, emailaddress, pageremail, memo)"
					+ " values ('c1', 'user1', 'pw1', 'Ms', 'Ann', 'Lee', 'ann@test', 'pager@test', 'memo')");
		}

		agent.start();
		mgt = agent.management();
		assertEquals(url, mgt.getMonitoredUrls()[0].getName());
		assertEquals("ops@test", mgt.getKobbies()[0].getEmail());
		assertEquals("b", mgt.getRemoteAgents()[0].getName());

		assertTrue(mgt.validateLogin("user1", "pw1"));
		assertFalse(mgt.validateLogin("user1", "wrong"));
		assertEquals("c1", mgt.getClientId("user1"));
		assertEquals("ann@test", mgt.getClient("c1").getEmail());
		// findLogin looks the client up by email and returns the user name and the password.
		assertArrayEquals(new String[] { "user1", "pw1" }, mgt.findLogin("ann@test"));
		// user1 already belongs to c1, so it is refused as a new user name for c2.
		assertFalse(mgt.validateNewUserName("c2", "user1"));
		assertTrue(mgt.changeLogin("c1", "user2", "pw2"));
		assertTrue(mgt.validateLogin("user2", "pw2"));
	}

	@Test
	public void failedStatementReconnectsWithoutKeepingTheOldSession() throws Exception
	{
		// AUTO_SERVER lets the test open a second connection to the file the agent holds. INIT
		// runs webmonitor.sql from the classpath on each connection.
		agent = new AgentProcess().start("database=relational database",
				"dbUrl=jdbc:h2:./webmonitor;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:webmonitor.sql'");
		try (Connection db = DriverManager.getConnection("jdbc:h2:" + agent.home + "/webmonitor;AUTO_SERVER=TRUE", "sa", ""))
		{
			// The baseline counts the sessions with the test's own connection already open.
			int sessions = count(db, "select count(*) from information_schema.sessions");
			// longer than the name column: the insert fails and the database is reconnected
			assertNull(agent.management().addKobby(0, "n".repeat(101), "ops@test", "127.0.0.1"));
			// An unchanged count shows the reconnect left no extra session behind.
			assertEquals(sessions, count(db, "select count(*) from information_schema.sessions"));
		}
	}
}
