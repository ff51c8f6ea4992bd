/*
 * Appends lines to a text file, writes a GMT-stamped restart line when the file is opened, and can
 * turn an array of fields into one quoted, comma separated record. Both write methods are
 * synchronized, so records from different threads do not interleave.
 */
package uk.co.peltatro.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LogFile {
    private PrintWriter pw;

    public LogFile(String filename, boolean append) {
        try {
            FileWriter f = new FileWriter(filename, append);
            BufferedWriter bw = new BufferedWriter(f);
            // Autoflush sends each println to the file at once; if opening fails, pw stays null
            // and later writes are silently dropped.
            pw = new PrintWriter(bw, true);
            pw.println("\"" + Format.Instance().NowGMT() + "\",WebMonitor restarted.");
        } catch (IOException e) {
            System.out.println("Error while initializing the log file " + filename);
            }
    }

    public synchronized void write(String line) {
        if (pw != null)
                pw.println(line);
    }

    public synchronized void write(String[] argv) {
        StringBuffer line = new StringBuffer();

        line.append("\"").append(Format.Instance().NowGMT()).append("\",");
        for (int i = 0; i < argv.length; i++) {
            // replace characters that would break the quoted, comma separated line
            String a = argv[i];

            if (a.indexOf("\n") >= 0)
            a = a.replace('\n', '-');
            if (a.indexOf(",") >= 0)
            a = a.replace(',', '-');
            if (a.indexOf("\"") >= 0)
            a = a.replace('\"', '-');
            // With {"a,b", "x"}, the record is "<GMT now>","a-b","x".
            line.append("\"").append(a).append("\"");
            if (i < argv.length - 1) line.append(",");
            }
        write(line.toString());
    }

}
