package uk.co.peltatro.webmonitor;

import com.dalleza.util.Utils;
import com.dalleza.util.date.TimeConstants;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import uk.co.peltatro.util.Format;

/**
 * Runs one test of a MonitoredURL on a ConnectionTestThread. Results come back through a String
 * array: msg[0] holds the summary, which is empty on success, and msg[1] holds extra detail.
 * Callers must pass an array of at least two elements.
 */
public class ConnectionTest extends AbstractTest implements TimeConstants {
    // CLASS fields

    static String CONTENT_HAS_CHANGED = "Content has changed: verify manually";
    static String HTTP_PUBLIC_PROTECTED = "HTTP was public, is now protected";
    static String HTTP_PROTECTED_PUBLIC = "HTTP was protected, is now public";

    static int MAX_TAILER_ZEROS = 50;
    static int PAGE_READ_DELAY = 100;

    /**
     * Always sets FAILURE_STATUS. An action of 1 raises an alarm only when site alarms are on. Any
     * other positive action, or action 1 with site alarms off, only logs "NoAlarm". An action of 0
     * or less logs "Quiet".
     */
    protected void failureOn(Monitored m, String msg[]) {
        WebMonitorAgent agent = WebMonitorAgent.Instance();

        MonitoredURL murl = (MonitoredURL) m;

        murl.setStatus(MonitoredURL.FAILURE_STATUS);

        if (murl.getActionOnFailure() > 0) {
            if (WebMonitorAgent.Configuration().doSiteAlarms()
                    && murl.getActionOnFailure() == 1) {
                agent.getAlarmManager().raiseAlarm(murl, msg[0] + " - "
                        + msg[1]);
                agent.monitorLog("Failure", murl, "Alarm: " + msg[0] + " - "
                        + msg[1]);
            } else
                agent.monitorLog("Failure", murl, "NoAlarm: " + msg[0] + " - "
                        + msg[1]);
        } else
            agent.monitorLog("Failure", murl, "Quiet:" + msg[0] + " - "
                    + msg[1]);
    }

    /**
     * Casts the current thread, so this must only run on a ConnectionTestThread. On any other
     * thread the cast fails.
     */
    private boolean isTimedOut() {
        return ((ConnectionTestThread) Thread.currentThread()).isTimedOut();
    }

    private void pauseTest(MonitoredURL url) {
        // The retry delay is in seconds. For example, 5 gives a 5000 ms wait.
        Utils.Wait(SECOND * url.getRetryDelay()); // in millisec
    }

