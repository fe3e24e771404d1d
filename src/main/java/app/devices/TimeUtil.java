/*
 * Converts between epoch milliseconds, minute-based sample numbers, JDBC Timestamps and display
 * text, all in the JVM's default time zone.
 */
package app.devices;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time helpers. Sample numbers are whole minutes since the epoch.
 */
public class TimeUtil
{
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String timestamp() {
        return format(System.currentTimeMillis());
    }

    public static String format(long millis) {
        // A new formatter on every call, since SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat(PATTERN).format(new Date(millis));
    }

    public static String formatSampleTime(int sampleno) {
        // The 60000L literal makes the multiplication long, so large minute counts don't overflow
        // int. Sample 1 formats as one minute past the epoch in local time.
        return format(sampleno * 60000L);
    }

    public static Timestamp timestampOfMinute(int sampleno) {
        return new Timestamp(sampleno * 60000L);
    }

    public static long toMillis(Timestamp timestamp) {
        return timestamp.getTime();
    }

    public static Timestamp currentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Reads a DATETIME as the database renders it, e.g. "2026-12-01 10:00:00".
     */
    public static Timestamp parseTimestamp(String text) {
        return Timestamp.valueOf(text);
    }
}
