package uk.co.peltatro.webmonitor;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import uk.co.peltatro.util.ConfirmDialog;

/**
 * Utility class to open a web page from an
 * application in the default browser.
 */
class BrowserControl
{
    /**
     * Used to identify the windows platform.
     */
    private final static String WIN_ID = "windows";
    /**
     * The default system browser under windows.
     */
    private final static String WIN_PATH = "rundll32";
    /**
     * The flag to display a url.
     */
    private final static String WIN_FLAG = "url.dll,FileProtocolHandler";
    /**
     * The default browser under unix.
     */
    private final static String UNIX_PATH = "netscape";
    /**
     * The flag to display a url.
     */
    private final static String UNIX_FLAG = "-remote openURL";
    /*
     * Cache for browser name.
     */
    private static String browserName = null;
    
    /**
     * Ask the user to choose a browser program and open the url with it.
     *
     * @param url the url to display
     */
    private static void askForBrowser(String url) throws IOException
    {
        // The dialog appears only while no browser is cached; a cached browser opens the url
        // directly. A cancelled dialog leaves browserName null, so the next call asks again.
        if (browserName == null)
        {
            // Ask for browser
            Frame f = WMFrame.Instance();
            // FileDialog needs a parent frame, so a fresh one is made when the main window does
            // not exist.
            if (f == null)
            {
                // No frame, can be called via log viewer for instance.
                f = new Frame();
                f.show();
            }
            FileDialog fd = new FileDialog(f);
            fd.setMode(FileDialog.LOAD);
            fd.setTitle("Choose the browser to use:");
            fd.setVisible(true);
            
            String dir = fd.getDirectory();
            String fil = fd.getFile();
            if (f != WMFrame.Instance())
                f.dispose();
            
            // A cancelled dialog gives null or empty parts, and both must be non-empty to be
            // accepted.
            if (dir != null && dir.length() != 0 && fil != null && fil.length() != 0)
            {
                File file = new File(dir + fil);
                if (file != null)
                {
                    browserName = file.getPath();
                }
            }
        }
        if (browserName != null)
        {
            // The array form passes the url as one argument, without splitting it on spaces.
            String[] commandLine = { browserName, url };
            Runtime.getRuntime().exec(commandLine);
        }
    }
    
    private static void askUserGotoUrl(String url)
    {
        new ConfirmDialog(WMFrame.Instance(), "Display url", "Display the url " + url + " in your browser").show();
    }
    
    /**
     * Fallback chain: platform launch, then ask for a browser, then a confirm dialog, then a
     * console message. Any Throwable moves to the next step.
     */
    public static void displayURL(String url)
    {
        try
        {
            // attempt to select the default web browser on the system
            if (isWindowsPlatform())
            {
                String URLflag = WIN_PATH + " " + WIN_FLAG + " ";
                String cmd = URLflag + url;
                Runtime.getRuntime().exec(cmd);
            }
            else if (isMacPlatform())
            {
                // Loaded by reflection so this class still loads on platforms without that
                // library. Any failure goes to the fallback chain.
                Class fileMgr = Class.forName("com.apple.mrj.MRJFileUtils");
                Method openURL = fileMgr.getDeclaredMethod("openUrl", new Class[] { "".getClass() });
                openURL.invoke(null, new Object[] { url });
            }
            else
            {
                String url1 = "netscape -remote openURL(" + url + ")";
                // This blocks until the remote command ends, and a non-zero exit starts netscape
                // directly with the url.
                int exitCode = Runtime.getRuntime().exec(url1).waitFor();
                if (exitCode != 0)
                {
                    url1 = "netscape " + url;
                    Runtime.getRuntime().exec(url1);
                }
            }
        }
        catch (Throwable e)
        {
            try
            {
                askForBrowser(url);
            }
            catch (Throwable ex)
            {
                try
                {
                    askUserGotoUrl(url);
                }
                catch (Throwable exx)
                {
                    System.out.println("Open the url " + url + " in your browser");
                }
            }
        }
    }
    
    /**
     * Exec a program.
     *
     * @param progName the full qualified name of the program or command.
     */
    private static void execute(String progName) throws IOException
    {
        // Both output streams are pumped, so the child does not block when a pipe buffer fills.
        // The pumps are joined before the exit value is read. An interrupt ends the wait silently.
        try
        {
            Process p = Runtime.getRuntime().exec(progName);
            
            PrintWriter pw = new PrintWriter(System.out);
            Thread outPump = new StreamPumper(p.getInputStream(), "exec", pw);
            Thread errPump = new StreamPumper(p.getErrorStream(), "error", pw);
            outPump.start();
            errPump.start();
            
            p.waitFor();
            outPump.join();
            errPump.join();
            p.destroy();
            if (pw != null)
                pw.close();
            
            int val = p.exitValue();
            if (val != 0)
            {
                System.out.println("Failed exec, error result: " + val);
            }
        }
        catch (InterruptedException ie)
        {
            // Nothing.
        }
    }
    
    /**
     * Matches "mac" anywhere in os.name, ignoring case. A missing property gives false.
     */
    public static boolean isMacPlatform()
    {
        String osname = System.getProperty("os.name");
        if (osname != null)
        {
            return (osname.toLowerCase().indexOf("mac") >= 0);
        }
        else
            return false;
    }
    
    public static boolean isWindowsPlatform()
    {
        String osname = System.getProperty("os.name");
        if (osname != null)
        {
            // Prefix match on the lower-cased os.name, e.g. "Windows 10" gives true.
            return (osname.toLowerCase().startsWith(WIN_ID));
        }
        else
            return false;
    }
}