    /**
     * Returns true on success. Every path that leaves the result false also sets msg[0]. In
     * disconnected-test mode no request is made: it waits up to 1 s at random and succeeds about
     * 70% of the time.
     */
    protected boolean testConnection(MonitoredURL murl, URL url, String msg[])
            throws TimeoutException {
        boolean result = false;

        murl.notifyTest();

        if (WebMonitorAgent.Configuration().isDisconnectedTest()) {
            Utils.Wait((long) (SECOND * Math.random())); // in millisec
            return Math.random() < 0.7;
        }

        try {
            long duration = System.currentTimeMillis();

            // try URL to test if return a valid code

            if (murl.isPasswordProtected())
                System.out.println("Try " + murl.getName() + " with USER="
                        + murl.getUrlUser() + "PWD=***");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            // This setting is static, so it applies to every HttpURLConnection in the JVM, not
            // just this one.
            HttpURLConnection.setFollowRedirects(true);
            conn.setUseCaches(false);
            try {
                conn.connect();
                try {
                    // if exception or content has changed then stops immediately...

                    String contentType = conn.getContentType();

                    // A null content type does not match here, so it goes on to the response code
                    // check. "www/unknown" returns at once. The disconnect in the finally block
                    // still runs, but the failure bookkeeping at the end of the method is skipped.
                    if (!"www/unknown".equals(contentType)) { // a bit quick

                        // it could return a code I should enumerate...
                        int responseCode;
                        try {
                            responseCode = conn.getResponseCode();
                        } catch (Exception e) {
                            msg[0] = "Invalid HTTP response code exception ("
                                    + e.toString() + ")";
                            // With -1 the code matches neither 200 nor 401, so the branch below
                            // replaces this exception text with "Invalid HTTP response code -1".
                            responseCode = -1; // this works but not efficient
                        }
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) // url not public
                            {
                                // On the very first test (counted before it runs), a 401 marks the
                                // URL as protected and counts as success. On later tests, a 401 for
                                // a URL not flagged as protected fails with HTTP_PUBLIC_PROTECTED.
                                // testIfValid may then flip the flag.
                                if (murl.getTestCount() == 1) {
                                    murl.setPasswordProtected();
                                    WebMonitorAgent.Instance()
                                            .monitorLog("Info", murl,
                                                    "Url is protected.");
                                    murl.averagePerformance(MonitoredURL.PASSWORD_STATUS);
                                    result = true; // to continue
                                } else if (!murl.isPasswordProtected()) {
                                    msg[0] = HTTP_PUBLIC_PROTECTED;
                                } else {
                                    // password protected and all ok:
                                    murl.averagePerformance(MonitoredURL.PASSWORD_STATUS);
                                    result = true; // all ok
                                }

                            } else // failure case
                            {
                                msg[0] = "Invalid HTTP response code "
                                        + responseCode;
                            }
                        } else {
                            // I have read successfully...
                            if (murl.isPasswordProtected()) // url not public
                            {
                                // A 200 on a URL flagged as protected is a failure. testIfValid
                                // reads this exact text to decide whether to clear the flag.
                                msg[0] = HTTP_PROTECTED_PUBLIC;
                            } else {
                                // here do other tests on data
                                InputStream is = null;
                                try {
                                    is = conn.getInputStream();
                                    // duration2 minus duration is the time taken to connect and
                                    // open the stream, in ms. It is logged only when it is
                                    // non-zero.
                                    long duration2 = System
                                            .currentTimeMillis();
                                    try {
                                        // The success path leaves msg[0] empty, so testIfValid's
                                        // checks on its text do not match a message from an
                                        // earlier attempt.
                                        msg[0] = ""; // a bit quick
                                        result = true;

                                        float dt2 = duration2 - duration;

                                        if (WebMonitorAgent.Configuration()
                                                .printAllPerformanceInfo()
                                                && dt2 != 0)
                                            WebMonitorAgent.Instance()
                                                    .perfLog(
                                                            "OPENCONNECT",
                                                            murl.getClient(),
                                                            murl.getName(), dt2);

                                        if (WebMonitorAgent.Configuration()
                                                .doTestContent())
                                            if (testContentChanged(murl, is,
                                                    msg)) {
                                                // When content alarms are on and escalation is off,
                                                // the owner is emailed and the test still succeeds.
                                                // When escalation is on, the test fails with
                                                // CONTENT_HAS_CHANGED, which stops retries in
                                                // testIfValid and records CONTENT_STATUS. When
                                                // content alarms are off, the change is only logged
                                                // as a warning.
                                                if (WebMonitorAgent
                                                        .Configuration()
                                                        .doAlarmOnContentChanged()) {
                                                    // a bit odd, if I configure both I do not send email, only if I do
                                                    // not that I reset result to false
                                                    if (!WebMonitorAgent.Configuration()
                                                            .doEscalateContentChangeAlarm()) {
                                                        String owner = murl
                                                                .getOwnerEmail();
                                                        if (!owner.equals(""))
                                                            WebMonitorAgent
                                                                    .Instance()
                                                                    .getAlarmManager()
                                                                    .sendMessage(
                                                                            owner,
                                                                            "WebSiteWatching "
                                                                                    + murl.getName(),
                                                                            CONTENT_HAS_CHANGED
                                                                                    + "\n"
                                                                                    + msg[1]);
                                                    } else {
                                                        msg[0] = ConnectionTest.CONTENT_HAS_CHANGED;
                                                        msg[1] = "Additional content info: "
                                                                + msg[1];
                                                        result = false;
                                                    }
                                                } else
                                                    WebMonitorAgent.Instance()
                                                            .monitorLog(
                                                                    "Warning",
                                                                    murl,
                                                                    ConnectionTest.CONTENT_HAS_CHANGED
                                                                            + " - "
                                                                            + msg[1]);
                                            }

                                        // I am not using here a better
                                        // dt in case of timeout... I could
                                        murl.averagePerformance(System
                                                .currentTimeMillis()
                                                - duration);

                                    } finally {
                                        is.close();
                                    }
                                } catch (IOException e) {
                                    msg[0] = "Cannot read data (" + e + ")";
                                }
                            }
                        }

                    } else
                    {
                        msg[0] = "Invalid content type: " + contentType;
                        result = false;
                        return result;
                    }

                } catch (TimeoutException e) {
                    throw e;
                } catch (Exception e) // failure
                {
                    msg[0] = "Exception (" + e + ")";
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) // connection failed
            {
                msg[0] = "Cannot connect (" + e + ")";
            }
        } catch (TimeoutException e) {
            throw e;
        } catch (Throwable e) {
            // Throwable also catches a failed cast when the URL does not open an
            // HttpURLConnection. A timeout is not caught: it ends the test.
            msg[0] = "Cannot open the connection (there may be already another open connection) ("
                    + e + ")";
        }

