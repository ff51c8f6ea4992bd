/*
 * Loads the monitor's settings in three layers and serves them as typed values. Defaults come from
 * the WebMonitor resource bundle, the properties file overrides them, and command-line arguments
 * override both. Each typed getter reads a raw trimmed string through getParameter and converts
 * it. On failure it logs through the attached agent, or prints to stdout before one is attached,
 * and returns false or -1. save writes back only keys whose value differs from the default and
 * that do not start with a reserved prefix, so the file stays a list of local overrides.
 */
package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.ini.InitProperties;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Configuration runtime methods.
 */

public class Configuration {
    /**
     * Path read at construction and overwritten by save; the same file is both input and output.
     */
    private String propertiesFileName;
    /**
     * Top layer of the chain (arguments over file over defaults); every getter and setProperty
     * works on this object.
     */
    private Properties properties;
    /**
     * Bundle-only layer, kept separately so isOverridenProperty can compare each key against its
     * original default.
     */
    private Properties defaultProperties;
    /**
     * Null until setWebMonitor is called; until then every error message goes to System.out
     * instead of the agent log.
     */
    private WebMonitorAgent webMonitor;

    /**
     * Each layer is built on the previous one, so a later source wins for the same key; a null
     * args array leaves the file layer on top.
     */
    public Configuration(String propertiesFileName, String[] args) {
        this.propertiesFileName = propertiesFileName;

        try {
            // defaults come from the WebMonitor resource bundle
            defaultProperties = new InitProperties(null,
                ResourceBundle.getBundle("WebMonitor", Locale.getDefault()),
                null);

            // overwrite default properties with the properties file
            properties = new InitProperties(defaultProperties, propertiesFileName,
                null);
            // overwrite with the given arguments
            if (args != null)
                properties = new InitProperties(properties, args,
                    null);
        } catch (Exception e) {
            System.out.println("FATAL Error while loading properties: " + e);
            if (WebMonitorAgent.DEBUG)
                e.printStackTrace();
            // Any failure building the layers ends the process, so no Configuration instance ever
            // exists with null properties.
            System.exit(1);
        }
    }

    /**
     * Each boolean accessor reads one key, and a missing or malformed value reads as false. Some
     * keys differ from the method name and must be matched exactly, e.g. checkIpAddress reads
     * "checkIPAddress" and isRMIEnabled reads "useRMI".
     */
    public boolean allowChangePublicProtected() {
        return getBooleanValue("allowChangePublicProtected");
    }

    public boolean appendAdvertMessages() {
        return getBooleanValue("appendAdvertMessages");
    }

    public boolean appendLogFiles() {
        return getBooleanValue("appendLogFiles");
    }

    public boolean checkIpAddress() {
        return getBooleanValue("checkIPAddress");
    }

    public boolean clientAlarmIsSufficient() {
        return getBooleanValue("clientAlarmIsSufficient");
    }

    public boolean doAlarmOnContentChanged() {
        return getBooleanValue("alarmOnContentChanged");
    }

    public boolean doArchiveChangedPages() {
        return getBooleanValue("archiveChangedPages");
    }

    public boolean doEscalateContentChangeAlarm() {
        return getBooleanValue("escalateContentChangeAlarm");
    }

    public boolean doInformRestart() {
        return getBooleanValue("informRestart");
    }

    public boolean doSiteAlarms() {
        return getBooleanValue("siteAlarms");
    }

    public boolean doSiteEscalation() {
        return getBooleanValue("siteEscalation");
    }

    public boolean doStartWindowInterface() {
        return getBooleanValue("startWindowInterface");
    }

    public boolean doSystemAlarms() {
        return getBooleanValue("systemAlarms");
    }

    public boolean doSystemEscalation() {
        return getBooleanValue("systemEscalation");
    }

    public boolean doTestContent() {
        return getBooleanValue("testContent");
    }

    public boolean doUrlTimeoutAlarms() {
        return getBooleanValue("urlTimeoutAlarms");
    }

    public boolean dontRecordInfoEvents() {
        return getBooleanValue("dontRecordInfoEvents");
    }

    public boolean dontRecordWarningEvents() {
        return getBooleanValue("dontRecordWarningEvents");
    }

    public String getAdvertMsg() {
        return getParameter("advertMsg");
    }

    public String getAgentLogFileName() {
        return getParameter("agentLog");
    }

    public String getAlarmsLogFileName() {
        return getParameter("alarmsLog");
    }

