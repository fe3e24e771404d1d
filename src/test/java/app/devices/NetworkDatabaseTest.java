/*
 * Exercises NetworkDatabase on the sample data: reading events and the signature built from the
 * first event, the database health checks, and copying the device tables into the local database.
 * Every test that damages a table restores it in a finally block. The class shares a single reset,
 * so the other tests still depend on those tables.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkDatabaseTest
{
    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
    }

    @Test
    void readsEventsAndTheDatabaseSignature() throws Exception {
        // Events are read by id. A missing id, such as 999 below, gives null instead of throwing.
        NetworkEvent event = NetworkDatabase.getEvent(TestDb.network, 8);
        assertEquals(10, event.descId);
        assertEquals(Timestamp.valueOf("2026-12-01 10:20:00"), event.occurred);
        assertEquals("10.1.0.1", event.ipAddress);
        assertEquals(3, event.type);
        assertEquals(104, event.eventClass);
        assertNull(NetworkDatabase.getEvent(TestDb.network, 999));
        assertEquals(1, NetworkDatabase.getFirstEventId(TestDb.network));
        assertEquals(13, NetworkDatabase.getLastEventId(TestDb.network));
        assertEquals("00:1D:9C:00:00:41", NetworkDatabase.getMacFromIp(TestDb.network, "10.1.0.40"));
        // An address with no interface gives an empty string, not null.
        assertEquals("", NetworkDatabase.getMacFromIp(TestDb.network, "10.9.9.9"));

        // The signature joins the first event's id, time and description with " , ".
        String signature = NetworkDatabase.getDatabaseSignatureFromHost(TestDb.network);
        assertEquals("1 , 2026-12-01 10:05:00 , Device plc-1 disconnected", signature);
        // The key is the host followed by the signature's timestamp, with every colon, dash and
        // space turned into an underscore; "h:3307" becomes "h_3307". The id and the text are not
        // part of the key.
        assertEquals("h_3307_2026_12_01_10_05_00", NetworkDatabase.buildSignatureKey("h:3307", signature));
        assertEquals(Timestamp.valueOf("2026-12-01 10:05:00"), NetworkDatabase.getFirstTimestampFromSignature2(signature));
        // Parsing needs three " , " parts with a valid timestamp in the second. A bad timestamp, a
        // missing third part and null all throw.
        assertThrows(Exception.class, () -> NetworkDatabase.getFirstTimestampFromSignature2("1 , 2 , 3"));
        assertThrows(Exception.class, () -> NetworkDatabase.getFirstTimestampFromSignature2("1 , 2026-12-01 10:05:00"));
        assertThrows(Exception.class, () -> NetworkDatabase.getFirstTimestampFromSignature2(null));
    }

    @Test
    void checksTheDatabase() throws Exception {
        // The first value is the status and the two counts must match. The first count is the
        // descriptor rows, which is why the extra row below raises it to 19.
        assertArrayEquals(new String[] {"ok", "18", "18"}, NetworkDatabase.validateDescCounts(TestDb.network));
        assertEquals(7, NetworkDatabase.getVersionNumber(TestDb.network));
        assertTrue(NetworkDatabase.isDatabaseValid(TestDb.network));
        assertTrue(NetworkDatabase.isDatabaseOnline(TestDb.network));
        // Each statement breaks one check: the extra descriptor unbalances the counts, emptying
        // zzmarker leaves no row with dummy=1, and dropping aamarker removes the marker table the
        // online check needs.
        TestDb.sql(TestDb.network, "INSERT INTO descriptor VALUES (99, 1, 'I')", "DELETE FROM zzmarker", "DROP TABLE aamarker");
        try {
            assertArrayEquals(new String[] {"bad", "19", "18"}, NetworkDatabase.validateDescCounts(TestDb.network));
            assertFalse(NetworkDatabase.isDatabaseValid(TestDb.network), "no row with dummy=1");
            assertFalse(NetworkDatabase.isDatabaseOnline(TestDb.network), "no marker table");
        } finally {
            // Both markers are rebuilt in full because the table was dropped, not just emptied;
            // otherwise every later check in this class would fail.
            TestDb.sql(TestDb.network, "DELETE FROM descriptor WHERE descid = 99", "INSERT INTO zzmarker VALUES (1)",
                    "CREATE TABLE aamarker (dummy INT NOT NULL)", "INSERT INTO aamarker VALUES (1)");
        }
    }

    @Test
    void copiesTheDeviceDataToTheLocalDatabase() throws Exception {
        // This stray row shows that the copy replaces each local table instead of appending to it,
        // because afterwards every count equals the source count.
        TestDb.sql(TestDb.local, "INSERT INTO threshold VALUES (1, 1)");
        NetworkDatabase.copyDeviceData(TestDb.local, TestDb.network);
        for (String table : new String[] {"desclink", "descriptor", "devicedesc", "ifdesc", "network", "portdesc", "scanrange", "threshold"}) {
            String q = "SELECT COUNT(*) FROM " + table;
            assertEquals(TestDb.count(TestDb.network, q), TestDb.count(TestDb.local, q), table);
        }
        // The doubled apostrophes match a name that contains quotes, which shows that text values
        // survive being copied.
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM devicedesc WHERE descid = 60 AND name = 'O''Brien''s printer'"));
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM portdesc WHERE descid = 12 AND isUplinkport = 1 AND portno = 1"));
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM ifdesc WHERE descid = 31 AND macaddress = '00-1D-9C-00-00-31' AND ifwaspinged = 1"));
        assertEquals(1, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM descriptor WHERE descid = 12 AND networkid = 1 AND desctype = 'Port'"));

        // an empty source table leaves its target empty, and the tables after it are still copied
        TestDb.sql(TestDb.network, "RENAME TABLE scanrange TO scanrange_full", "CREATE TABLE scanrange LIKE scanrange_full");
        try {
            NetworkDatabase.copyDeviceData(TestDb.local, TestDb.network);
            assertEquals(0, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM scanrange"));
            assertEquals(13, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM threshold"));
        } finally {
            TestDb.sql(TestDb.network, "DROP TABLE scanrange", "RENAME TABLE scanrange_full TO scanrange");
        }
        // a copy that fails partway leaves the local tables as they were
        TestDb.sql(TestDb.network, "RENAME TABLE threshold TO threshold_gone");
        try {
            // No exception reaches the test here, so copyDeviceData handles the missing source
            // table itself.
            NetworkDatabase.copyDeviceData(TestDb.local, TestDb.network);
            assertEquals(13, TestDb.count(TestDb.local, "SELECT COUNT(*) FROM threshold"));
        } finally {
            TestDb.sql(TestDb.network, "RENAME TABLE threshold_gone TO threshold");
        }
    }
}
