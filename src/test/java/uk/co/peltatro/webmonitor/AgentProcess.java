package uk.co.peltatro.webmonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * An agent started as the README starts it, in its own JVM, on a copy of the run folder, with free
 * ports and short periods.
 */
class AgentProcess
{
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static final String CLASSPATH = System.getProperty("java.class.path");
	static final String STUBS_BIN = new File("stubs/bin").getAbsolutePath();

	String mainClass = "uk.co.peltatro.webmonitor.WebMonitorAgent";
	final File home;
	final int rmiPort;
	final int webPort;
	/** Options of the agent's JVM. */
	final List<String> options = new ArrayList<>();
	Process process;
	final StringBuffer output = new StringBuffer();

	AgentProcess() throws IOException
	{
		home = Files.createTempDirectory("webmonitor").toFile();
		copy(Paths.get("home"), home.toPath());
		rmiPort = freePort();
		webPort = freePort();
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Appends lines to a file of the run folder. */
	AgentProcess append(String file, String... lines) throws IOException
	{
		try (FileWriter w = new FileWriter(new File(home, file), true))
		{
			for (String line : lines)
				w.write(line + "\n");
		}
		return this;
	}

	String read(String file) throws IOException
	{
		File f = new File(home, file);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/**
	 * Whether urls.txt has url's line with these fields after its IP url, a field that the running
	 * monitor fills in once the url answers.
	 */
	boolean hasUrlLine(String url, String fields) throws IOException
	{
		return Pattern.compile(",\"" + Pattern.quote(url) + "\",\"[^\"]*\"," + Pattern.quote(fields)).matcher(read("urls.txt")).find();
	}

	/** Starts the agent and waits for "Running." or its end. */
	AgentProcess start(String... settings) throws Exception
	{
		output.setLength(0);
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA));
		cmd.addAll(options);
		cmd.addAll(Arrays.asList(
				"--add-exports", "java.rmi/sun.rmi.registry=ALL-UNNAMED",
				"-Djava.security.policy=webmonitor.policy", "-cp", CLASSPATH,
				mainClass, "WebMonitor.ini",
				"rmiPort=" + rmiPort, "server.port=" + webPort, "startWindowInterface=false",
				"monitorPeriod=0", "remoteAgentsPeriod=0", "initialSleepDelay=1",
				"remoteAgentsRetryDelay=0", "hostMailAddress=127.0.0.1", "shutdownSleep=1"));
		cmd.addAll(Arrays.asList(settings));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true);
		pb.environment().put("PATH", STUBS_BIN + ":" + System.getenv("PATH"));
		process = pb.start();
		Thread pump = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				for (String line = r.readLine(); line != null; line = r.readLine())
					output.append(line).append('\n');
			}
			catch (IOException e)
			{
			}
		});
		pump.setDaemon(true);
		pump.start();
		waitFor(() -> output.indexOf("Running.") >= 0 || !process.isAlive(), 60000);
		return this;
	}

	Management management() throws Exception
	{
		return (Management) Naming.lookup("rmi://localhost:" + rmiPort + "/" + Management.REMOTE_NAME);
	}

	/** Runs ManagementApp as users run it, against this agent; its output. */
	String mgt(String... args) throws Exception
	{
		return ManagementAppRun.run(rmiPort, args);
	}

	static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			if (condition.call())
				return true;
			Thread.sleep(200);
		}
		return condition.call();
	}

	void stop() throws InterruptedException
	{
		if (process != null)
			process.destroyForcibly().waitFor();
	}
}
