/*
 * Formats the current time in the default time zone, in GMT, and as a compact yyyyMMddHHmm file
 * stamp, and parses strings in the default format. Every method is static and shares one Date and
 * the three formatters built once in the static initializer. Each method locks on the shared Date,
 * which guards its reuse and also serializes use of the formatters, since java.text.DateFormat
 * instances are not meant for concurrent use.
 */
package uk.co.peltatro.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time formatting helpers.
 */
public class Format {
    private static Date now;
    private static DateFormat df;
    private static DateFormat dfGMT;
    private static DateFormat dfFile;
        
    private static Format Instance;

        static {
            now = new Date();
            df = DateFormat.getDateTimeInstance();
        
        // DateFormat with GMT timezone
        dfGMT = DateFormat.getDateTimeInstance();
            
        dfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // The file stamp is also fixed to GMT, so two servers in different zones produce the same
        // stamp for the same moment.
        dfFile = new SimpleDateFormat("yyyyMMddHHmm");
        
        dfFile.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    
    /**
     * Filename Timestamp
     * @return filename timestamp string in format yyyyMMddHHmm
     */
    public static String FileTimeStamp()
    {
    	synchronized(now) {
        	now.setTime(System.currentTimeMillis());
    		return dfFile.format(now).toString();
    	}
    }
    
    public static Format Instance(){
        if (Instance == null){
            Instance = new Format();
        }    
        return Instance;
    }
    
    public static String Now(){
    	synchronized(now) { 
        now.setTime(System.currentTimeMillis());
        return df.format(now).toString();
    	}
    }
    
    
    
     /**
     * Current date and time formatted in the GMT timezone.
     */
    public static String NowGMT(){
    	synchronized(now) {
        now.setTime(System.currentTimeMillis());
        return dfGMT.format(now).toString();
    	}
    }
   
    
    
    public static Date parse(String time) throws ParseException {
    	synchronized(now) {
        return df.parse(time);
    	}
    }

}
