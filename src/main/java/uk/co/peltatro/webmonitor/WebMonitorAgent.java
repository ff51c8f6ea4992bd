package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.date.TimeConstants;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteObject;
import java.util.Enumeration;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import sun.rmi.registry.RegistryImpl;
import uk.co.peltatro.util.Format;
import uk.co.peltatro.util.LogFile;

public class WebMonitorAgent implements TimeConstants
{
		public static final String REMOTE_MGT_NAME = "WebMonitorAgent/Management";
		public static final String MT_SITE = "Site";
		public static final String MT_AGENT = "Agent";
		public static final ThreadGroup MONITORS_GROUP = new SecuredThreadGroup("Monitors");
		public static final ThreadGroup ALARMS_GROUP = new SecuredThreadGroup("Alarms");
		/**
		 * Identifier for this WebMonitor agent
		 */
		private String name;
		
		private Configuration configuration;
		
		/**
		 * WebMonitorAgent log file. This is used to log the
		 * 'general' business of this agent, e.g. starting up,
		 * and a variety of things that go wrong from time to time.
		 */
		private LogFile agentLogFile;
		/**
		 * WebMonitor log file. This is used to log the
		 * monitor events.
		 */
		private LogFile monitorLogFile;
		/**
		 * Alarm manager, reponsible for raising the alarms
		 * configured in the WebMonitor's configuration.
		 */
		private AlarmManager alarmManager;
		private UrlsMonitor urlsMonitor;
		private AgentsMonitor remoteAgentsMonitor;
		private TimeoutThread timeoutThread;
		private ManagementImpl management;
		int port;

		private String rmiHost;
		private String internalError;
		private int rmiLeaseValue;
		
	///////////////
	// singletons
	///////////////
	
		/**
		 * This is the 'singleton' static reference to the main WebMonitorAgent.
		 */
		private static WebMonitorAgent Instance;
		/**
		 * This is the 'singleton' static reference to the main Database.
		 */
		private static Database DB;
		/**
		 * This is the 'singleton' static reference to the RMI Registry.
		 */
		private static Registry REGISTRY;
		
		private static Format format = Format.Instance();
	  
 		public static final String BUILD = "52";
		public static final String VERSION = "1.1.1";
 		/**
 		 * DEBUG compares a literal with itself, so it is always false as written.
 		 */
		public static final boolean DEBUG = !"deployment".equals("deployment");

	///////////////
	// end singletons
	///////////////

	public WebMonitorAgent( Configuration configuration )
		throws java.rmi.RemoteException
	{
		this.configuration = configuration;
		this.configuration.setWebMonitor( this );
		name = this.configuration.getMonitorName();
		agentLogFile = new LogFile( this.configuration.getAgentLogFileName(), this.configuration.appendLogFiles() );
		monitorLogFile = new LogFile( this.configuration.getMonitorLogFileName(), this.configuration.appendLogFiles() );
		alarmManager = new AlarmManager( this, this.configuration.getAlarmsLogFileName(), this.configuration.appendLogFiles() );
	}
	
	public static Configuration Configuration()
	{
		// Needs Instance, which main sets before init; calling it earlier throws
		// NullPointerException.
		return Instance.getConfiguration();
	}
	
	public static Database GetDatabase()
	{
		// The database is created once, lazily. Any value other than 'relational database' selects
		// the text database.
		if (DB == null)
		{
			try
			{
				String type = Configuration().getDatabase();
				String dbName = "uk.co.peltatro.webmonitor.TextDatabase"; // default
				if ("relational database".equals( type ))
					dbName = "uk.co.peltatro.webmonitor.JDBCDatabase";
				Class dbClass = Class.forName( dbName );
				DB = (Database)dbClass.newInstance();
			}
			catch (Exception ex)
			{
				System.out.println( "Could not initialise the database. Check the 'database' property in WebMonitor.ini, valid values are 'text' and 'relational database'" );
				if (DEBUG) ex.printStackTrace();
				// Without a database the agent cannot run, so the process exits with status 1.
				System.exit(1);
			}
		}
		return DB;
	}

