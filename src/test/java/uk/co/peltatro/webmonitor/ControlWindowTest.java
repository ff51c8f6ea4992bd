/*
 * Drives the agent's control window by running WindowDriver as the agent's main class. The test
 * sends text commands on the process's standard input and waits for "driver: " answers in its
 * output. Each click is checked by its effect: a url line in netscape.log in the agent home, a
 * window still showing after Close is cancelled, and exit code 0 with a shutdown line in agent.log
 * after Stop is confirmed.
 */
package uk.co.peltatro.webmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The control window under a display (xvfb-run), its buttons clicked with the mouse.
 */
public class ControlWindowTest
{
	private AgentProcess agent;

	@After
	public void stop() throws Exception
	{
		agent.stop();
	}

	/**
	 * send writes the command with a newline and flushes it so the driver reads it at once, then
	 * waits up to 20 seconds for "driver: " plus the answer. The whole output is the failure
	 * message.
	 */
	private void send(String command, String answer) throws Exception
	{
		OutputStream in = agent.process.getOutputStream();
		in.write((command + "\n").getBytes());
		in.flush();
		assertTrue(agent.output.toString(), AgentProcess.waitFor(() -> agent.output.indexOf("driver: " + answer) >= 0, 20000));
	}

	@Test
	public void buttonsOpenPagesCloseAsksAndStopShutsDown() throws Exception
	{
		agent = new AgentProcess();
		agent.mainClass = WindowDriver.class.getName();
		agent.start("startWindowInterface=true", "firstRun=false");
		send("buttons", "WebMonitor Control: Wizard Management Stop Close");
		String base = "http://localhost:" + agent.webPort + "/monitor";
		// the start opens the console too, from a browser process of its own
		assertTrue(AgentProcess.waitFor(() -> agent.read("netscape.log").equals(base + "/management\n"), 10000));
		// The log is deleted so the next equality check sees only the url that the Management
		// click writes, not the one written at start.
		new File(agent.home, "netscape.log").delete();

		send("frame Management", "clicking Management");
		assertTrue(AgentProcess.waitFor(() -> agent.read("netscape.log").equals(base + "/management\n"), 10000));
		send("frame Wizard", "clicking Wizard");
		// endsWith rather than equals, because the Wizard url is appended after the Management
		// line already in the log.
		assertTrue(AgentProcess.waitFor(() -> agent.read("netscape.log").endsWith(base + "/wizard\n"), 10000));

		send("frame Close", "clicking Close");
		send("dialog Cancel", "clicking Cancel");
		send("showing", "showing=true");

		send("frame Stop", "clicking Stop");
		send("dialog OK", "clicking OK");
		assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, agent.process.exitValue());
		assertTrue(agent.read("agent.log").contains("Shutdown ordered by Window Controller"));
	}
}
