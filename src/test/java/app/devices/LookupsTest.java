/*
 * Checks the table readers that turn the sample network database into lookup maps and lists:
 * descriptor links, interfaces by address and by MAC, thresholds by id, the newest sample numbers,
 * and the switch test. Every call only reads, so the single reset in load serves the whole test.
 */
package app.devices;

import static app.devices.TestDb.BASE;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LookupsTest
{
    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
    }

    @Test
    void readsTheTablesIntoMapsAndLists() {
        // The map is keyed by descid as a string, so key 40 gives 13. It holds 17 entries, one per
        // linked descriptor.
        Hashtable<String, String> children = DescLinkTable.getChildTable(TestDb.network, TestDb.LOG);
        assertEquals(17, children.size());
        assertEquals("13", children.get("40"));

        assertEquals(7, IfDescTable.getIfdescList(TestDb.network, TestDb.LOG).size());
        IfDescRecord plc = IfDescTable.getIfdescTable(TestDb.network, TestDb.LOG).get("10.1.0.40");
        assertEquals(41, plc.descId);
        assertEquals("00:1D:9C:00:00:41", plc.macAddress);
        assertEquals(1, plc.ifWasPinged);
        // getMacsByIp keeps only pinged interfaces, 6 of the 7, and returns each MAC in the form
        // stored for that interface.
        Hashtable<String, String> macs = IfDescTable.getMacsByIp(TestDb.network, TestDb.LOG);
        assertEquals(6, macs.size(), "pinged interfaces only");
        assertEquals("00-1D-9C-00-00-31", macs.get("10.1.0.10"));
        assertEquals("10.1.0.40", IfDescTable.getIpsByMac(TestDb.network, TestDb.LOG).get("00:1D:9C:00:00:41"));

        Hashtable<String, String> thresholds = ThresholdTable.getThresholdDescidMap(TestDb.network, TestDb.LOG);
        assertEquals(13, thresholds.size());
        // Each value is a descid and a template number joined by a comma. Threshold 101 sits on
        // port 12 with template 5, and 202 on interface 41 with template 7.
        assertEquals("41,7", thresholds.get("202"));
        assertEquals("12,5", thresholds.get("101"));

        assertEquals(BASE + 59, SampleQueries.getLastSampleno(TestDb.network, SampleQueries.ADJTHR_SOURCE));
        assertEquals(BASE + 59, SampleQueries.getLastSampleno(TestDb.network, SampleQueries.THR_SOURCE));
        // A source with no sample rows gives 0 rather than an exception.
        assertEquals(0, SampleQueries.getLastSampleno(TestDb.network, 3));
        assertEquals("10.1.0.40", SampleQueries.getIpForThreshid(TestDb.network, 202));
        // Threshold 101 belongs to a port, which has no interface address, so the all-zero address
        // comes back.
        assertEquals("0.0.0.0", SampleQueries.getIpForThreshid(TestDb.network, 101), "a port has no interface");

        assertTrue(SwitchPortChecker.isSwitchByIfdescId(TestDb.network, 11));
        assertFalse(SwitchPortChecker.isSwitchByIfdescId(TestDb.network, 41));
    }
}
