/*
 * Checks that NetworkTable lists each network's top device in descriptor order and numbers them
 * for display. The second test inserts networks that break the rules, reads them, and deletes them
 * in a finally block so the shared sample rows stay as they were.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkTableTest
{
    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
    }

    @Test
    void listsTheNetworkTopsInDescriptorOrder() {
        NetworkTable table = new NetworkTable(TestDb.network);
        assertEquals(2, table.size());
        assertEquals("Office", table.getNetworkInfoFromNetworkId(2).name);
        ArrayList<NetworkInfo> list = NetworkTable.loadNetworks(TestDb.network);
        assertEquals(2, list.size());
        assertEquals("Plant", list.get(0).name);
        assertEquals(10, list.get(0).descId);
        assertEquals(1, list.get(0).showNumber);
        assertEquals("Office", list.get(1).name);
        assertEquals(2, list.get(1).showNumber);
        assertEquals("10.2.0.1", list.get(1).topParent);
        // addNetwork takes a NetworkInfo directly, without it being in the database.
        table.addNetwork(5, new NetworkInfo("Lab", 90, 5, "10.5.0.1", 3));
        assertEquals(3, table.getNetworks().size());
    }

    @Test
    void skipsTopsWithoutAScanRangeAndNumbersWithoutGaps() throws Exception {
        // Descriptor 70 is network 3 with no scan range, 80 is network 4 with one, and 90 has
        // network id -1. Only 80 is listed, and it gets show number 3, directly after the two
        // sample networks, so the skipped entries leave no gap.
        TestDb.sql(TestDb.network,
                "INSERT INTO descriptor VALUES (70, 3, 'D'), (80, 4, 'D'), (90, -1, 'D')",
                "INSERT INTO desclink (parent, child) VALUES (1, 70), (1, 80), (1, 90)",
                "INSERT INTO network VALUES (3, 3, 'Lab'), (4, 4, 'Yard')",
                "INSERT INTO scanrange VALUES (4, '10.4.0.1', '10.4.0.9', '10.4.0.1')");
        try {
            ArrayList<NetworkInfo> list = NetworkTable.loadNetworks(TestDb.network);
            assertEquals(3, list.size());
            assertEquals("Yard", list.get(2).name);
            assertEquals(3, list.get(2).showNumber);
            assertEquals(3, new NetworkTable(TestDb.network).size());
        } finally {
            TestDb.sql(TestDb.network, "DELETE FROM descriptor WHERE descid >= 70",
                    "DELETE FROM desclink WHERE child >= 70", "DELETE FROM network WHERE nwid > 2",
                    "DELETE FROM scanrange WHERE NetworkId > 2");
        }
    }
}