	public static Registry GetRegistry()
	{
		if (REGISTRY == null)
		{
			try
			{
				// On failure REGISTRY stays null, so a later call retries. init relies on this
				// while the registry is still starting: list() fails until the registry answers.
				Registry registry = LocateRegistry.getRegistry( WebMonitorAgent.Instance().getRMIPort() );
				registry.list();
				REGISTRY = registry;
			}
			catch (Exception ex)
			{
				WebMonitorAgent.Instance().agentLog( "Cannot locate registry: " + ex );
			}
		}
		return REGISTRY;
	}
	/**
	 * The singleton WebMonitor for this session.
	 */
	public static WebMonitorAgent Instance()
	{
		return Instance;
	}

	/**
	 * Launch the control window interface for the monitor.
	 * This infterface allows the user to start up the browser on the
	 * web-based management interface, on the wizard interface and even
	 * to shutdown the monitor.
	 */
	private static void LaunchWindowInterface()
	{
		try
		{
			// Runs before init so the controls are available during startup. Any failure, such as
			// a missing display, is ignored and the agent runs without a window.
			WMFrame frame = new WMFrame();
			frame.pack();
			frame.show();
		}
		catch (Throwable t)
		{
		}
	}

	public void agentLog( String msg )
	{
		String[] line = { Format.Now(),
											this.getName(),
											msg };
		this.agentLogFile.write( line );
	}
	
	protected boolean bindRegistry( String name, RemoteObject obj )
	{
		try
		{
			Registry registry = LocateRegistry.getRegistry( port );
			registry.rebind( name, obj );
		}
		catch(RemoteException ex)
		{
			return false;
		}
    return true;	
	}
	
	public void export( String name, RemoteObject obj )
	{
    int count = 5;
    boolean bound;
    // bindRegistry runs before the count test, so binding is tried up to six times, one second
    // apart.
    while(!(bound = bindRegistry(name, obj)) && count > 0)
    {
	  	System.out.print(".");
      count--;
      Utils.Wait( SECOND );
    }
    if (bound)
    	System.out.println("OK");
    else
			System.out.println("WARNING: could not bind RMI object " + name + 
							   " to registry on " + this.rmiHost);
	}
	
	public AlarmManager getAlarmManager()
	{
		return alarmManager;
	}
	/**
	 * Gets the configuration property.
	 */
	public Configuration getConfiguration()
	{
		return configuration;
	}
	/**
	 * Gets a possible internal error.
	 */
	public String getInternalError()
	{
		return (internalError == null || internalError.equals("")) ?
			  "No internal problem, all OK."
			  :
			  internalError;
	}
	/**
	 * Gets the management property.
	 */
	public ManagementImpl getManagement()
	{
		return management;
	}
	
	/**
	 * Gets the WebMonitorAgent's name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the port that the RMI server is waiting on.
	 */
	public int getRMIPort()
	{
		return port;
	}
	/**
	 * Gets the remoteAgentsMonitor property.
	 */
	public AgentsMonitor getRemoteAgentsMonitor()
	{
		return remoteAgentsMonitor;
	}
	/**
	 * Gets the urlsMonitor property.
	 */
	public UrlsMonitor getUrlsMonitor()
	{
		return urlsMonitor;
	}
	
