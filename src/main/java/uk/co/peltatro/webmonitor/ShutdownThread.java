package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;

/**
 * Thread to exit the process after the configured shutdown delay
 **/
final class ShutdownThread extends Thread {

    private final ManagementImpl management;

    /**
     * Constructor 
     * @param management the management instance
     */
    ShutdownThread(ManagementImpl management) {
	this.management = management;
    }

    /**
     * Runs
     */
    public void run() {
	// wait the configured shutdown delay, in seconds
	Utils.Wait(1000*management.webMonitor.getConfiguration().shutdownSleep());	   
	System.exit(0);
    }
}
