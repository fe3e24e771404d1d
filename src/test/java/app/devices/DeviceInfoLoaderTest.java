/*
 * Loads device details once from the reset test databases and checks the assembled DeviceInfo
 * fields. These cover names, views, thresholds, ports, parent ports, wireless placement and
 * vendors looked up by MAC prefix. The main test then inserts a bridge into the network database
 * and reloads, so later loads see that extra data, while the static map stays as first loaded.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceInfoLoaderTest
{
    static HashMap<Integer, DeviceInfo> devices;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        devices = DeviceInfoLoader.loadDeviceInfo(TestDb.network, TestDb.local, true, TestDb.LOG);
    }

    @Test
    void loadsTheDetailsOfEachDevice() throws Exception {
        assertEquals(Set.of(10, 20, 30, 40, 50, 60), devices.keySet());
        DeviceInfo plc = devices.get(40);
        assertEquals("plc-1", plc.name);
        assertEquals("10.1.0.40", plc.ipAddress);
        assertEquals(41, plc.interfaceDescid);
        assertEquals(1, plc.networkId);
        assertTrue(plc.verified && plc.autoConnect && !plc.wireless && !plc.unreachable);
        assertEquals("Line 1", plc.location);
        // view 7 (value 5) is empty, so the device name stands in
        assertEquals(List.of("Line 1", "Cell A", "PLC", "Rack 2", "plc-1", "Critical"), Arrays.asList(plc.views));
        assertEquals("plc.png", plc.thumbnailName);
        assertEquals(202, plc.threshIdTpl7);
        assertEquals(0, plc.threshIdTpl5);
        assertTrue(plc.ports.isEmpty());
        assertEquals(13, plc.parentPortDescid);
        assertEquals(102, plc.parentPortThreshId);
        assertEquals("Globex", plc.vendor);
        assertEquals(80, plc.criticalThreshold);

        DeviceInfo core = devices.get(10);
        assertEquals(3, core.ports.size());
        assertTrue(core.hasUplinkPort);
        assertEquals(101, core.uplinkPortThreshId);
        // A device without a parent port reads 0 in parentPortDescid and a missing thumbnail reads
        // as empty text, not null.
        assertEquals(0, core.parentPortDescid);
        assertEquals("Acme", core.vendor);
        assertEquals("Core", core.views[4]);
        assertEquals("", core.thumbnailName);
        assertEquals(DeviceInfo.DEFAULT_CRITICAL, core.criticalThreshold);

        DeviceInfo hmi = devices.get(20);
        assertTrue(hmi.unreachable && hmi.wireless);
        assertFalse(hmi.hasUplinkPort);
        assertEquals(1, hmi.ports.size());
        DeviceInfo sensor = devices.get(30);
        assertEquals("", sensor.name, "'no name' becomes empty");
        assertTrue(sensor.behindWireless);
        assertEquals(104, sensor.parentPortThreshId);
        assertEquals("Globex", sensor.vendor, "a MAC written with dashes");
        assertFalse(devices.get(40).behindWireless);

        DeviceInfo router = devices.get(50);
        assertEquals(107, router.threshIdTpl5);
        assertEquals(205, router.threshIdTpl7);
        // There are three vendor outcomes: a known code gives its vendor, an unknown code gives
        // empty text, and a device without a usable MAC gives the marker <no mac>.
        assertEquals("", router.vendor, "a vendor code not in vendormacs");
        assertEquals("<no mac>", devices.get(60).vendor);

        // a wireless bridge 120 (its interface has no MAC) with port 122 and device 130 behind it; the map visits 130 first
        TestDb.sql(TestDb.network, "INSERT INTO descriptor VALUES (120, 1, 'D'), (121, 1, 'I'), (122, 1, 'Port'), (130, 1, 'D'), (131, 1, 'I')",
                "INSERT INTO desclink (parent, child) VALUES (120, 121), (120, 122), (122, 130), (130, 131)",
                "INSERT INTO devicedesc VALUES (121, 120, 'bridge', 0, 0, 1, '')",
                "INSERT INTO ifdesc VALUES (8, 121, '10.1.0.120', NULL, 1, '', 1), (9, 131, '10.1.0.130', '', 1, '', 1)");
        // The reload shows behindWireless carried through a wireless bridge's port to the device
        // below it, while the bridge itself is not marked.
        HashMap<Integer, DeviceInfo> withBridge = DeviceInfoLoader.loadDeviceInfo(TestDb.network, TestDb.local, false, TestDb.LOG);
        assertTrue(withBridge.get(130).behindWireless);
        assertFalse(withBridge.get(120).behindWireless);
        assertEquals("<no mac>", withBridge.get(120).vendor, "a NULL MAC");

        // Without a local session vendors are not looked up, so vendor stays null; the <no mac>
        // marker is still set for a device without a MAC.
        HashMap<Integer, DeviceInfo> withoutVendors = DeviceInfoLoader.loadDeviceInfo(TestDb.network, null, false, TestDb.LOG);
        assertNull(withoutVendors.get(10).vendor);
        assertEquals("<no mac>", withoutVendors.get(60).vendor);
    }

    @Test
    void marksTheDeviceOfARedboxAddressVerified() {
        // Mutates the shared devices map and sets redboxVerified only where a redbox address
        // matches.
        DeviceInfoLoader.fixVerifiedFlagForRedboxes(TestDb.network, devices, TestDb.LOG);
        assertTrue(devices.get(40).redboxVerified);
        assertFalse(devices.get(10).redboxVerified);
    }
}
