/*
 * Shared fixture for the tests. It opens the network and local sessions on the first reset and
 * reloads both from the sql files on every reset, so each test class starts from the same rows.
 * The other helpers run statements, read a single count, capture standard output, and build the
 * Topology and the filled minute cache that most tests use.
 */
package app.devices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;

/**
 * The two databases of the tests, reloaded from the project's sql/ files.
 */
final class TestDb
{
    /** The first sample minute of the sample data (2026-12-01 10:00 UTC); the last is BASE + 59. */
    static final int BASE = 29935320;
    static DbSession network;
    static DbSession local;
    static final ErrorLog LOG = new ErrorLog();

    static void reset() throws Exception {
        // The sessions are kept across resets and only the data is reloaded. A test that changes
        // rows must undo the change itself or rely on the next class's reset.
        if (network == null) {
            network = Example.open("network");
            local = Example.open("local");
        }
        run(network, "network.sql", "sample-data.sql");
        run(local, "local.sql");
    }

    static void run(DbSession session, String... files) throws Exception {
        try (Statement st = session.createStatement()) {
            for (String file : files) {
                // Lines starting with -- are blanked before the split, so a ';' in a comment
                // cannot end a statement. Statements end only at a ';' followed by optional
                // whitespace and a newline, so a ';' inside a line stays in its statement.
                String sql = Files.readString(Path.of("sql", file)).replaceAll("(?m)^--.*$", "");
                for (String one : sql.split(";\\s*\n")) {
                    // Blank pieces, such as the text after the final ';', are skipped.
                    if (!one.isBlank()) st.execute(one);
                }
            }
        }
    }

    static void sql(DbSession session, String... statements) throws Exception {
        try (Statement st = session.createStatement()) {
            for (String one : statements) st.execute(one);
        }
    }

    static int count(DbSession session, String query) throws Exception {
        try (Statement st = session.createStatement(); java.sql.ResultSet rs = st.executeQuery(query)) {
            // Only the first column of the first row is read. The query must return a row, because
            // with none getInt throws.
            rs.next();
            return rs.getInt(1);
        }
    }

    interface Action { void run() throws Exception; }

    /** What the action printed to standard output. */
    static String printedBy(Action action) throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream captured = new java.io.ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer at once. The finally restores the real
        // stream even when the action throws, and in that case the captured text is lost along
        // with the exception.
        System.setOut(new java.io.PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /** A 60-minute cache filled with the sample minutes. */
    static ThresholdMinuteDataManager filledCache(java.util.Hashtable<Integer, NetworkNode> nodes) {
        // The 60 in the constructor matches the sample minutes BASE through BASE + 59, so the fill
        // below loads every one of them.
        ThresholdMinuteDataManager cache = new ThresholdMinuteDataManager(60, 20);
        cache.fillInitialMinuteData(network, local, nodes, BASE + 59, 1);
        return cache;
    }

    static Topology topology() {
        Topology topology = new Topology();
        topology.loadFromDatabase(network);
        return topology;
    }
}
