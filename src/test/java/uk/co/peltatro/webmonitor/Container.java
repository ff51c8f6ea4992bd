package uk.co.peltatro.webmonitor;

import java.io.File;
import java.io.FileWriter;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Plays the servlet container's part: declares servlets with their init parameters in Jetty.
 */
class Container
{
	final Server server = new Server(0);
	final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

	Container()
	{
		context.setContextPath("/");
		server.setHandler(context);
	}

	/** Declares the servlet at path, loaded on startup, with name, value init parameters. */
	Container servlet(Class<? extends Servlet> servlet, String path, String... params)
	{
		ServletHolder holder = context.addServlet(servlet, path);
		holder.setInitOrder(1);
		for (int i = 0; i + 1 < params.length; i += 2)
			holder.setInitParameter(params[i], params[i + 1]);
		return this;
	}

	Browser start() throws Exception
	{
		server.start();
		return new Browser("http://localhost:" + server.getURI().getPort());
	}

	/**
	 * An ini for an agent started in this JVM, whose working folder is not the run folder: the
	 * agent's files by absolute path, the agent's ports, no browser and no window.
	 */
	static String ini(AgentProcess agent) throws Exception
	{
		File ini = new File(agent.home, "WebMonitor.ini");
		try (FileWriter w = new FileWriter(ini))
		{
			for (String key : new String[] { "URLFileName=urls.txt", "KobbyFileName=kobbies.txt", "RemoteAgentsFileName=agents.txt",
					"agentLog=agent.log", "monitorLog=monitor.log", "alarmsLog=alarms.log", "performanceFileName=performance.log" })
			{
				int eq = key.indexOf('=');
				w.write(key.substring(0, eq + 1) + new File(agent.home, key.substring(eq + 1)).getPath() + "\n");
			}
			w.write("rmiPort=" + agent.rmiPort + "\nuseWebManagement=false\nfirstRun=false\nstartWindowInterface=false\n");
		}
		return ini.getPath();
	}

	void stop() throws Exception
	{
		server.stop();
	}
}