	public void init() throws Exception
	{
	// Start up the RMI service.
		rmiHost = configuration.getRMIHost();
		// The configured lease value is in seconds; RMI expects milliseconds, e.g. 600 becomes
		// 600000.
		rmiLeaseValue = configuration.getRMILeaseValue()*1000;
	    // These properties are set before the registry starts and before ManagementImpl is
	    // exported, so that both use the configured host and lease.
	    System.getProperties().put("java.rmi.server.hostname", rmiHost);
	    System.getProperties().put("java.rmi.dgc.leaseValue", String.valueOf(rmiLeaseValue));

		// Must be set before startRegistry, whose thread reads this field.
		port = configuration.getRMIPort();
		if(configuration.isRMIEnabled())
		{
			this.startRegistry();
			if (DEBUG)
				System.out.print( "Waiting for RMI registry to come up on port " + port + " ..." );
			Registry rmiRegistry = null;
			// The registry starts on its own thread, so this waits up to five times, two seconds
			// apart, for it to answer.
			for (int i=0; i < 5; i++)
			{
				rmiRegistry = GetRegistry();
				if (rmiRegistry == null)
				{
					System.out.print( "waiting..." );
					Utils.Wait( 2 * SECOND );
				}
				else
					break;
			}
			// Construction is retried up to five times, two seconds apart, while the RMI runtime
			// is not ready.
			for (int i=0; this.management == null && i < 5; i++)
			{
				try
				{
					this.management = new ManagementImpl();
				}
				catch (java.rmi.RemoteException ex)
				{
					System.out.println( "... waiting" );
					Utils.Wait( 2 * SECOND );
				}
			}
			if (this.management == null)
				this.agentLog( "Error while initializing RMI" );
			this.export( REMOTE_MGT_NAME, this.management );
			// The socket factory is installed only after the management object has been bound.
			this.useCustomRMISockets();
		}
		
		if(this.configuration.useWebManagement())
		{
			// The short wait after start gives the internal server time before the monitors and
			// browser use it.
			ServerConnector.StartServer( this.configuration );
			Utils.Wait( SECOND );
		}
	
		alarmManager.init();

		if (DEBUG) System.out.println( "Start the web site monitor...");
		urlsMonitor = new UrlsMonitor( "web site", 
						GetDatabase().getMonitoredURLs(), 
						this.configuration.getMonitorPeriod(),
						this.configuration.getInitialSleepDelay(),
						this.configuration.isAdjustableSleepDelay(), 
						this.configuration.getThreadPoolSize());
		if (DEBUG) System.out.println( "Start the remote agents monitor...");
		remoteAgentsMonitor = new AgentsMonitor( "remote agents",
						GetDatabase().getRemoteAgents(), 
						this.configuration.getRemoteAgentsPeriod()); 
		if (DEBUG) System.out.println( "Start the timeout thread...");
		timeoutThread = new TimeoutThread();
	}
	/**
	 * Send a request to the internal web server that opens up the
	 * WebMonitor management screen in the user's default browser.
	 */
	public void launchManagementURL()
	{
		if (this.configuration.useWebManagement())
			BrowserControl.displayURL("http://" +
				"localhost" + ":" + 
				this.configuration.getServerPort() +
				this.configuration.getServerMonitorMapping() + "/management" );
	}
	/**
	 * Send a request to the internal web server that opens up the
	 * WebMonitor stop URL in the user's default browser.
	 */
	public void launchStopURL()
	{
		if (this.configuration.useWebManagement())
			BrowserControl.displayURL("http://" +
				"localhost" + ":" + 
				this.configuration.getServerPort() + 
				"/docs/stop.html" );
	}
	/**
	 * Send a request to the internal web server that opens up the
	 * wizard configuration URL in the user's default browser.
	 */
	public void launchWizardURL()
	{
		if (this.configuration.useWebManagement())
			BrowserControl.displayURL( "http://" +
				"localhost" + ":" + 
				this.configuration.getServerPort() +
				this.configuration.getServerMonitorMapping() + "/wizard" );
	}
	