    public String getArchivePagesDir() {
        return getParameter("archivePagesDir");
    }

    /**
     * Accepts only the words true or false in any letter case, so "TRUE" gives true while "yes" or
     * "1" throws and becomes false in getBooleanValue.
     */
    private boolean getBooleanParameter(String key) throws Exception {
        String p = getParameter(key);
        if (p == null) {
            throw new Exception("Parameter " + key + " not found");
        }
        if ("true".equalsIgnoreCase(p)) {
            return true;
        } else if ("false".equalsIgnoreCase(p)) {
            return false;
        } else {
            throw new Exception("Parameter " + key + " must be true or false");
        }
    }

    /**
     * Turns every lookup or parse failure into false after printing the stack trace and logging
     * the key with the exception message, so callers never see an exception.
     */
    private boolean getBooleanValue(String key) {
        try {
            return getBooleanParameter(key);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "Error while loading property " + key + " : " +
                e.getMessage();
            if (webMonitor != null) {
                webMonitor.agentLog(errorMsg);
            } else {
                System.out.println(errorMsg);
            }
            // A failed flag reads as disabled, so for example a misspelled "siteAlarms" value
            // silently switches site alarms off.
            return false;
        }
    }

    /**
     * Integer accessors go through getIntValue, so -1 is what callers get when a key is missing or
     * not a whole number.
     */
    public int getCycleAvgModulo() {
        return getIntValue("cycleAvgModulo");
    }

    public String getDBDriver() {
        return getParameter("dbDriver");
    }

    public String getDBLogin() {
        return getParameter("dbLogin");
    }

    public String getDBPassword() {
        return getParameter("dbPassword");
    }

    public String getDBUrl() {
        return getParameter("dbUrl");
    }

    public String getDatabase() {
        return getParameter("database");
    }

    public String getExternalMonitorScheme() {
        return getParameter("externalMonitorScheme");
    }

    /**
     * Parsing uses Float.valueOf, so "0.25" gives 0.25 and "1e-2" gives 0.01, while text such as
     * "abc" throws NumberFormatException, caught by getFloatValue.
     */
    private float getFloatParameter(String key) throws Exception {
        String p = getParameter(key);
        if (p == null) {
            throw new Exception("Parameter " + key + " not found");
        }
        return Float.valueOf(p).floatValue();
    }

    /**
     * Same error path as getBooleanValue, but the fallback is -1, which getPerformanceTolerance
     * then passes on to its caller.
     */
    private float getFloatValue(String key) {
        try {
            return getFloatParameter(key);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "Error while loading property " + key + " : " +
                e.getMessage();
            if (webMonitor != null) {
                webMonitor.agentLog(errorMsg);
            } else {
                System.out.println(errorMsg);
            }
            return -1;
        }
    }

    public String getHostMailAddress() {
        return getParameter("hostMailAddress");
    }

    public int getInitialSleepDelay() {
        return getIntValue("initialSleepDelay");
    }

    private int getIntParameter(String key) throws Exception {
        String p = getParameter(key);
        if (p == null) {
            throw new Exception("Parameter " + key + " not found");
        }
        // The value is already trimmed by getParameter, so " 30 " parses as 30; "30s" or a value
        // beyond the int range throws and ends as -1.
        return Integer.parseInt(p);
    }

    /**
     * Shared by every int accessor. For example, an rmiPort of "abc" is logged with the parser's
     * message, and getRMIPort returns -1.
     */
    private int getIntValue(String key) {
        try {
            return getIntParameter(key);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "Error while loading property " + key + " : " +
                e.getMessage();
            if (webMonitor != null) {
                webMonitor.agentLog(errorMsg);
            } else {
                System.out.println(errorMsg);
            }
            return -1;
        }
    }

    /**
     * File-name keys such as "KobbyFileName", "URLFileName" and "RemoteAgentsFileName" start with
     * a capital letter; property keys are case-sensitive.
     */
    public String getKobbyFileName() {
        return getParameter("KobbyFileName");
    }

    /**
     * Like getIntParameter, but with Long.parseLong, so values up to the long range are accepted.
     */
    private long getLongParameter(String key) throws Exception {
        String p = getParameter(key);
        if (p == null) {
            throw new Exception("Parameter " + key + " not found");
        }
        return Long.parseLong(p);
    }

