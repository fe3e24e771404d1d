/*
 * Checks BandwidthStats against the test databases reset by TestDb. The tests cover mapping
 * bandwidth thresholds to IPs, threshold lookups per rule, and aggregating minute samples, read
 * either from the database or from the minute data cache. The topology is loaded once and shared
 * by all tests. In the sample data, sample BASE + k holds minute m = k + 1, as the m = 2 note for
 * BASE + 1 shows.
 */
package app.devices;

import static app.devices.TestDb.BASE;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BandwidthStatsTest
{
    static Topology topology;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        topology = TestDb.topology();
    }

    @Test
    void mapsSwitchesThroughTheUplinkAndDevicesThroughTheirOwnOrParentThreshold() {
        // The last argument 10 yields four threshold-to-IP pairs and 11 yields none. A null
        // topology also returns an empty map rather than throwing.
        HashMap<Integer, String> map = BandwidthStats.getNetworkBwThreshidsAndIps(topology, 1, TestDb.network, 10);
        assertEquals(Map.of(101, "10.1.0.1", 106, "10.1.0.40", 103, "10.1.0.9", 104, "10.1.0.10"), map);
        assertTrue(BandwidthStats.getNetworkBwThreshidsAndIps(topology, 1, TestDb.network, 11).isEmpty());
        assertTrue(BandwidthStats.getNetworkBwThreshidsAndIps(null, 1, TestDb.network, 10).isEmpty());
        BandwidthStats.printThreshidIpMap(map);
        HashMap<Integer, String> one = new HashMap<>(Map.of(7, "x"));
        // The string form runs "size N" straight into each "threshid T IP I" entry with no
        // separator, and this assertion pins that.
        assertEquals("size 1threshid 7 IP x", BandwidthStats.threshidIpMapToString(one));
    }

    @Test
    void looksUpThreshidsPerRule() {
        // Each lookup returns 0 when no rule matches, including a device without thrsample rows,
        // rather than throwing.
        assertEquals(101, BandwidthStats.getUplinkThreshid(TestDb.network, 10));
        assertEquals(0, BandwidthStats.getUplinkThreshid(TestDb.network, 50));
        assertEquals(106, BandwidthStats.getBwThreshidForDevice(TestDb.network, 1, 40));
        assertEquals(106, BandwidthStats.getBwThreshidForDevice(TestDb.network, 2, 40));
        assertEquals(0, BandwidthStats.getBwThreshidForDevice(TestDb.network, 2, 50), "no thrsample rows");
        assertEquals(0, BandwidthStats.getBwThreshidForDevice(TestDb.network, 1, 30));
        assertEquals(0, BandwidthStats.getBwThreshidForDevice(TestDb.network, 3, 40));
        assertEquals(104, BandwidthStats.getBwThreshidFromParentSwitchOfDevice(TestDb.network, 1, 30));
        assertEquals(0, BandwidthStats.getBwThreshidFromParentSwitchOfDevice(TestDb.network, 1, 10));
    }

    @Test
    void readsSumsMaximaAndDetailsOfTheSamples() {
        // minutes 51..60 of threshid 101: v1 = 100 + m (xmit), v2 = 1000 + m (recv)
        HashMap<Integer, Double> recv = new HashMap<>();
        HashMap<Integer, Double> xmit = new HashMap<>();
        // The database window of 10 ending at BASE + 60 excludes its end sample and covers BASE +
        // 50..59, m 51..60. So xmit is 10 * 100 + 555 = 1555 and recv is 10 * 1000 + 555 = 10555,
        // keyed by threshid.
        BandwidthStats.getBwForDeviceFromDb(TestDb.network, 1, recv, xmit, 101, "10.1.0.1", BASE + 60, 10, "sum");
        assertEquals(Map.of(101, 1555.0), xmit);
        assertEquals(Map.of(101, 10555.0), recv);
        // devicemax replaces the same keys with the largest single minute, m = 60: 160 and 1060.
        BandwidthStats.getBwForDeviceFromDb(TestDb.network, 2, recv, xmit, 101, "10.1.0.1", BASE + 60, 10, "devicemax");
        assertEquals(160.0, xmit.get(101));
        assertEquals(1060.0, recv.get(101));

        recv.clear();
        xmit.clear();
        // details keys by sample number instead. Five samples ending before BASE + 62 are BASE +
        // 57..61; BASE + 58 is m 59, and BASE + 61 has no row, so it reads 0.
        BandwidthStats.getBwForDeviceFromDb(TestDb.network, 1, recv, xmit, 101, "10.1.0.1", BASE + 62, 5, "details");
        assertEquals(5, xmit.size());
        assertEquals(159.0, xmit.get(BASE + 58));
        assertEquals(1060.0, recv.get(BASE + 59));
        assertEquals(0.0, recv.get(BASE + 61), "a minute without a row stays 0");

        HashMap<Integer, Double> recvMax = new HashMap<>();
        HashMap<Integer, Double> xmitMax = new HashMap<>();
        for (int s = BASE; s < BASE + 3; s++) {
            recvMax.put(s, 0.0);
            xmitMax.put(s, 0.0);
        }
        // samplemax keeps, per sample, the larger of the map's value and the threshold's, so
        // threshold 102's higher values survive the later read of 101.
        BandwidthStats.getBwForDeviceFromDb(TestDb.network, 1, recvMax, xmitMax, 102, "", BASE + 3, 3, "samplemax");
        BandwidthStats.getBwForDeviceFromDb(TestDb.network, 1, recvMax, xmitMax, 101, "", BASE + 3, 3, "samplemax");
        assertEquals(202.0, xmitMax.get(BASE + 1));
        assertEquals(2003.0, recvMax.get(BASE + 2));

        HashMap<Integer, Double> r = new HashMap<>();
        HashMap<Integer, Double> x = new HashMap<>();
        // An unknown mode leaves both maps untouched.
        BandwidthStats.getBwForDeviceFromDb(TestDb.network, 1, r, x, 101, "", BASE + 3, 3, "bogus");
        assertTrue(r.isEmpty() && x.isEmpty());

        // the maximum over every threshold of one minute (m = 2): v2 (recv) of bandwidth 107, v1 (xmit) of ping 206
        BandwidthStats.getBwMaxForSample(TestDb.network, 1, r, x, "", BASE + 1);
        // Each direction takes its own maximum, so recv and xmit can come from different
        // thresholds of the same minute.
        assertEquals(7002.0, r.get(BASE + 1));
        assertEquals(6020.0, x.get(BASE + 1));
    }

    @Test
    void readsSamplesFromTheMinuteDataCache() {
        ThresholdMinuteDataManager cache = TestDb.filledCache(topology.getChildInfoTable());
        HashMap<Integer, Double> recv = new HashMap<>(Map.of(101, 10.0));
        HashMap<Integer, Double> xmit = new HashMap<>();
        // the five minutes 56..60 are added onto what the map holds
        BandwidthStats.getBwForDeviceFromStats(cache, recv, xmit, 101, "", BASE + 59, 5, "sum");
        // Unlike the database read, the cache window includes its end sample: BASE + 55..59 are m
        // 56..60. sum adds onto the 10 already in recv rather than replacing it.
        assertEquals(10.0 + 5000 + 56 + 57 + 58 + 59 + 60, recv.get(101));
        assertEquals(500 + 56 + 57 + 58 + 59 + 60, xmit.get(101));

        recv.clear();
        xmit.clear();
        BandwidthStats.getBwForDeviceFromStats(cache, recv, xmit, 101, "", BASE + 59, 5, "devicemax");
        assertEquals(Map.of(101, 1060.0), recv);
        assertEquals(Map.of(101, 160.0), xmit);

        recv.clear();
        xmit.clear();
        BandwidthStats.getBwForDeviceFromStats(cache, recv, xmit, 101, "", BASE + 59, 2, "details");
        // Two samples ending at BASE + 59 are BASE + 58 and 59, m 59 and 60.
        assertEquals(Map.of(BASE + 58, 1059.0, BASE + 59, 1060.0), recv);
        BandwidthStats.getBwForDeviceFromStats(cache, recv, xmit, 102, "", BASE + 59, 1, "samplemax");
        assertEquals(2060.0, recv.get(BASE + 59));
        assertEquals(260.0, xmit.get(BASE + 59));

        HashMap<Integer, Double> none = new HashMap<>();
        // Threshold id 0 adds nothing, even under sum, and one map can serve as both outputs.
        BandwidthStats.getBwForDeviceFromStats(cache, none, none, 0, "", BASE + 59, 4, "sum");
        assertTrue(none.isEmpty());
    }
}
