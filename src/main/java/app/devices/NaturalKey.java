/*
 * Splits text into alternating digit and non-digit runs at construction, then compares two keys
 * run by run.
 */
package app.devices;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders text so that runs of digits compare by their number: "10.0.0.9" before "10.0.0.10".
 */
public class NaturalKey
{
    private static final Pattern RUN = Pattern.compile("\\d+|\\D+");
    private final ArrayList<String> runs = new ArrayList<String>();

    public NaturalKey(String text) {
        Matcher m = RUN.matcher(text);
        while (m.find()) runs.add(m.group());
    }

    public int compareWith(NaturalKey other) {
        for (int i = 0; i < runs.size() && i < other.runs.size(); i++) {
            String a = runs.get(i);
            String b = other.runs.get(i);
            // Digit runs compare as BigInteger, so any length works and leading zeros don't count
            // ("007" equals "7"). A digit run against a text run falls back to String order.
            int r = Character.isDigit(a.charAt(0)) && Character.isDigit(b.charAt(0))
                    ? new BigInteger(a).compareTo(new BigInteger(b)) : a.compareTo(b);
            if (r != 0) return r;
        }
        // When every shared run matches, the key with fewer runs sorts first: "10.0" comes before
        // "10.0.1", and empty text, which has no runs, comes before anything.
        return Integer.compare(runs.size(), other.runs.size());
    }
}