    /**
     * Same logging and -1 fallback as getIntValue, for long-typed keys.
     */
    private long getLongValue(String key) {
        try {
            return getLongParameter(key);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "Error while loading property " + key + " : " +
                e.getMessage();
            if (webMonitor != null) {
                webMonitor.agentLog(errorMsg);
            } else {
                System.out.println(errorMsg);
            }
            return -1;
        }
    }

    /**
     * The key is "maxAlarmAcknowledgeDelay", not the method's name.
     */
    public int getMaxAcknowledgeDelayInitValue() {
        return getIntValue("maxAlarmAcknowledgeDelay");
    }

    public int getMaxAllowedAlarms() {
        return getIntValue("maxAllowedAlarms");
    }

    public int getMaxContentLength() {
        return getIntValue("maxContentLength");
    }

    public int getMaxPoolWait() {
        return getIntValue("maxPoolWait");
    }

    public int getMaxTestDuration() {
        return getIntValue("maxTestDuration");
    }

    public int getMaxTimeoutAllowed() {
        return getIntValue("maxTimeoutAllowed");
    }

    public int getMaxTryAlarm() {
        return getIntValue("maxTryAlarm");
    }

    public int getMinContentLength() {
        return getIntValue("minContentLength");
    }

    public String getMonitorLogFileName() {
        return getParameter("monitorLog");
    }

    public String getMonitorName() {
        return getParameter("monitorName");
    }

    public int getMonitorPeriod() {
        return getIntValue("monitorPeriod");
    }

    public String getOurAddress() {
        return getParameter("ourAddress");
    }

    /**
     * Single entry point for raw values; every typed getter and isReservedProperty depend on it
     * trimming surrounding whitespace.
     */
    public String getParameter(String key) {
        try {
            return properties.getProperty(key).trim();
        } catch (MissingResourceException e) {
            String errorMsg = "Property " + key + " not found";
            if (webMonitor != null) {
                webMonitor.agentLog(errorMsg);
            } else {
                System.out.println(errorMsg);
            }
            // A null return makes the typed parameter methods throw "not found", which their
            // wrappers turn into false or -1.
            return null;
        }
    }

    public String getPerformanceFileName() {
        return getParameter("performanceFileName");
    }

    public float getPerformanceTolerance() {
        return getFloatValue("performanceTolerance");
    }

    /**
     * Returns the live top-layer object itself, so changes made through it are seen by every
     * getter and by save.
     */
    public Properties getProperties() {
        return properties;
    }

    public String getPropertiesFileName() {
        return propertiesFileName;
    }

    public String getRMIHost() {
        return getParameter("rmiHost");
    }

    public int getRMILeaseValue() {
        return getIntValue("rmiLeaseValue");
    }

    public int getRMIPort() {
        return getIntValue("rmiPort");
    }

    /**
     * Keys here use the plural "remoteAgents" prefix although the methods say "RemoteAgent".
     */
    public int getRemoteAgentAlarmLevel() {
        return getIntValue("remoteAgentsAlarmLevel");
    }

    public int getRemoteAgentMaxTestCount() {
        return getIntValue("remoteAgentsMaxTestCount");
    }

    public String getRemoteAgentsFileName() {
        return getParameter("RemoteAgentsFileName");
    }

    public int getRemoteAgentsPeriod() {
        return getIntValue("remoteAgentsPeriod");
    }

    public int getRemoteAgentsRetryDelay() {
        return getIntValue("remoteAgentsRetryDelay");
    }

    /**
     * Keys with a "server." prefix are ordinary lookups here; whether save skips them depends on
     * the system.reservedWords list.
     */
    public String getServerDocBase() {
        return getParameter("server.docbase");
    }

    public String getServerHostName() {
        return getParameter("server.hostname");
    }

    public String getServerINet() {
        return getParameter("server.inet");
    }

    public String getServerMonitorDocBase() {
        return getParameter("server.webapp.monitor.docbase");
    }

    public String getServerMonitorMapping() {
        return getParameter("server.webapp.monitor.mapping");
    }

    public int getServerPort() {
        return getIntValue("server.port");
    }

    public String getServerTempDir() {
        return getParameter("server.tempdir");
    }

    public int getThreadPoolSize() {
        return getIntValue("monitorThreadPoolSize");
    }

    public String getURLFileName() {
        return getParameter("URLFileName");
    }

    public String getWM1CCEmail() {
        return getParameter("system.wm1copy.email");
    }

