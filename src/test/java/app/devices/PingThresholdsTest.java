/*
 * Tests the mapping from a network's interfaces to ping threshold ids, and the loading of ping
 * responses from the sample tables and from a filled minute cache. The mode string chooses what
 * the loaders put into the maps they are given: one sum per threshid, one value per minute, or the
 * per-minute maximum. With the maximum, partial failures are also marked in the down map. Values
 * are divided by 1000 on the way in.
 */
package app.devices;

import static app.devices.TestDb.BASE;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PingThresholdsTest
{
    static Topology topology;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        topology = TestDb.topology();
    }

    @Test
    void mapsTheInterfacesOfANetworkToPingThreshids() {
        // the top element first, then the devices in document order
        assertEquals(List.of(201, 201, 203, 204, 202), PingThresholds.getPingThreshids(topology, 1, TestDb.network, 10));
        assertEquals(Map.of(201, "10.1.0.1", 203, "10.1.0.9", 204, "10.1.0.10", 202, "10.1.0.40"),
                PingThresholds.getNetworkPingThreshids(topology, 1, TestDb.network, 10));
        // An argument that matches nothing gives an empty list, and a null topology gives an empty
        // map.
        assertTrue(PingThresholds.getPingThreshids(topology, 1, TestDb.network, 99).isEmpty());
        assertTrue(PingThresholds.getNetworkPingThreshids(null, 1, TestDb.network, 10).isEmpty());
        assertEquals(202, PingThresholds.getPingThreshidForIfdescid(TestDb.network, 2, 41));
        assertEquals(0, PingThresholds.getPingThreshidForIfdescid(TestDb.network, 2, 31));
        assertEquals(0, PingThresholds.getPingThreshidForIfdescid(TestDb.network, 1, 12), "tpl 5 is not ping");
        assertEquals(0, PingThresholds.getPingThreshidForIfdescid(TestDb.network, 3, 41));
    }

    @Test
    void readsPingResponsesDividedBy1000() {
        // threshid 202: v1 = 2000 + 10 * m; minutes 51..60 sum to 20 + 5.55
        TreeMap<Integer, Double> values = new TreeMap<>();
        TreeMap<Integer, Integer> down = new TreeMap<>();
        // The window is the given count of minutes before the given sample, which itself is left
        // out: BASE + 60 with 10 reads BASE + 50 through BASE + 59, that is minutes 51 to 60.
        PingThresholds.loadPingResponses(TestDb.network, 1, values, down, 202, "10.1.0.40", BASE + 60, 10, "sum");
        assertEquals(Map.of(202, 25.55), round(values));

        // Each call clears both maps first, so the summed entry for 202 is gone. details gives one
        // value per minute, BASE + 57 through BASE + 61.
        PingThresholds.loadPingResponses(TestDb.network, 2, values, down, 202, "10.1.0.40", BASE + 62, 5, "details");
        assertEquals(5, values.size());
        assertEquals(2.6, values.get(BASE + 59), 1e-9);
        assertEquals(0.0, values.get(BASE + 61), "a minute without a row is 0");

        // v2 of 202 is 50 (a partial failure) at minute 30 only
        PingThresholds.loadPingResponses(TestDb.network, 1, values, down, 202, "", BASE + 31, 5, "pingmax");
        assertEquals(5, values.size());
        assertEquals(2.3, values.get(BASE + 29), 1e-9);
        // Only the minute whose failure value lies between none and all is marked in down, keyed
        // by that minute with the value 1.
        assertEquals(Map.of(BASE + 29, 1), down);
        // 203 fails wholly from minute 42 on, which is not partial
        PingThresholds.loadPingResponses(TestDb.network, 1, values, down, 203, "", BASE + 45, 5, "pingmax");
        // For 203 the mark lands on BASE + 40, its partial minute, and the whole failures after it
        // are not marked.
        assertEquals(Map.of(BASE + 40, 1), down);

        PingThresholds.loadPingResponses(TestDb.network, 1, values, down, 202, "", BASE + 31, 5, "other");
        // An unknown mode leaves both maps cleared and empty.
        assertTrue(values.isEmpty() && down.isEmpty());
    }

    @Test
    void readsPingResponsesFromTheCache() {
        ThresholdMinuteDataManager cache = TestDb.filledCache(topology.getChildInfoTable());
        HashMap<Integer, Double> values = new HashMap<>();
        // Unlike the database reader, the window here ends at the given sample and includes it: 3
        // minutes up to BASE + 59 are BASE + 57 to BASE + 59. This map is not cleared between
        // calls, so the test clears it by hand.
        PingThresholds.loadPingResponsesFromCache(cache, values, 202, "", BASE + 59, 3, "sum");
        assertEquals(2.58 + 2.59 + 2.6, values.get(202), 1e-9);
        values.clear();
        PingThresholds.loadPingResponsesFromCache(cache, values, 202, "", BASE + 59, 1, "details");
        PingThresholds.loadPingResponsesFromCache(cache, values, 201, "", BASE + 59, 1, "pingmax");
        assertEquals(2.6, values.get(BASE + 59), 1e-9, "pingmax keeps the larger value across threshids");
        PingThresholds.loadPingResponsesFromCache(cache, values, 203, "", BASE + 59, 1, "pingmax");
        assertEquals(3.6, values.get(BASE + 59), 1e-9);
    }

    /**
     * Rounds each value to three decimals, because sums of doubles carry tiny errors that would
     * make Map.equals fail against 25.55.
     */
    static Map<Integer, Double> round(Map<Integer, Double> map) {
        Map<Integer, Double> out = new HashMap<>();
        map.forEach((k, v) -> out.put(k, Math.round(v * 1000) / 1000.0));
        return out;
    }
}
