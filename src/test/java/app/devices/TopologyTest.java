/*
 * Tests Topology, which loads descriptors, links, hosts and networks from the network database
 * into lookup tables, builds an XML device tree per network, and can be written to a Document and
 * read back. The Topology loaded once in load serves the read-only tests. clearAll and the failing
 * load use their own instances so the shared one stays intact.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TopologyTest
{
    static Topology topology;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        topology = TestDb.topology();
    }

    @Test
    void loadsDescriptorsHostsAndNetworksFromTheDatabase() throws Exception {
        // Networks are looked up by id, and an unknown id gives null.
        assertEquals(2, topology.getNetworkCount());
        NetworkInfo plant = topology.getNetwork(1);
        assertEquals("Plant", plant.name);
        assertEquals(10, plant.descId);
        assertEquals("10.1.0.1", plant.topParent);
        assertNull(topology.getNetwork(9));

        // There are 17 linked descriptors. getChildren gives the children in no fixed order, so
        // ids sorts them before comparing. A leaf such as 41 gives an empty list.
        assertEquals(17, topology.getChildInfoTable().size());
        assertEquals(List.of(11, 12, 13, 14), ids(topology.getChildren(10)));
        assertTrue(topology.getChildren(41).isEmpty());
        // Node 12 is an uplink on port 1, matching the portdesc row copied in NetworkDatabaseTest.
        NetworkNode uplink = topology.getChildInfoTable().get(12);
        assertEquals(NetworkNode.TYPE_PORT, uplink.typeCode);
        assertTrue(uplink.uplink);
        assertEquals(1, uplink.port);
        NetworkNode router = topology.getChildInfoTable().get(50);
        assertEquals(NetworkNode.TYPE_DEVICE, router.typeCode);
        assertEquals("office-router", router.name);
        // parentId comes from the links and networkId from the descriptor, so the office router
        // hangs under descid 1 yet belongs to network 2.
        assertEquals(1, router.parentId);
        assertEquals(2, router.networkId);
        // A device's address is taken from its interface child, and a descriptor with no children
        // gives an empty string.
        assertEquals("10.1.0.1", topology.getDeviceIp(topology.getChildInfoTable().get(10)));
        assertEquals("", topology.getDeviceIp(uplink), "a descriptor without children");
        // An interface that is not pinged keeps a null ip.
        assertNull(topology.getChildInfoTable().get(22).ip, "the redbox interface is not pinged");

        // The host table holds the six devices by descid, each with its interface descid, name and
        // address.
        assertEquals(Set.of(10, 20, 30, 40, 50, 60), topology.getHostTable().keySet());
        DeviceInfo plc = topology.getHostTable().get(40);
        assertEquals(41, plc.interfaceDescid);
        assertEquals("plc-1", plc.name);
        assertEquals("10.1.0.40", plc.ipAddress);
        // Filtered by network, network 2 has hosts 50 and 60, and its nodes are those two plus 51
        // and 61.
        assertEquals(Set.of(50, 60), topology.getHostTableByNetwork(2).keySet());
        assertEquals(Set.of(50, 51, 60, 61), topology.getChildInfoTableByNetwork(2).keySet());
        assertEquals(4, topology.getChildInfosByNetwork(2).size());

        assertEquals(Set.of(1, 2), topology.getNetworkTops().keySet());
        // Network 1 has 13 top devices, and an unknown network gives an empty list.
        assertEquals(13, topology.getNetworkTopDevices(1).size());
        assertTrue(topology.getNetworkTopDevices(7).isEmpty());
        assertEquals(17, topology.getDeviceNetworkMap().size());
        assertEquals(1, topology.getNetworkIdOfDevice(30));
        // A descriptor missing from the map gives -1.
        assertEquals(-1, topology.getNetworkIdOfDevice(1));

        // describe ends with the descriptor count and the size of the children table, here 10
        // parents.
        assertTrue(topology.describe().endsWith("descSize 17 , childsize 10"), topology.describe());
        // For this data, dump lists parent 10's children as 14 13 12 11.
        assertTrue(topology.dump().contains("Parent 10 has 14 13 12 11 "), topology.dump());
        assertTrue(topology.getTimeString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // With desclink missing, the read fails, and loadFromDatabase reports it as
        // IllegalStateException.
        TestDb.sql(TestDb.network, "RENAME TABLE desclink TO desclink_gone");
        try {
            assertThrows(IllegalStateException.class, () -> new Topology().loadFromDatabase(TestDb.network), "a failed read is no load");
        } finally {
            TestDb.sql(TestDb.network, "RENAME TABLE desclink_gone TO desclink");
        }
    }

    @Test
    void clearAllEmptiesEveryTable() {
        Topology other = TestDb.topology();
        // The list is taken before clearAll, to show that clearAll also empties lists handed out
        // earlier.
        ArrayList<Integer> tops = other.getNetworkTopDevices(1);
        other.clearAll();
        assertTrue(other.getChildInfoTable().isEmpty());
        assertTrue(other.getHostTable().isEmpty());
        assertTrue(other.getChildrenTable().isEmpty());
        assertTrue(other.getNetworkTops().isEmpty());
        assertTrue(other.getDeviceNetworkMap().isEmpty());
        assertTrue(tops.isEmpty(), "lists handed out earlier are cleared too");
    }

    @Test
    void aTopologyWrittenAsXmlAndReadBackIsTheSame() {
        Document doc = topology.toDocument();
        Topology copy = new Topology();
        copy.loadFromDocument(XmlUtil.parse(XmlUtil.serialize(doc)));

        assertEquals(describeNodes(topology), describeNodes(copy));
        assertEquals(topology.getChildrenTable(), copy.getChildrenTable());
        assertEquals(describeNetworks(topology), describeNetworks(copy));
        assertEquals(topology.getNetworkTops(), copy.getNetworkTops());
        assertEquals(topology.getDeviceNetworkMap(), copy.getDeviceNetworkMap());
        assertTrue(copy.getHostTable().isEmpty());
        // NetworkTable can also read the networks from the written document, finding both.
        assertEquals(2, new NetworkTable(doc).size());
        // A tree built from the copy still holds the plant's four devices.
        assertEquals(4, copy.getNetworkDocument(copy.getNetwork(1)).getElementsByTagName("device").getLength());
    }

    @Test
    void buildsTheDeviceTreeOfANetwork() {
        Document doc = topology.getNetworkDocument(topology.getNetwork(1));
        // The tree is built once per network, and later calls return the same Document.
        assertSame(doc, topology.getNetworkDocument(topology.getNetwork(1)), "cached per network");
        // The top element carries the network name, the top device's address, its interface descid
        // and its type. A switch top also gets uplink=1, which the office top, a plain device,
        // lacks.
        Element top = (Element) doc.getElementsByTagName("top").item(0);
        assertEquals("Plant", top.getAttribute("top-name"));
        assertEquals("10.1.0.1", top.getAttribute("ip"));
        assertEquals("11", top.getAttribute("ifdescid"));
        assertEquals("Switch", top.getAttribute("type"));
        assertEquals("1", top.getAttribute("uplink"));

        // Device 10 sits directly under the top with no parent_port. Devices below it carry the
        // port of their parent they hang on.
        Element core = device(doc, "10");
        assertSame(top, core.getParentNode());
        assertEquals("Switch", core.getAttribute("type"));
        assertFalse(core.hasAttribute("parent_port"));
        Element plc = device(doc, "40");
        assertSame(core, plc.getParentNode());
        assertEquals("Device", plc.getAttribute("type"));
        assertEquals("2", plc.getAttribute("parent_port"));
        assertEquals("10.1.0.40", plc.getAttribute("ip"));
        // Sensor 30 hangs under device 20 on port 1, so devices nest under devices as well as
        // under the top.
        Element sensor = device(doc, "30");
        assertSame(device(doc, "20"), sensor.getParentNode());
        assertEquals("1", sensor.getAttribute("parent_port"));
        assertEquals(4, doc.getElementsByTagName("device").getLength());

        Document office = topology.getNetworkDocument(topology.getNetwork(2));
        Element officeTop = (Element) office.getElementsByTagName("top").item(0);
        assertEquals("Device", officeTop.getAttribute("type"));
        assertFalse(officeTop.hasAttribute("uplink"));
        assertEquals("office-router", officeTop.getAttribute("name"));
    }

    @Test
    void mapsTheDevicesOfANetworkToBandwidthThreshids() {
        // Given 5, the template of 101 in the threshold map, the plant's devices map to bandwidth
        // threshids keyed to their addresses.
        Map<Integer, String> map = topology.getTree().getNetworkThreshids(5, topology.getNetwork(1));
        assertEquals(Map.of(101, "10.1.0.1", 106, "10.1.0.40", 103, "10.1.0.9", 104, "10.1.0.10"), map);
        // both office devices resolve to the router's own threshold, so one entry remains
        Map<Integer, String> office = topology.getTree().getNetworkThreshids(5, topology.getNetwork(2));
        assertEquals(Set.of(105), office.keySet());
    }

    /**
     * Finds the device element with the given descid, and fails the test if there is none.
     */
    static Element device(Document doc, String descid) {
        for (int i = 0; i < doc.getElementsByTagName("device").getLength(); i++) {
            Element e = (Element) doc.getElementsByTagName("device").item(i);
            if (e.getAttribute("descid").equals(descid)) return e;
        }
        throw new AssertionError("no device " + descid);
    }

    /**
     * The child ids are sorted so that the comparison does not depend on the order getChildren
     * returns them in.
     */
    static List<Integer> ids(List<NetworkNode> nodes) {
        List<Integer> ids = new ArrayList<>();
        for (NetworkNode n : nodes) ids.add(n.childId);
        ids.sort(Comparator.naturalOrder());
        return ids;
    }

    /**
     * Folds each node's fields into one string per childId in a TreeMap, so two topologies compare
     * with a single equals. A null ip is written as an empty string so that it compares equal.
     */
    static Map<Integer, String> describeNodes(Topology t) {
        Map<Integer, String> out = new TreeMap<>();
        for (NetworkNode n : t.getChildInfoTable().values()) {
            String ip = n.ip == null ? "" : n.ip;
            out.put(n.childId, n.parentId + "/" + n.typeCode + "/" + n.networkId + "/" + n.name + "/" + ip + "/" + n.port + "/" + n.uplink);
        }
        return out;
    }

    /**
     * Does the same for networks, keyed by network id, so the order of getNetworks does not
     * matter.
     */
    static Map<Integer, String> describeNetworks(Topology t) {
        Map<Integer, String> out = new TreeMap<>();
        for (NetworkInfo n : t.getNetworks()) out.put(n.networkId, n.name + "/" + n.descId + "/" + n.topParent + "/" + n.showNumber);
        return out;
    }
}
