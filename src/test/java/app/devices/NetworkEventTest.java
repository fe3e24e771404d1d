/*
 * Checks how NetworkEvent reads its description text, how it writes and prints itself, and its two
 * orderings. Three sample events are loaded once. The other events are built directly, each with a
 * description chosen to hit one edge case.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class NetworkEventTest
{
    static NetworkEvent moved;
    static NetworkEvent changed;
    static NetworkEvent joined;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        moved = NetworkDatabase.getEvent(TestDb.network, 8);
        changed = NetworkDatabase.getEvent(TestDb.network, 9);
        joined = NetworkDatabase.getEvent(TestDb.network, 10);
    }

    @Test
    void findsTheMacsAndPhrasesOfADescription() {
        // A MAC found in the description comes back with spaces between its byte pairs, whatever
        // separator the text used. An absent first or second MAC gives an empty string.
        assertEquals(0, joined.getMacCount());
        assertEquals(1, moved.getMacCount());
        assertEquals(2, changed.getMacCount());
        assertEquals("00 A0 C9 11 22 01", moved.getFirstMac());
        assertEquals("00 1D 9C 00 00 30", changed.getFirstMac());
        assertEquals("00 1D 9C 00 00 31", changed.getSecondMac());
        assertEquals("", moved.getSecondMac());
        assertEquals("", joined.getFirstMac());
        NetworkEvent leading = new NetworkEvent(1, 1, null, "", "00:1D:9C:00:00:30 replaced by 00:1D:9C:00:00:31", 0, 0);
        assertEquals("00 1D 9C 00 00 30", leading.getFirstMac(), "a MAC at the start");
        assertEquals("00 1D 9C 00 00 31", leading.getSecondMac());
        assertTrue(moved.isMovedToSubnet());
        assertFalse(joined.isMovedToSubnet());
        assertTrue(joined.isJoinedNetwork());
        // isTopParent is false for text that begins with "top parent" and true for "new top
        // parent".
        assertFalse(new NetworkEvent(1, 1, null, "", "top parent changed", 0, 0).isTopParent(), "a phrase at the start");
        assertTrue(new NetworkEvent(1, 1, null, "", "new top parent", 0, 0).isTopParent());
        // The extracted text runs from the first '(' to the last ')', so with two groups the inner
        // brackets stay: "a (b) c (d)" gives "b) c (d".
        assertEquals("b) c (d", NetworkEvent.extractParenthesized(new NetworkEvent(1, 1, null, "", "a (b) c (d)", 0, 0)));
        // toString lays out the id, a number in parentheses, the address, the timestamp and the
        // text, separated by two spaces.
        assertEquals("id=10 (5)  10.2.0.60  2026-12-01 10:30:00.0  printer joined network Office", joined.toString());

        Element e = XmlUtil.parse("<event/>").getDocumentElement();
        moved.writeToElement(e);
        assertEquals("8", e.getAttribute("id"));
        assertEquals("10", e.getAttribute("descid"));
        assertEquals("2026-12-01 10:20:00.0", e.getAttribute("occurred"));
        // Event 8 has class 104, yet no class attribute is written, while id, descid and occurred
        // are.
        assertFalse(e.hasAttribute("class"));
    }

    @Test
    void ordersEventsByTimeOrByAddressThenId() {
        assertTrue(moved.compareTo(changed) < 0);
        // compareTo looks only at the occurrence time, so an event with another id, descid and
        // text but the same time compares equal.
        assertEquals(0, moved.compareTo(new NetworkEvent(50, 1, moved.occurred, "", "", 0, 0)));
        // compareTo accepts any object, and a non-event throws ClassCastException.
        assertThrows(ClassCastException.class, () -> moved.compareTo("x"));

        Timestamp t = moved.occurred;
        List<NetworkEvent> list = new ArrayList<>(List.of(new NetworkEvent(3, 1, t, "10.0.0.10", "", 0, 0),
                new NetworkEvent(2, 1, t, "10.0.0.9", "", 0, 0), new NetworkEvent(7, 1, t, "10.0.0.9", "", 0, 0),
                new NetworkEvent(5, 1, t, "10.0.0.9", "", 0, 0), new NetworkEvent(1, 1, t, "9.0.0.1", "", 0, 0)));
        // Addresses compare number by number, not as text: a first octet of 9 sorts before 10, and
        // a last octet of 9 before 10. Equal addresses fall back to the event id, giving 2, 5, 7.
        Collections.sort(list, NetworkEvent.IP_THEN_ID_ORDER);
        List<Integer> ids = new ArrayList<>();
        for (NetworkEvent e : list) ids.add(e.eventId);
        assertEquals(List.of(1, 2, 5, 7, 3), ids);
    }
}
