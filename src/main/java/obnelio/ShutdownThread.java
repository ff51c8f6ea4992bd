/*
 * Thread that calls Utils.Wait(3000), then asks the servlet's agent handle to shut down with
 * reason "User", printing the error if that fails.
 */
package obnelio;

import com.dalleza.util.Utils;

final class ShutdownThread extends Thread {

	private final ManagementServlet servlet;
	
	ShutdownThread(ManagementServlet servlet) {
		this.servlet = servlet;
	}

	public void run() {
		Utils.Wait(3000);
		try {
			servlet.management.shutdown("User");
		}catch(Exception e) {
			System.out.println("Cannot shut down the monitoring agent: " + e);
		}
	}

}
