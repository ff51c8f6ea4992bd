package uk.co.peltatro.webmonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ManagementApp in a child JVM, as users run it: the program ends with System.exit.
 */
class ManagementAppRun
{
	static String run(int port, String... args) throws Exception
	{
		List<String> all = new ArrayList<>(Arrays.asList("-host", "localhost", "-port", String.valueOf(port)));
		all.addAll(Arrays.asList(args));
		return run(all.toArray(new String[0]));
	}

	/** Without -host and -port, which default to localhost:1099. */
	static String run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(AgentProcess.JAVA, "-cp", AgentProcess.CLASSPATH,
				"uk.co.peltatro.webmonitor.ManagementApp"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		p.waitFor(120, TimeUnit.SECONDS);
		return new String(out);
	}
}