	/**
	 * Main program. Configuration file is the first and mandatory
	 * parameter. 
	 * Configuration properties may be passed using the 'property=xxxx'
	 * syntax; backslashes in them are turned into forward slashes.
	 */
	public static void main( String args[] ) 
	{
		System.out.println( "WebMonitor agent v" + VERSION + " (build " + BUILD + ")" ); 
		System.out.println( "Copyright 1999-2000 Sample Software Co." ); 
		if (args.length == 0)
		{
			System.out.println( "Syntax: java uk.co.peltatro.WebMonitorAgent <config file> [property=value]*" );
			System.exit(0);
		}
		// License checks run only when DEBUG is false, that is, always as written. Any failed
		// check exits with status 1.
		if (!DEBUG)
		{
			Adler32 adl = new Adler32();
			CRC32 crc = new CRC32();
			adl.update( WMLicense.data );
			crc.update( WMLicense.data );
			if (WMLicense.isFreeware())
			{
				// checksum for Freeware
				if (adl.getValue() != 3690074143L &&
				     crc.getValue() != 219675589)
				{
					System.out.println("Invalid license found. Exiting...");
					System.exit(1);
				}
			}
			else if (WMLicense.isShareware())
			{
				// checksum for Shareware
				if (adl.getValue() != 93391852L &&
				     crc.getValue() != 38743852)
				{
					System.out.println("Invalid license found. Exiting...");
					System.exit(1);
				}
			}
			else if (WMLicense.isCommercial())
			{
				// checksum for Commercial
				if (adl.getValue() != 3081638100L &&
				     crc.getValue() != 2363678154L)
				{
					System.out.println("Invalid license found. Exiting...");
					System.exit(1);
				}
			}
			else if (WMLicense.isInternal())
			{
				// checksum for Internal version
				if (adl.getValue() != 2096434936L &&
				     crc.getValue() != 1541085223)
				{
					System.out.println("Invalid license found. Exiting...");
					System.exit(1);
				}
			}
			adl.update( WMLicense.ToBytes( WMLicense.getCompanyName()));
			crc.update( WMLicense.ToBytes( WMLicense.getDatePurchased()));
			adl.update( WMLicense.ToBytes( WMLicense.getLicenseID()));
			crc.update( WMLicense.ToBytes( WMLicense.getProductName()));
			adl.update( WMLicense.ToBytes( WMLicense.getUserName()));
			if (adl.getValue() != WMLicense.getCheck() ||
			     crc.getValue() != WMLicense.getCheck2())
			{
				System.out.println("Invalid license found. Exiting...");
				System.exit(1);
			}
		}
		String msg1 = "WebMonitor starting at local time " + Format.Now()
				+ " and GMT time " + Format.NowGMT();
		System.out.println( msg1 );
		// Every argument after the config file is a property override; backslashes become forward
		// slashes.
		String[] customProperties = new String[ args.length - 1];
		for (int i=0; i < customProperties.length; i++)
		{
			customProperties[i] = args[i+1];
			if (customProperties[i] != null)
				customProperties[i] = customProperties[i].replace( '\\', '/');
		}

		Configuration configuration = new Configuration( args[0], customProperties );
		if (configuration.isRMIEnabled())
			System.out.println( "Using port " + 
				configuration.getRMIPort() + " for remote access");
		if (configuration.useWebManagement())
			System.out.println( "Using port " + 
				configuration.getServerPort() + " for internal web server");
		
		try
		{
			// Instance is assigned before init because init and the classes it creates reach the
			// agent through Instance() and Configuration().
			Instance = new WebMonitorAgent( configuration );
			if (configuration.doStartWindowInterface())
			{	
				LaunchWindowInterface();
			} 
			
			Instance.init();
			Instance.run();
			if (WMLicense.isShareware())
			{
				// Capitalises the first letter of the license name for display.
				String lic = WMLicense.getLicense().substring(0, 1).toUpperCase() +
						 WMLicense.getLicense().substring(1);
				System.out.println( lic + " version.");
				Instance().agentLog( lic + " version." );
			}
			
			Instance().agentLog( msg1 );
			System.out.println( "\nRunning." );
			if (configuration.useWebManagement())
				System.out.println( "Management running on http://" + 
					configuration.getRMIHost() + ":" + 
					configuration.getServerPort() + 
					configuration.getServerMonitorMapping() + "/management\n" );
			else
				System.out.println( "You can start separately a web-based management process.\n" );
		}
		catch (Exception ex)
		{
			if (DEBUG) ex.printStackTrace();
			System.out.println( "An error has occured while starting the WebMonitor: " + ex.getMessage() );
			System.exit(1);
		}
	}

	public void monitorLog( String event, 
					 Monitored mon, 
					 String msg )
	{
		String dt = Format.Now();
		String gmt = Format.NowGMT();
		String[] line = { dt,
											this.getName(),
											event,
											mon.getType(),
											mon.getName(),
											msg };
		GetDatabase().recordMonitorEvent( 
				gmt, this.getName(), mon.getName(), event, dt, msg );
		this.monitorLogFile.write( line );
	}
		
