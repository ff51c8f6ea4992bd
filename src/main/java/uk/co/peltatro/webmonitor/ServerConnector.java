/*
 * Builds and starts an embedded Jetty server with one connector on the configured host and port
 * and two servlet contexts. The first serves static documents at the root; the second is a
 * session-enabled monitor context that serves its own documents plus the management and wizard
 * servlets. Both contexts go into one handler collection, which routes each request to the context
 * whose path matches. The steps run in the order connector, contexts, handler, start, and any
 * failure of server.start(), such as a port already in use, propagates to the caller.
 */
package uk.co.peltatro.webmonitor;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import obnelio.ManagementServlet;
import obnelio.WizardServlet;

/**
 * The agent's internal web server: the documents of server.docbase at /, and the monitor
 * application (the management console and the wizard, which reach this agent in the same JVM)
 * at server.webapp.monitor.mapping.
 */
public class ServerConnector
{
	public static void StartServer(Configuration conf) throws Exception
	{
		Server server = new Server();
		org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(server);
		connector.setHost(conf.getServerINet());
		connector.setPort(conf.getServerPort());
		server.addConnector(connector);

		ServletContextHandler docs = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		docs.setContextPath("/");
		docs.setResourceBase(conf.getServerDocBase());
		docs.addServlet(DefaultServlet.class, "/");

		String mapping = conf.getServerMonitorMapping();
		ServletContextHandler monitor = new ServletContextHandler(ServletContextHandler.SESSIONS);
		monitor.setContextPath(mapping);
		monitor.setResourceBase(conf.getServerMonitorDocBase());
		// The standard servlet temp-dir attribute points this context's scratch directory at the
		// configured folder.
		monitor.setAttribute("javax.servlet.context.tempdir", new File(conf.getServerTempDir()));
		monitor.addServlet(DefaultServlet.class, "/");
		ServletHolder management = monitor.addServlet(ManagementServlet.class, "/management");
		// The servlets' url parameters are built from the mapping: with mapping "/monitor" the
		// management url is "/monitor/management", the path the tests request.
		management.setInitParameter("agentIP", "same-jvm");
		management.setInitParameter("managementUrl", mapping + "/management");
		ServletHolder wizard = monitor.addServlet(WizardServlet.class, "/wizard");
		wizard.setInitParameter("agentIP", "same-jvm");
		wizard.setInitParameter("managementUrl", mapping + "/management");
		wizard.setInitParameter("wizardUrl", mapping + "/wizard");
		wizard.setInitParameter("imgDir", mapping + "/images/");

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(monitor);
		contexts.addHandler(docs);
		server.setHandler(contexts);
		server.start();
	}
}
