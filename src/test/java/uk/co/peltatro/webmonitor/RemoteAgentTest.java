/*
 * Runs two agents, where the watcher lists the watched agent as remote agent b and a free port as
 * agent gone. The test checks that b becomes valid while gone stays invalid. It then checks that
 * stopping the watched agent raises an alarm logged as a failure, and that a remote agent added
 * and removed through ManagementApp appears in, then leaves, agents.txt and the full status.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RemoteAgentTest
{
	private AgentProcess watched;
	private AgentProcess watcher;

	@After
	public void stop() throws Exception
	{
		watched.stop();
		watcher.stop();
	}

	@Test
	public void agentsAreWatchedOverRmi() throws Exception
	{
		watched = new AgentProcess().start("monitorName=watched");
		// No agent runs on this free port, so gone never answers; remoteAgentsMaxTestCount=1 is
		// passed to the watcher.
		int nobody = AgentProcess.freePort();
		watcher = new AgentProcess()
				.append("agents.txt", "\"b\",\"localhost\"," + watched.rmiPort, "\"gone\",\"localhost\"," + nobody)
				.start("monitorName=watcher", "informRestart=false", "remoteAgentsMaxTestCount=1");

		// The test polls for up to 30 seconds until b no longer appears among the invalid agents.
		assertTrue(AgentProcess.waitFor(() -> !watcher.mgt("-invalidagents").contains("b  on  localhost"), 30000));
		assertTrue(watcher.mgt("-invalidagents").contains("gone  on  localhost:" + nobody));
		String status = watcher.mgt("-status", "full");
		assertTrue(status, status.contains("------remote agent b:\nwatched:\n\n database_alive=true"));

		// the watched agent stops: its failure raises a system alarm
		watched.stop();
		assertTrue(AgentProcess.waitFor(() -> watcher.mgt("-alarms").contains("localhost:"), 30000));
		// the alarm is raised just before the failure is logged
		assertTrue(AgentProcess.waitFor(() -> watcher.read("monitor.log").contains("\"Failure\",\"Agent\",\"b\",\"Alarm:"), 10000));

		// Agent c points at the dead port, yet it appears in agents.txt and in the full status
		// until it is removed.
		watcher.mgt("-addagent", "c", "localhost", String.valueOf(nobody));
		assertTrue(watcher.read("agents.txt").contains("\"c\",\"localhost\"," + nobody));
		assertTrue(watcher.mgt("-status", "full").contains("------remote agent c:"));
		watcher.mgt("-removeagent", "c");
		assertFalse(watcher.read("agents.txt").contains("\"c\""));
		assertFalse(watcher.mgt("-status", "full").contains("------remote agent c:"));
	}
}