	public void perfLog(String type, String client, String url, float perf)
	{
		String branch = "";
		String ma = this.getName();
		// The branch is one letter per name: agent name 'live'/'cont'/'emer' gives 1/2/3, none gives
		// nothing. The client name maps the same way, but 'w' if none match. Example: agent 'live-1'
		// with client 'cont' gives "12"; agent 'x' with client 'site' gives "w".
		if (ma.indexOf("live") >= 0)
			branch += "1";
		else
		if (ma.indexOf("cont") >= 0)
			branch += "2";
		else
		if (ma.indexOf("emer") >= 0)
			branch += "3";
		ma = client;
		if (ma.indexOf("live") >= 0)
			branch += "1";
		else
		if (ma.indexOf("cont") >= 0)
			branch += "2";
		else
		if (ma.indexOf("emer") >= 0)
			branch += "3";
		else branch += "w";
		
		String gmt = Format.NowGMT();

		GetDatabase().recordPerf(gmt, type, branch, this.getName(), client, url, perf);
	}
		
	public void run()
	{
		this.urlsMonitor.startMonitoring();
		this.remoteAgentsMonitor.startMonitoring();
		this.timeoutThread.start();
		if (this.configuration.useWebManagement())
		{
			String url = "http://" + 
				"localhost" +
				":" + 
				this.configuration.getServerPort() +
				this.configuration.getServerMonitorMapping();
			// The first run opens the wizard and saves firstRun=false, so later starts open the
			// management page.
			if (this.configuration.isFirstRun())
			{
				url += "/wizard";
				configuration.setProperty( "firstRun", "false" );
				configuration.save();
			}
			else
			{
				url += "/management";
			}
			BrowserControl.displayURL( url );
		}
	}

	public void setInternalError( String internalError )
	{
		// Only the first non-empty error is kept; later ones are ignored until it is cleared.
		if (this.internalError == null || this.internalError.equals(""))
			this.internalError = internalError;
	}
	
	public void shutDown(String shutter)
	{
		this.agentLog( "Shutdown ordered by " + shutter );
		this.getAlarmManager().raiseAlarm( this.getName(), 
						"SYSTEM", 
						"WebMonitor is shut down by " + shutter, 
						MT_AGENT );
			// Every monitored url gets an 'Info' Shutdown event before the monitors are stopped.
			Enumeration enume = this.getUrlsMonitor().getMonitoredObjects();
			while( enume.hasMoreElements())
				this.monitorLog( "Info", 
							(MonitoredURL)enume.nextElement(), 
							"Shutdown" );
			this.getUrlsMonitor().stopMonitoring();
			this.getRemoteAgentsMonitor().stopMonitoring();
		}
	
	public void startRegistry()
	{
		if (DEBUG)
			System.out.println( "Starts RMI registry on " + 
				System.getProperties().get("java.rmi.server.hostname") + ":" + 
				this.configuration.getRMIPort() );
		else
			System.out.print( "Starting RMI connection service on port " + 
				this.configuration.getRMIPort() + "..." );
		// RegistryImpl.main does not return while the registry runs, so it gets its own thread.
		new Thread() 
		{
			public void run()
			{
				RegistryImpl.main(new String[] { String.valueOf( port ) } );
			}
		}.start();
	}
	
	public String toString()
	{
		return name;
	}
	
	private void useCustomRMISockets()
	{
		try
		{
			// Loaded by name because the class may not exist on every JVM. Any failure, including
			// a factory already set, leaves the default sockets.
			Class clazz = Class.forName("sun.rmi.transport.proxy.RMIHttpToPortSocketFactory");
			RMISocketFactory socketFactory = (RMISocketFactory) clazz.newInstance();
			if (socketFactory != null)
				RMISocketFactory.setSocketFactory( socketFactory );
		}
		catch (Throwable t)
		{
			// don't care. No custom sockets
			if (DEBUG) System.out.println( "Cannot use custom sockets: " + t );
		}
	}
}
