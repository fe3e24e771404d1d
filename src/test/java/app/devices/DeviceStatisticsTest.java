/*
 * Exercises DeviceStatisticsManager and DeviceStatisticsReports on the local devicestats table,
 * which is emptied before every test; the topology and host table load once. The manager turns
 * network events into per-minute counts keyed by device, minute and type, records ping failures
 * and prunes old rows. The reports render those counts as CRLF-separated CSV in several layouts.
 * Minutes are written relative to M0, so expectations don't depend on the machine's time zone.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeviceStatisticsTest
{
    static Topology topology;
    static Hashtable<Integer, DeviceInfo> hosts;
    /** The minute of 2026-12-01 10:00 in this machine's time zone. */
    static final int M0 = minute("2026-12-01 10:00:00");
    DeviceStatisticsManager manager = new DeviceStatisticsManager(60);

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        topology = TestDb.topology();
        hosts = topology.getHostTable();
    }

    @BeforeEach
    void empty() throws Exception {
        TestDb.sql(TestDb.local, "DELETE FROM devicestats");
    }

    /**
     * Gives whole minutes since the epoch, the sample-number unit. The text is read in the JVM's
     * zone, so M0 differs between machines.
     */
    static int minute(String datetime) {
        return (int) (Timestamp.valueOf(datetime).getTime() / 60000);
    }

    /**
     * Renders each row as descid,offset,type,nwid,value with the minute relative to M0, ordered by
     * minute, descid and type, so assertions compare stable lists.
     */
    static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (var st = TestDb.local.createStatement();
             var rs = st.executeQuery("SELECT descid, sampleno, type, nwid, value FROM devicestats ORDER BY sampleno, descid, type")) {
            while (rs.next()) rows.add(rs.getInt(1) + "," + (rs.getInt(2) - M0) + "," + rs.getInt(3) + "," + rs.getInt(4) + "," + rs.getInt(5));
        }
        return rows;
    }

    @Test
    void countsTheEventsSinceTheMinuteBeforeAsStatistics() throws Exception {
        // Each of the eleven events in the test log becomes one row with count 1.
        manager.processEventsForStatistics(TestDb.network, TestDb.local, M0);
        // descid, minute after 10:00, type, network, count
        assertEquals(List.of("40,5,2,1,1", "20,6,2,1,1", "30,7,3,1,1", "40,10,5,1,1", "50,12,6,2,1", "50,15,5,2,1",
                "10,20,4,1,1", "30,25,3,1,1", "60,30,3,2,1", "11,35,7,1,1", "13,40,7,1,1"), rows());
        assertEquals(11, manager.getCount(TestDb.local));
        // The range excludes its start and includes its end: M0 + 25 counts in the first query,
        // while starting at M0 + 7 drops the row at M0 + 7.
        assertEquals(Set.of(M0 + 7, M0 + 25), manager.getStatsForDescid(TestDb.local, 30, M0, M0 + 25).keySet());
        assertEquals(Set.of(M0 + 25), manager.getStatsForDescid(TestDb.local, 30, M0 + 7, M0 + 30).keySet());
        manager.clear(TestDb.local);
        assertEquals(0, manager.getCount(TestDb.local));
    }

    @Test
    void mapsEventClassesToStatisticTypes() throws Exception {
        Timestamp at = Timestamp.valueOf("2026-12-01 10:00:30");
        // Each case gets a fresh event with descid 100 + i, so a stored row identifies its case,
        // and the table is wiped after each check.
        String[][] cases = { // class, description, stored type or "-" for none
            {"101", "BW Exceeded", "5"}, {"101", "Exceeded", "5"}, {"102", "Ping Exceeded", "6"}, {"102", "ok", "-"},
            {"103", "Device disconnected", "2"}, {"103", "Device connected", "3"}, {"104", "moved", "4"},
            {"4", "x", "3"}, {"6", "x", "3"}, {"19", "x", "7"}, {"20", "x", "7"}, {"9", "x", "-"}};
        for (int i = 0; i < cases.length; i++) {
            NetworkEvent event = new NetworkEvent(i, 100 + i, at, "10.0.0.1", cases[i][1], 0, Integer.parseInt(cases[i][0]));
            boolean stored = !cases[i][2].equals("-");
            assertEquals(stored, manager.checkEventForNewStatistics(TestDb.local, 3, event), cases[i][0] + " " + cases[i][1]);
            // A stored event writes one row at offset 0 with count 1, under the network passed to
            // the check, here 3.
            assertEquals(stored ? List.of((100 + i) + ",0," + cases[i][2] + ",3,1") : List.of(), rows(), cases[i][0]);
            TestDb.sql(TestDb.local, "DELETE FROM devicestats");
        }
        NetworkEvent event = new NetworkEvent(1, 40, at, "10.1.0.40", "Device disconnected", 0, 103);
        manager.checkEventForNewStatistics(TestDb.local, 1, event);
        // The second check still returns true although it only raises the existing count.
        assertTrue(manager.checkEventForNewStatistics(TestDb.local, 1, event));
        assertEquals(List.of("40,0,2,1,2"), rows(), "the same device, minute and type is counted up");
    }

    @Test
    void recordsPingFailuresForTheParentDevice() throws Exception {
        Hashtable<Integer, NetworkNode> nodes = topology.getChildInfoTable();
        manager.addPingFailure(TestDb.local, nodes, 202, M0 + 3);
        assertEquals(List.of(), rows(), "no threshids are known before a reset");
        manager.resetStatistics(TestDb.network, TestDb.local);
        // After the reset, two failures for 202 in the same minute still leave a count of 1 for
        // device 40. An unknown threshid writes nothing, and so does a failure checked against an
        // empty node table.
        manager.addPingFailure(TestDb.local, nodes, 202, M0 + 3);
        manager.addPingFailure(TestDb.local, nodes, 202, M0 + 3);
        manager.addPingFailure(TestDb.local, nodes, 999, M0 + 4);
        manager.addPingFailure(TestDb.local, new Hashtable<>(), 203, M0 + 5);
        assertEquals(List.of("40,3,1,1,1"), rows());
    }

    @Test
    void dropsStatisticsOlderThanTheWindow() throws Exception {
        TestDb.sql(TestDb.local, "INSERT INTO devicestats VALUES (1, 100, 1, 1, 1), (1, 139, 1, 1, 1), (1, 140, 1, 1, 1), (1, 200, 1, 1, 1)");
        // At minute 200 rows from 140 on remain and 139 and older go, a reach of 60 that matches
        // the value the manager was built with.
        manager.dropOldStatistics(TestDb.local, 200);
        assertEquals(Set.of(140, 200), manager.getStatsForDescid(TestDb.local, 1, 0, 1000).keySet());
        // resetStatistics also empties the table, as the count of 0 shows.
        manager.resetStatistics(TestDb.network, TestDb.local);
        assertEquals(0, manager.getCount(TestDb.local));
    }

    @Test
    void writesTheStatisticsReports() throws Exception {
        manager.processEventsForStatistics(TestDb.network, TestDb.local, M0);
        // devices missing from the host table (descids 11 and 13) are left out
        String raw = manager.getDeviceStatistics(TestDb.local, 0, 0, 0, hosts, "ip", "raw");
        // Ordered by ip, each device collapses into one line stamped with its earliest minute.
        // Addresses sort by numeric runs, so the one ending .9 precedes the one ending .10.
        assertEquals("IP Address,Time ,Conn ,Disc ,BW ,Ping ,Move ,Fail ,Change\r\n"
                + "10.1.0.1," + (M0 + 20) + ",0,0,0,0,1,0,0\r\n"
                + "10.1.0.9," + (M0 + 6) + ",0,1,0,0,0,0,0\r\n"
                + "10.1.0.10," + (M0 + 7) + ",2,0,0,0,0,0,0\r\n"
                + "10.1.0.40," + (M0 + 5) + ",0,1,0,1,0,0,0\r\n"
                + "10.2.0.1," + (M0 + 12) + ",0,0,1,1,0,0,0\r\n"
                + "10.2.0.60," + (M0 + 30) + ",1,0,0,0,0,0,0\r\n", raw);
        String byTime = DeviceStatisticsReports.getRawReport(TestDb.local, hosts, "time");
        // Ordered by time, the same rows split per device and minute: a header plus nine lines,
        // with device 40 again at M0 + 10.
        assertEquals(10, byTime.split("\r\n").length);
        assertTrue(byTime.contains("\r\n10.1.0.40," + (M0 + 10) + ",0,0,0,1,0,0,0\r\n"), byTime);
        // An unknown order is reported inside the returned text rather than thrown.
        assertTrue(DeviceStatisticsReports.getRawReport(TestDb.local, hosts, "name").endsWith("Invalid order by 'name' \r\n"));
        // The report name must match exactly; "Raw" returns empty text.
        assertEquals("", manager.getDeviceStatistics(TestDb.local, 0, 0, 0, hosts, "ip", "Raw"));

        String summary = manager.getDeviceStatistics(TestDb.local, 0, 0, M0 + 60, hosts, "", "devicesummarybytype");
        // The summary gives one line per device and type, so descid 30's two type 3 events merge
        // into a count of 2. Devices outside the host table appear as unknown (descid).
        assertEquals(11, summary.split("\r\n").length);
        assertTrue(summary.contains("\r\n30,10.1.0.10,3,3,0,0,0,0,0,2,2\r\n"), summary);
        assertTrue(summary.contains("\r\n40,10.1.0.40,5,5,0,0,0,0,0,1,1\r\n"), summary);
        assertTrue(summary.contains("\r\n11,unknown (11),7,7,0,0,0,0,0,1,1\r\n"), summary);

        // type 2 over the six hours up to M0 + 60, all networks
        String details = manager.getDeviceStatistics(TestDb.local, -1, 2, M0 + 60, hosts, "", "DetailsByDevice");
        String[] lines = details.split("\r\n");
        // Six hourly columns, each named by its first and last minute, run from M0 - 300 to M0 +
        // 59, ending just before M0 + 60; a total column follows.
        assertEquals("IP ,name ," + TimeUtil.formatSampleTime(M0 - 300) + " " + TimeUtil.formatSampleTime(M0 - 241) + ",",
                lines[0].substring(0, lines[0].indexOf(',', 10) + 1));
        assertTrue(lines[0].endsWith(TimeUtil.formatSampleTime(M0) + " " + TimeUtil.formatSampleTime(M0 + 59) + ",total "));
        assertEquals("10.1.0.40,plc-1,0,0,0,0,0,1,1", lines[1]);
        assertEquals("10.1.0.9,hmi-1,0,0,0,0,0,1,1", lines[2]);
        assertEquals("", DeviceStatisticsReports.getDetailsByDevice(TestDb.local, 2, 2, M0 + 60, hosts), "no type 2 rows in network 2");

        // periods of 10 minutes back from M0 + 40, oldest first
        String byPeriod = DeviceStatisticsReports.getTypeSummaryByTime(TestDb.local, M0 + 45, 5, 10, hosts);
        // Period k is labelled M0 + 40 - 10k and counts the minutes after the previous label up to
        // its own, so period 3 holds the events at M0 + 5, 6, 7 and 10. Events of descids 11 and
        // 13 at M0 + 35 and 40 are outside the host table, so period 0 stays zero.
        assertEquals(List.of("period,time,time,fail,disc,conn,move,ping,bw,change,",
                "4," + M0 + "," + TimeUtil.formatSampleTime(M0) + ",0,0,0,0,0,0,0",
                "3," + (M0 + 10) + "," + TimeUtil.formatSampleTime(M0 + 10) + ",0,2,1,0,1,0,0",
                "2," + (M0 + 20) + "," + TimeUtil.formatSampleTime(M0 + 20) + ",0,0,0,1,1,1,0",
                "1," + (M0 + 30) + "," + TimeUtil.formatSampleTime(M0 + 30) + ",0,0,2,0,0,0,0",
                "0," + (M0 + 40) + "," + TimeUtil.formatSampleTime(M0 + 40) + ",0,0,0,0,0,0,0"),
                List.of(byPeriod.split("\r\n")));
        // periods of 20 minutes are labelled 20 minutes apart
        String twenty = DeviceStatisticsReports.getTypeSummaryByTime(TestDb.local, M0 + 45, 2, 20, hosts);
        assertTrue(twenty.contains("\r\n1," + (M0 + 20) + ",") && twenty.contains("\r\n0," + (M0 + 40) + ","), twenty);
    }

    @Test
    void findsThePeriodOfASample() {
        // Period k covers the minutes after end - 10(k+1) up to end - 10k: 1225 and 1230 fall in
        // 0, 1220 in 1 and 1201 in 2. Later minutes clamp to 0, and a minute past the last period,
        // or any minute with zero periods, gives -1.
        assertEquals(0, DeviceStatisticsReports.getPeriodIndex(1230, 1225, 3, 10));
        assertEquals(0, DeviceStatisticsReports.getPeriodIndex(1230, 1240, 3, 10));
        assertEquals(1, DeviceStatisticsReports.getPeriodIndex(1230, 1220, 3, 10));
        assertEquals(2, DeviceStatisticsReports.getPeriodIndex(1230, 1201, 3, 10));
        assertEquals(-1, DeviceStatisticsReports.getPeriodIndex(1230, 1200, 3, 10));
        assertEquals(-1, DeviceStatisticsReports.getPeriodIndex(1230, 1225, 0, 10));
    }
}