    public WebMonitorAgent getWebMonitor() {
        return webMonitor;
    }

    public boolean ignoreDNSProblems() {
        return getBooleanValue("ignoreDNSProblems");
    }

    public boolean isAdjustableSleepDelay() {
        return getBooleanValue("adjustableSleepDelay");
    }

    public boolean isDisconnectedTest() {
        return getBooleanValue("disconnectedTest");
    }

    public boolean isFirstRun() {
        return getBooleanValue("firstRun");
    }

    public boolean isInitiallyAdjustableSleepDelay() {
        return getBooleanValue("isInitiallyAdjustableSleepDelay");
    }

    /**
     * True when Utils.Equals finds that the effective value differs from the bundle default, i.e.
     * the file, an argument or setProperty changed it.
     */
    private boolean isOverridenProperty(String s) {
        return !Utils.Equals(properties.getProperty(s),
            defaultProperties.getProperty(s));
    }

    public boolean isRMIEnabled() {
        return getBooleanValue("useRMI");
    }

    /**
     * Prefix match against the comma-separated system.reservedWords value. With "system.,server."
     * the key "server.port" is reserved because it starts with "server.", while "monitorPeriod" is
     * not.
     */
    private boolean isReservedProperty(String s) {
        String m = getParameter("system.reservedWords");
        StringTokenizer st = new StringTokenizer(m, ",");
        while (st.hasMoreTokens()) {
            if (s.startsWith(st.nextToken())) {
                return true;
            }
        }
        return false;
    }

    public boolean printAllPerformanceInfo() {
        return getBooleanValue("printAllPerformanceInfo");
    }

    public boolean printPerformanceInfo() {
        return getBooleanValue("printPerformanceInfo");
    }

    /**
     * Writes the overridden, non-reserved properties back to the properties file.
     */
    public synchronized void save() {
        // Declared outside the try so the finally block can close it when the writer chain was
        // created.
        PrintWriter out = null;
        try {
            // Opened with append set to false, so the existing file is truncated and replaced by
            // the regenerated contents.
            FileWriter fw = new FileWriter(propertiesFileName, false);

            BufferedWriter bw = new BufferedWriter(fw);
            // Autoflush is on, so each println reaches the file as it is written rather than only
            // at close.
            out = new PrintWriter(bw, true);

            // Header lines are comments, so re-reading the file through the properties loader
            // ignores them.
            out.println("# re-generated ");
            out.println("# " + new Date());
            out.println("");

            Enumeration e = properties.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Both tests run for every key: defaults and reserved settings are left out, so
                // the file holds only local overrides.
                if (isOverridenProperty(key) && !isReservedProperty(key)) {
                    // Each saved key is preceded by its "name." and "help." entries as comment
                    // lines, looked up in the same layered properties.
                    out.println("# " +
                        properties.getProperty("name." + key));
                    out.println("# " +
                        properties.getProperty("help." + key));
                    out.println(key + "=" +
                        properties.getProperty(key));
                    out.println("");
                }
            }
        } catch (Exception e) {
            // Logs through the static WebMonitorAgent.Instance() rather than the webMonitor field,
            // so this path requires a live agent instance.
            WebMonitorAgent.Instance().agentLog("Error while flushing url file.");
        } finally {
            // Closing also closes the BufferedWriter and FileWriter beneath it, releasing the file
            // even when writing failed part way through.
            if (out != null)
                out.close();
        }
    }

    /**
     * Writes into the top layer. A value that differs from its default therefore becomes an
     * override that save will persist, unless the key is reserved.
     */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Once set, later errors from getParameter and the typed getters go to the agent log instead
     * of stdout.
     */
    public void setWebMonitor(WebMonitorAgent wma) {
        webMonitor = wma;
    }

    /**
     * Read through getIntValue, so a missing or malformed value yields -1.
     */
    public int shutdownSleep() {
        return getIntValue("shutdownSleep");
    }

    public boolean summaryNotification() {
        return getBooleanValue("summaryNotification");
    }

    public String summarySubject() {
        return getParameter("summarySubject");
    }

    public String summaryText() {
        return getParameter("summaryText");
    }

    public boolean useStrictContentPolicy() {
        return getBooleanValue("useStrictContentPolicy");
    }

    public boolean useWebManagement() {
        return getBooleanValue("useWebManagement");
    }

    public boolean verifyContentOncePerCycle() {
        return getBooleanValue("verifyContentOncePerCycle");
    }
}
