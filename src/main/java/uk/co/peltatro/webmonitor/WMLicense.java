/*
 * Holds the fixed license details of a shareware build as constants read through static getters,
 * with edition flags hard-wired so that only isShareware returns true. It also enforces the
 * shareware limit on monitored URLs: a caller passes the URL count to checkUrlCount, which
 * consults isShareware and ends the process past ten URLs.
 */
package uk.co.peltatro.webmonitor;

public class WMLicense {

    public static final String IMPORTANT_MESSAGE = "By decompiling this code, you have broken your license " +
        "agreement!";
    public static final byte[] data = ToBytes("r{\"\"y\"wp\"!c#}y%}%.|2%\"\"o\"-y3\"y&!gF}u&\"(o}&");
    private static final String check = "2671581886";
    private static final String check2 = "2211959626";
    private static final String userName = "unregistered";
    private static final String companyName = "unregistered";
    private static final String productName = "WebMonitor1.1";
    private static final String datePurchased = "not yet";
    private static final String licenseVersion = "1.0";
    private static final String licenseID = "xxxxxxxxxx";
    private static final String license = "shareware";

    /**
     * Narrows each char to its low eight bits, so characters above 255 lose their high byte; for
     * example 'A' (65) becomes byte 65, and the result always has the string's length.
     */
    static byte[] ToBytes(String s) {
        char chars[] = s.toCharArray();
        byte bytes[] = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }

        return bytes;
    }

    /**
     * Parses check as a decimal long, returning 0 on a NumberFormatException, so a result of 0
     * also stands for an unparsable value.
     */
    public static final long getCheck() {
        try {
            return Long.parseLong(check);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Same parse-or-zero rule as getCheck, applied to check2.
     */
    public static final long getCheck2() {
        try {
            return Long.parseLong(check2);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static final String getCompanyName() {
        return companyName;
    }

    public static final String getDatePurchased() {
        return datePurchased;
    }

    /**
     * Starts with two line breaks, leaving a blank line ahead of the notice.
     */
    public static String getEmailFooterText() {
        return "\n\nThis message is sent by the shareware version of Examplesoft WebMonitor 1.1\n" +
            "Visit www.vendor.example to register \n";
    }

    public static final String getLicense() {
        return license;
    }

    public static final String getLicenseID() {
        return licenseID;
    }

    public static final String getLicenseVersion() {
        return licenseVersion;
    }

    public static final String getProductName() {
        return productName;
    }

    public static final String getUserName() {
        return userName;
    }

    public static final boolean isCommercial() {
        return false;
    }

    public static final boolean isFreeware() {
        return false;
    }

    public static final boolean isInternal() {
        return false;
    }

    public static final boolean isShareware() {
        return true;
    }

    // The shareware edition exits when asked to monitor more than 10 URLs.
    public static final void checkUrlCount(int numUrls) {
        if(isShareware()) {
            // Exactly ten URLs passes; eleven or more fails.
            if(numUrls > 10) {
                System.out.println("ERROR: This shareware version cannot monitor more than 10 URLs. Exiting. ");
                // Reports the limit to both the console and the agent log before stopping.
                WebMonitorAgent.Instance().agentLog("This shareware version cannot monitor more than 10 URLs. Exiting. ");
                // Ends the JVM with status 1, so control never returns to the caller.
                System.exit(1);
            }
        }
    }
}
