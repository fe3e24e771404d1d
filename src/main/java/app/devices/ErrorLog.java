/*
 * Prints each message after the current local time, separated by two spaces.
 */
package app.devices;

/**
 * Writes error messages as time-stamped lines to standard output.
 */
public class ErrorLog
{
    public void log(String message) {
        System.out.println(TimeUtil.timestamp() + "  " + message);
    }
}
