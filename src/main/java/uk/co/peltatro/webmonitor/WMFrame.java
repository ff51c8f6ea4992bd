/*
 * Builds a small AWT control window with four buttons: two open the wizard or management pages in
 * a browser through the agent, one shuts the whole agent down, and one just closes the window.
 * Stopping and closing, including the window's close box, each go through a confirmation dialog
 * first. The constructor stores itself in a static field, so Instance returns the most recently
 * built frame, or null before any is built.
 */
package uk.co.peltatro.webmonitor;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;

import uk.co.peltatro.util.ConfirmDialog;

public class WMFrame extends Frame
{
	/**
	 * This is the 'singleton' static reference to the control window.
	 */
	 private static WMFrame Instance;
	 
	Panel jPanel1 = new Panel();
	Button wizardBtn = new Button();
	Button mgtBtn = new Button();
	Button stopBtn = new Button();
	Button closeBtn = new Button();

    public WMFrame()
    {
        super();
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		// This is set even when jbInit fails, so Instance can still return a half-built frame.
		Instance = this;
    }
    /**
     * The singleton control window for this session.
     */
    public static WMFrame Instance()
    {
    	return Instance;
    }
    
    // Close the window after confirmation
    void closeWindow()
    {
     	ConfirmDialog dlg = new ConfirmDialog( this, "Confirm close", "Close this window but leave the monitor running in the background.");
    	dlg.show();
    	// Declining leaves the window open; confirming disposes only this frame, and the agent
    	// keeps running.
    	if (dlg.isConfirmed()) dispose();    
    }
    
    private void jbInit() throws Exception
    {
        // Routing the close box through closeWindow means closing from the title bar also asks for
        // confirmation.
        addWindowListener(
        	new WindowAdapter()
        	{
        		public void windowClosing(WindowEvent evt)
        		{
        			WMFrame.this.closeWindow();
				}
        	});
    	wizardBtn.setLabel("Wizard");
    	wizardBtn.addActionListener( 
    		new ActionListener()
			{
    			public void actionPerformed( ActionEvent evt )
    			{
    				WMFrame.this.showWizard();
    			}
    		});
    	mgtBtn.setLabel("Management");
    	mgtBtn.addActionListener( 
    		new ActionListener()
			{
    			public void actionPerformed( ActionEvent evt )
    			{
    				WMFrame.this.showURLs();
    			}
    		});

    	stopBtn.setLabel("Stop");
    	stopBtn.addActionListener( 
    		new ActionListener()
			{
    			public void actionPerformed( ActionEvent evt )
    			{
    				WMFrame.this.stopMonitor();
    			}
    		});

    	closeBtn.setLabel("Close");
    	closeBtn.addActionListener( 
    		new ActionListener()
			{
    			public void actionPerformed( ActionEvent evt )
    			{
    				WMFrame.this.closeWindow();
    			}
    		});

    // Main Frame
		this.setTitle("WebMonitor Control");
		jPanel1.setBackground(Color.lightGray);
		jPanel1.add(wizardBtn);
		jPanel1.add(mgtBtn);
		jPanel1.add(stopBtn);
		jPanel1.add(closeBtn);
		// A Frame's default layout is BorderLayout, so the panel fills the window.
		this.add(jPanel1, BorderLayout.CENTER);
        this.pack();
    }
    	
	/**
	 * Show URLs in default browser.
	 */
	void showURLs()
	{
		// Without a running agent the button does nothing.
		if (WebMonitorAgent.Instance() != null)
			WebMonitorAgent.Instance().launchManagementURL();
	}
	/**
	 * Show wizard in default browser.
	 */
	void showWizard()
	{
		if (WebMonitorAgent.Instance() != null)
			WebMonitorAgent.Instance().launchWizardURL();
	}
    /**
     * Shutdown the whole program.
     */
    void stopMonitor()
    {
    	ConfirmDialog dlg = new ConfirmDialog( this, "Confirm shutdown", "Shutdown the WebMonitor application.");
    	dlg.show();
    	if (dlg.isConfirmed())
		{
			try
			{
				if (WebMonitorAgent.Instance() != null)
					WebMonitorAgent.Instance().getManagement().shutdown( "Window Controller" );
			}
			catch (RemoteException rex)
			{
				// A failed remote shutdown is only printed, and the window is still disposed
				// below.
				rex.printStackTrace();
			}
			
			dispose();
		}
    }

}
