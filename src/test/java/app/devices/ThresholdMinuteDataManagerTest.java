/*
 * Exercises the minute cache ThresholdMinuteDataManager over the sample data: filling it, reading
 * samples by threshid and kind, writing csv, taking new minutes, and the device statistics it
 * keeps in the local database. A fresh 60-minute cache is filled before every test. Filling also
 * records ping-failure trends as devicestats rows, which is why the tests count those rows. Sample
 * rows a test adds are deleted again in a finally block.
 */
package app.devices;

import static app.devices.TestDb.BASE;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThresholdMinuteDataManagerTest
{
    static Hashtable<Integer, NetworkNode> nodes;
    static Hashtable<Integer, DeviceInfo> hosts;
    ThresholdMinuteDataManager cache;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        Topology topology = TestDb.topology();
        nodes = topology.getChildInfoTable();
        hosts = topology.getHostTable();
    }

    @BeforeEach
    void fill() {
        cache = TestDb.filledCache(nodes);
    }

    @Test
    void holdsTheSamplesOfTheDatabaseAndTheirPingFailureTrend() throws Exception {
        // Asked for the window up to BASE + 59, getFirstMinuteSample gives BASE, the first sample
        // minute.
        assertEquals(BASE, cache.getFirstMinuteSample(TestDb.network, BASE + 59));
        assertEquals(BASE + 59, cache.getNewestSampleno());
        HashMap<Integer, Double> ping = cache.getSamplesForThreshid(202, "ping", BASE + 59, 60);
        assertEquals(60, ping.size());
        // The cache keeps raw values: 202's ping at BASE is 2010, which PingThresholds would
        // divide by 1000.
        assertEquals(2010.0, ping.get(BASE));
        // The kind is matched regardless of case. A kind the threshid has no data for, or an
        // unknown threshid, gives an empty map.
        assertEquals(Map.of(BASE + 59, 1060.0), cache.getSamplesForThreshid(101, "recv", BASE + 59, 1));
        assertEquals(Map.of(BASE + 59, 160.0), cache.getSamplesForThreshid(101, "XMIT", BASE + 59, 1));
        assertTrue(cache.getSamplesForThreshid(101, "fail", BASE + 59, 5).isEmpty());
        assertTrue(cache.getSamplesForThreshid(999, "ping", BASE + 59, 5).isEmpty());
        assertEquals("Samples 240,  RESP 2880,  FAIL 2880,  RECV 3360,  XMIT 3360,  TOTAL 12720  0 (MB)", cache.getMemorySummary());

        // 202 failed in part at minute 30 alone: a failure of device 40; 203 went from 0 through a
        // partial failure to 100, which is only a change
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM devicestats"));
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM devicestats WHERE descid=40 AND sampleno="
                + (BASE + 29) + " AND type=1 AND nwid=1 AND value=1"));

        // The csv has the sample numbers as its header, their formatted times as the second line,
        // then one row per kind and threshid. PING values are divided by 1000 (2010 becomes 2.01),
        // while RECV values stay raw (1001).
        String csv = cache.toCsv(0, 2, new HashMap<>(Map.of(202, "10.1.0.40")), new HashMap<>());
        String[] lines = csv.split("\r\n");
        assertEquals("Type, IP, Threshid," + BASE + "," + (BASE + 1) + "," + (BASE + 2) + "," + (BASE + 3) + ",", lines[0]);
        assertEquals(",,," + TimeUtil.formatSampleTime(BASE) + ",", lines[1].substring(0, lines[1].indexOf(',', 4) + 1));
        assertEquals("PING,10.1.0.40,202,2.01,2.02,2.03,2.04,", lines[2]);
        assertEquals(2 + 1 + 7 + 7, lines.length);
        assertTrue(csv.contains("\r\nRECV,,101,1001,1002,1003,1004,\r\n"), csv);
        cache.dump(false, 1, 2);

        // clearAll empties the cache and the local devicestats table. Afterwards the empty cache
        // throws NoSuchElementException for the newest sample number.
        cache.clearAll(TestDb.local);
        assertThrows(NoSuchElementException.class, cache::getNewestSampleno);
        assertEquals(0, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM devicestats"));
    }

    @Test
    void takesNewMinutesAndDropsTheOldest() throws Exception {
        // A copy of the last minute's rows, shifted to BASE + 60 with each value raised by one,
        // gives the cache exactly one new minute to find.
        TestDb.sql(TestDb.network, "INSERT INTO adjthrsample SELECT threshid, sampleno + 1, v1 + 1, v2 + 1 FROM adjthrsample WHERE sampleno = " + (BASE + 59));
        try {
            // A request older than the newest cached minute changes nothing and returns that
            // newest minute.
            assertEquals(BASE + 59, cache.checkForNewSamples(TestDb.network, TestDb.local, nodes, BASE + 10, 1), "asked for an older sample");
            // The new minute is read in and the oldest, BASE, drops out, so 60 minutes remain and
            // recv at BASE + 60 is 1061.
            assertEquals(BASE + 60, cache.checkForNewSamples(TestDb.network, TestDb.local, nodes, BASE + 59, 1));
            assertEquals(BASE + 60, cache.getNewestSampleno());
            HashMap<Integer, Double> recv = cache.getSamplesForThreshid(101, "recv", BASE + 60, 100);
            assertEquals(60, recv.size());
            assertFalse(recv.containsKey(BASE));
            assertEquals(1061.0, recv.get(BASE + 60));
            assertEquals(BASE + 60, cache.checkForNewSamples(TestDb.network, TestDb.local, nodes, BASE + 60, 1), "nothing new");
        } finally {
            TestDb.sql(TestDb.network, "DELETE FROM adjthrsample WHERE sampleno = " + (BASE + 60));
        }
    }

    @Test
    void reinitialisesWhenTwoMinutesCannotBeAdded() {
        // An empty 30-minute cache cannot step minute by minute from 0 up to BASE + 59, so it
        // fills itself afresh with the last 30 minutes. Those are BASE + 30 to BASE + 59, which is
        // why nothing ends at BASE + 29.
        ThresholdMinuteDataManager empty = new ThresholdMinuteDataManager(30, 20);
        assertEquals(BASE + 59, empty.checkForNewSamples(TestDb.network, TestDb.local, nodes, 0, 1));
        assertEquals(30, empty.getSamplesForThreshid(202, "ping", BASE + 59, 100).size());
        assertTrue(empty.getSamplesForThreshid(202, "ping", BASE + 29, 100).isEmpty());
    }

    @Test
    void fallsBackToTheMinuteBeforeAMissingOne() {
        // Two minutes ending at BASE + 60, which is not cached, give the two minutes before it.
        // One minute ending at BASE + 61 gives nothing, so the fallback reaches back only one
        // minute.
        assertEquals(Map.of(BASE + 58, 2590.0, BASE + 59, 2600.0), cache.getSamplesForThreshid(202, "ping", BASE + 60, 2));
        assertTrue(cache.getSamplesForThreshid(202, "ping", BASE + 61, 1).isEmpty());
        // With no two consecutive samples in range, getFirstMinuteSample returns the sample it was
        // given.
        assertEquals(BASE + 120, cache.getFirstMinuteSample(TestDb.network, BASE + 120), "no two consecutive samples in range");
    }

    @Test
    void keepsStatisticsAndReportsOnThem() throws Exception {
        // This row lies five minutes before BASE, outside the window. reloadFromDb deletes it and
        // keeps the one row the fill wrote.
        TestDb.sql(TestDb.local, "INSERT INTO devicestats VALUES (40, " + (BASE - 5) + ", 3, 1, 1)");
        cache.reloadFromDb(TestDb.local);
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM devicestats"), "rows before the window are dropped");

        // initialize recomputes the statistics for the window ending at BASE + 59 and stores 12
        // rows.
        cache.initialize(TestDb.network, TestDb.local, BASE + 59);
        assertEquals(12, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM devicestats"));
        NetworkEvent event = new NetworkEvent(99, 40, TimeUtil.timestampOfMinute(BASE + 40), "10.1.0.40", "Link down", 6, 19);
        // The link-down event at BASE + 40 is recorded for device 40, and it appears below as type
        // 7 at that minute.
        assertTrue(cache.processAlerts(TestDb.local, 1, event));

        // getRangeData gives device 40's stored rows in the 60 minutes up to BASE + 59, keyed by
        // sample number. The partial ping failure at BASE + 29 has type 1.
        Map<Integer, SampleSeries> range = cache.getRangeData(TestDb.local, 40, BASE + 59, 60);
        assertEquals(4, range.size());
        assertEquals(1, range.get(BASE + 29).type);
        assertEquals(7, range.get(BASE + 40).type);

        // The threshold report is CRLF-separated lines, here four, each beginning with a number
        // and then a sample number.
        String[] periods = cache.getThresholdReport(TestDb.local, 3, 20, hosts).split("\r\n");
        assertEquals(4, periods.length);
        assertTrue(periods[3].startsWith("0," + (BASE + 50) + ","), periods[3]);
        // The raw report starts with a header row, followed by one line per host that begins with
        // its address.
        String raw = cache.getReport(TestDb.local, hosts, 0, 0, "ip", "raw");
        assertTrue(raw.startsWith("IP Address,Time ,Conn ,Disc ,BW ,Ping ,Move ,Fail ,Change\r\n10.1.0.1,"), raw);
    }
}
