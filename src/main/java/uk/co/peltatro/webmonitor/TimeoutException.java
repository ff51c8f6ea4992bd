/*
 * Checked exception that carries an optional detail message and adds nothing else to Exception.
 */
package uk.co.peltatro.webmonitor;

public class TimeoutException extends Exception {

    public TimeoutException() {
        super();
    }

    public TimeoutException(String s) {
        super(s);
    }

}