        // Only a failure with exactly CONTENT_HAS_CHANGED is recorded as CONTENT_STATUS. Every
        // other failure is recorded as FAILURE_STATUS. Both cases call refreshUrls.
        if (!result) {
            // on content monitoring I knew the last valid time... here I do not
            if (msg[0].equals(ConnectionTest.CONTENT_HAS_CHANGED)) {
                murl.averagePerformance(MonitoredURL.CONTENT_STATUS); // fake methods are not OK ! I should refactor !
            } else {
                murl.averagePerformance(MonitoredURL.FAILURE_STATUS); // fake methods are not OK ! I should refactor !
            }
            murl.refreshUrls();
        }
        return result;
    }

    // returns true if content of current page is different from before

    protected boolean testContentChanged(MonitoredURL murl, InputStream is,
            String[] msg) throws TimeoutException {
        // if use only once at each cycle...
        if (WebMonitorAgent.Instance().Configuration()
                .verifyContentOncePerCycle()
                && murl.getTestCount()
                        % WebMonitorAgent.Instance().Configuration()
                                .getCycleAvgModulo() != 0)
            // force to return no change = no more verification
            return false;

        // When verifyContentOncePerCycle is set, content is only checked when testCount is a
        // multiple of getCycleAvgModulo. For example, with modulo 10 it runs on tests 0, 10 and
        // 20. The modulo must not be 0.
        try {
            String contentMonitoringKey = murl.getContentRegexp();

            long duration = System.currentTimeMillis();

            int max = WebMonitorAgent.Instance().Configuration()
                    .getMaxContentLength();
            int minimum = WebMonitorAgent.Instance().Configuration()
                    .getMinContentLength();

            // create buffer
            byte buf[] = new byte[max + 1]; // so if I get more than max I can truncate

            // Each read asks for at least 1 byte and at most maxCount, so no more than max bytes
            // are stored. The extra byte in buf stays zero.
            int count = 0;
            int maxCount = max;
            int tot = 0;
            int tailingZeros = 0;

            // When the buffer is full, maxCount is 0 and read returns 0. After 50 zero-length
            // reads, each followed by a 100 ms wait, the loop ends, about 5 s later. The loop also
            // ends at end of stream (-1). testTimeout between reads lets a timed-out thread stop
            // here.
            do {
                count = is.read(buf, tot, Math.min(Math.max(1, is.available()),
                        maxCount));
                if (count >= 0) {
                    tot += count;
                    maxCount -= count;
                    if (count == 0)
                        tailingZeros += 1;
                    else
                        tailingZeros = 0;
                    if (is.available() <= 0 || count == 0) {
                        testTimeout();
                        Utils.Wait(PAGE_READ_DELAY);
                    }
                }
            } while (count >= 0 && tailingZeros < MAX_TAILER_ZEROS);

            duration = System.currentTimeMillis() - duration;

            // get content

            // could check for something here on tail zeros

            String data = new String(buf).trim();

            boolean isTailingZeros = (tailingZeros >= MAX_TAILER_ZEROS);
            if (isTailingZeros) {
                // so subtract for performance measurements timeout tails
                duration -= PAGE_READ_DELAY * MAX_TAILER_ZEROS;
                WebMonitorAgent.Instance()
                        .monitorLog(
                                "Info",
                                murl,
                                "End of page detected with tailing zeros (this web site may be using keep alive connections)");
            }

            // should do some statistics here

            float dt2 = duration; // in millisec

            // must avoid division by zero when data was downloaded on first
            // read syscall with isTailingZeros

            float bytesPerMillisecond = (tot > 0 && dt2 > 0) ? tot / dt2 : 0;

            // dt2 is in ms. For example, 20000 bytes over 400 ms gives 50.
            if (WebMonitorAgent.Instance().Configuration()
                    .printAllPerformanceInfo()) {
                WebMonitorAgent.Instance().perfLog("DEBIT", murl.getClient(),
                        murl.getName(), bytesPerMillisecond);
                WebMonitorAgent.Instance().perfLog("DURATION", murl.getClient(),
                        murl.getName(), dt2);
                WebMonitorAgent.Instance().perfLog("LENGTH", murl.getClient(),
                        murl.getName(), tot);
            }

            // Move this policy management in a separate method
            // extract from here and delegate test to specialized class

            // This is a strict policy for pages with magic key !

            if (murl.getContentAction() == MonitoredURL.CONTENT_POLICY_VERIFY // I want verification
                    && !contentMonitoringKey.equals("") // there is a key
                    && WebMonitorAgent.Instance().Configuration()
                            .useStrictContentPolicy() // I want strict policy
                    && WebMonitorAgent.Configuration()
                            .doAlarmOnContentChanged() // I want an alarm
                    && data.indexOf(contentMonitoringKey) < 0) // key missing
            {
                // Under the strict policy, a missing key counts as a change on every test. The
                // stored hash is not touched. The page is archived only for internal licences with
                // archiving on, and only when isInvalid is false.
                msg[1] = "Magic key _" + contentMonitoringKey
                        + "_ not found in content, which is required by strict policy.";

                if (WMLicense.isInternal()
                        && WebMonitorAgent.Configuration()
                                .doArchiveChangedPages()
                        && !isInvalid(murl)) {
                    archiveChangedPage(murl, data);
                }

                return true; //// Yes, exit here because considered changed
            }

            // A hash of 0 means no baseline yet. The first page seen only counts as changed when a
            // key is set and missing. A page whose hash really is 0 is treated as a first sight on
            // every test.
            if (murl.getContentHashcode() == 0) {
                murl.setContentHashcode(data.hashCode());
                // I return false but I may do some other tests such as content length
                if (!contentMonitoringKey.equals("")
                        && data.indexOf(contentMonitoringKey) < 0) {
                    msg[1] = "Magic key _" + contentMonitoringKey
                            + "_ not found in content.";
                    WebMonitorAgent.Instance().monitorLog("Warning", murl,
                            msg[1]);
                    return true; // changed because msg exist
                } else
                    return false;
            } else if (murl.getContentHashcode() != data.hashCode()) // content has changed !
            {
                // The new hash is stored before the checks. The next identical page therefore
                // counts as unchanged, even when this one is reported as changed.
                murl.setContentHashcode(data.hashCode());
                // Should do a check for some magic key of page here !!!
                // if key not valid return false
                // simple here...
                if (data.length() < minimum) {
                    msg[1] = "Content has changed, length is less than "
                            + minimum;
                    WebMonitorAgent.Instance().monitorLog("Warning", murl,
                            msg[1]);
                    return true;
                } else if (murl.getContentAction() == MonitoredURL.CONTENT_POLICY_VERIFY) {
                    if (contentMonitoringKey.equals("")) {
                        msg[1] = "Content has changed, no magic key specified";
                        WebMonitorAgent.Instance().monitorLog("Warning", murl,
                                msg[1]);
                        return true;
                    }
                    // this is if content was modified
                    else if (data.indexOf(contentMonitoringKey) < 0) {
                        msg[1] = "Content has changed, magic key _"
                                + contentMonitoringKey + "_ not found";
                        WebMonitorAgent.Instance().monitorLog("Warning", murl,
                                msg[1]);
                        return true;
                    } else {
                        WebMonitorAgent.Instance().monitorLog("Info", murl,
                                "Content changed, key matched OK.");
                        return false;
                    }
                } else
                    return false;
            } else // content has not changed !
            {
                return false;
            }
        } catch (IOException e) {
            WebMonitorAgent.Instance().monitorLog(
                    "Warning",
                    murl,
                    "Error while reading page content (" + e.toString() + ")");
            // A read error is logged and reported as no change, so it never raises a content
            // alarm.
            return false; // in case of excption I still return false. ?????
        }
    }

    private void archiveChangedPage(MonitoredURL url, String data) {
        String newName = url.getName();
        newName = newName.substring(newName.indexOf("//") + 2);
        newName = newName.replace('/', '-');
        newName += Format.FileTimeStamp() + ".bak.html";
        String path = WebMonitorAgent.Configuration().getArchivePagesDir()
                + "/" + newName;

        try {
            FileWriter fw = new FileWriter(path);
            try {
                fw.write(data);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            WebMonitorAgent.Instance().agentLog(
                    "Could not saved changed content for url " + url.getName());
        }
    }

    // If there is a failure on primary address should also test backup address and if fails then
    // set test is failed here and not in failureOn
    // but I need a different set of fields for backup and advanced firewall management.
    // msg[0] is a summary msg when test is failed:
    // on first access I check for "" to know failure, after the message is used for
    // failure string description

    protected boolean testIfValid(Monitored m, String msg[])
            throws TimeoutException {

        // In disconnected-test mode, about 1% of runs hold the database lock and never return. Any
        // other thread that synchronizes on the database then blocks as well.
        if (WebMonitorAgent.Configuration().isDisconnectedTest()) {
            double rand = Math.random();
            if (rand > 0.1 && rand < 0.11) {
                synchronized (WebMonitorAgent.GetDatabase()) {
                    while (true) {
                        Utils.Wait(SECOND);
                    }
                }
            }
        }

        MonitoredURL murl = (MonitoredURL) m;
        Configuration conf = WebMonitorAgent.Configuration();
        // result is result of test, I return value for attribute
        boolean result = false;

        // may be timeout used is different according to status OK/FAILED

        // timeout alarms not taken into account in failures count
        // no more, a site could be two times slower and six times timeout and still ok !
        murl.setMaxTimeoutCount(conf.getMaxTimeoutAllowed());

        // Cleared so the CONTENT_HAS_CHANGED check in the loop does not see text from an earlier
        // test.
        msg[0] = "";
        // to test more that one time take from User Settings the "retry" value
        // in case of changed content must not retry and take result
        int retry = 0;
        // Makes up to getMaxRetryCount attempts on the DNS URL and stops on success or on changed
        // content. With a count of 0, no DNS attempt is made. The pause also follows the last
        // failed attempt: for example, 3 retries with a 5 s delay add 15 s.
        while (!result && retry < murl.getMaxRetryCount()
                && msg[0].equals(CONTENT_HAS_CHANGED) == false) {
            testTimeout();
            result = testConnection(murl, murl.getDnsURL(), msg);
            if (!result && retry < murl.getMaxRetryCount()) {
                WebMonitorAgent.Instance().monitorLog(
                        "Info",
                        murl,
                        "Test on " + murl.getDnsAddress() + " failed (retried "
                                + retry + " times, timeout "
                                + murl.getTimeoutCount() + " times)");
                pauseTest(murl); // time between retry tests
            }
            retry++;
        }

        // After a success, resolves the host when no IP URL exists yet or IP checking is on. A
        // failed lookup turns the success into a failure.
        if (result) {
            // now, if IP address has changed or is not defined I get it
            // NB if pb change the construction of url with IP address
            if (murl.getIpURL() == null
                    || WebMonitorAgent.Configuration().checkIpAddress()) {
                String oldIpAddress = murl.getIpAddress();
                try {
                    // work out IP address from host and change URL
                    // must re-set base URL with the result of call...
                    String ipUrl = "";
                    String newIpAddress = "";
                    try {
                        InetAddress ipa = InetAddress.getByName(murl
                                .getDnsURL().getHost());
                        String file = murl.getDnsURL().getFile();

                        newIpAddress = ipa.getHostAddress();

                        if (newIpAddress != null && !"".equals(newIpAddress)) {
                            // build IP URL

                            ipUrl = murl.getDnsURL().getProtocol() + "://" + newIpAddress;
                            int port = murl.getDnsURL().getPort();

                            if (port >= 0)
                                ipUrl += ":" + port;

                            ipUrl += file;
                            murl.setIpAddress(ipUrl);
                        } else {
                            msg[0] = "Error while getting IP address for "
                                    + murl.getDnsAddress();
                            WebMonitorAgent.Instance().monitorLog("Failure",
                                    murl, msg[0]);
                            result = false;
                        }
                    } catch (Throwable e) {
                        msg[0] = "Error while getting IP address for "
                                + murl.getDnsAddress();
                        WebMonitorAgent.Instance().monitorLog("Failure", murl,
                                msg[0]);
                        result = false;
                    }

                    if (result) {
                        // The old value compared here is the full IP URL stored by setIpAddress,
                        // not just the address.
                        if (oldIpAddress == null || "".equals(oldIpAddress)) {
                            //if old IP not set not initialised - Info
                            WebMonitorAgent
                                    .Instance()
                                    .monitorLog(
                                            "Info",
                                            murl,
                                            "IP address for site "
                                                    + murl.getDnsAddress()
                                                    + " is " + ipUrl);
                        } else if (!oldIpAddress.equals(ipUrl)) {
                            // old IP is not equal to new one - Warning
                            WebMonitorAgent.Instance().monitorLog(
                                    "Warning",
                                    murl,
                                    "IP address for site "
                                            + murl.getDnsAddress() + " was "
                                            + oldIpAddress + " is now " + ipUrl);
                        }
                    }
                } catch (Throwable e) {
                    msg[0] = "Error while getting IP address for "
                            + murl.getDnsAddress();
                    WebMonitorAgent.Instance().monitorLog("Failure", murl,
                            msg[0]);
                    result = false;
                }
            }
        }

        testTimeout();

        // then if possible test ipurl if different from primary
        // NB now I can differentiate backup test from primary test with apriori probability

        if (!result && murl.getIpURL() != null
                && !msg[0].equals(CONTENT_HAS_CHANGED)) {
            result = testConnection(murl, murl.getIpURL(), msg);
            if (result) {
                if (WebMonitorAgent.Configuration().ignoreDNSProblems())
                    WebMonitorAgent.Instance().monitorLog(
                            "Warning",
                            murl,
                            "Ignored DNS lookup failure for "
                                    + murl.getDnsAddress()
                                    + " connection succeeded with "
                                    + murl.getIpAddress());
                else {
                    msg[0] = "DNS lookup failure for " + murl.getDnsAddress()
                            + " but connection succeeded with "
                            + murl.getIpAddress();
                    WebMonitorAgent.Instance().monitorLog("Failure", murl,
                            msg[0]);
                    result = false;
                }
            }
        }

        testTimeout();

        // if a test succeeded I decrease the timeout counter
        if (result)
            murl.decrementTimeoutCount();

        // for null strings should optimize:

        if (msg[0] == null)
            msg[0] = "";

        // all property managing should be done elsewhere
        if (msg[0].equals(HTTP_PUBLIC_PROTECTED)
                && WebMonitorAgent.Configuration().allowChangePublicProtected()) {
            murl.setPasswordProtected();
            WebMonitorAgent.Instance().monitorLog("Info", murl,
                    "Url dynamically set to: protected.");
        }
        // all property managing should be done elsewhere
        if (msg[0].equals(HTTP_PROTECTED_PUBLIC)
                && WebMonitorAgent.Configuration().allowChangePublicProtected()) {
            murl.unsetPasswordProtected();
            WebMonitorAgent.Instance()
                    .monitorLog(
                            "Info",
                            murl,
                            "Url dynamically set to: public with user/pwd="
                                    + murl.getUrlUser() + "/***");
        }

        return result;
    } //testIfValid

    /**
     * Throws when the thread's time budget has run out, ending the test at this checkpoint.
     */
    private void testTimeout() throws TimeoutException {
        // I stop test immediately in case of timeout
        if (isTimedOut())
            throw new TimeoutException();
    }

    protected void timeoutWhileTesting(Monitored m) {
        MonitoredURL murl = (MonitoredURL) m;
        // Can be null when the timed-out thread had no URL assigned.
        if (murl == null)
            return;

        // Locks only this URL, so timeouts on other URLs are not blocked.
        synchronized (murl) // to avoid big synchronization process
        {
            // to avoid counting timeout while retries
            if (murl.getLastTestIndexOnTimeout() != murl.getTestCount()) {
                murl.averagePerformance(MonitoredURL.TIMEOUT_STATUS); // all statistics
                murl.incrementTimeoutCount();
                // test again timeout count
                if (WebMonitorAgent.Instance().getConfiguration()
                        .doUrlTimeoutAlarms()
                        && murl.getTimeoutCount() >= murl.getMaxTimeoutCount()) {
                    String msg[] = { "Could not connect - connection too slow or web site hanging", "" };
                    executePolicy(false, murl, msg);
                }
            }
        }
    }

    /**
     * Sets OK_STATUS and clears the timeout count. Action 1, with both site alarms and restart
     * notices on, raises a "works again" alarm. Any other positive action acknowledges the alarm
     * keyed by the DNS address.
     */
    protected void worksAgain(Monitored m) {
        WebMonitorAgent agent = WebMonitorAgent.Instance();

        MonitoredURL murl = (MonitoredURL) m;

        murl.setStatus(MonitoredURL.OK_STATUS);
        murl.resetTimeoutCount();
        agent.monitorLog("Restart", murl, AlarmManager.WORKS_AGAIN_MSG);

        if (murl.getActionOnFailure() > 0) {
            if (WebMonitorAgent.Configuration().doSiteAlarms()
                    && WebMonitorAgent.Configuration().doInformRestart()
                    && murl.getActionOnFailure() == 1)
                agent.getAlarmManager().raiseAlarm(murl,
                        AlarmManager.WORKS_AGAIN_MSG);
            else
                agent.getAlarmManager().acknowledgeAlarm(murl.getDnsAddress(),
                        "System", "Works again direct acknowledge");
        }

    }

}
