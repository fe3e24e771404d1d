/*
 * Checks the disconnected-device report against the sample network database, both as rendered text
 * in each format and as the DisconnectedDeviceInfo rows behind it. The expected day counts are
 * computed once in load from the current date, so the assertions keep matching as time passes.
 * load must run TestDb.reset first so the disconnect events are the known sample rows.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DisconnectedReportTest
{
    /**
     * Whole days from the plc-1 disconnect to today, the value the report's last column must show
     * for that device.
     */
    static long plcDays;
    static long coreDays;

    @BeforeAll
    static void load() throws Exception {
        TestDb.reset();
        // ChronoUnit.DAYS.between counts calendar days between two dates, so the time of day of
        // the event plays no part in the expected value.
        plcDays = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 1), LocalDate.now());
        coreDays = ChronoUnit.DAYS.between(LocalDate.of(2026, 11, 28), LocalDate.now());
    }

    @Test
    void reportsPingedDevicesWithADisconnectEventMostRecentFirst() throws Exception {
        // With a null id list every pinged device with a disconnect event is listed, newest first.
        // The csv text starts with a header line, and every line ends in CRLF.
        String csv = DisconnectedReport.getDisconnectedReport(TestDb.network, null, "csv", true);
        assertEquals("IP Address, Name, Time Disconnected, Disconnected Days\r\n"
                + "10.1.0.40, plc-1, 2026-12-01 10:05:00, " + plcDays + "\r\n"
                + "10.1.0.1, core-switch, 2026-11-28 08:00:00, " + coreDays + "\r\n", csv);
        assertEquals(csv, DisconnectedReport.getDisconnectedReport(TestDb.network, null, "html", true));
        assertEquals("   <device ip=\"10.1.0.1\" name=\"core-switch\" time=\"2026-11-28 08:00:00\" days=\"" + coreDays + "\" />\r\n",
                DisconnectedReport.getDisconnectedReport(TestDb.network, new ArrayList<>(List.of(10)), "xml", false));
        // A format the report does not know gives an empty string, not an exception.
        assertEquals("", DisconnectedReport.getDisconnectedReport(TestDb.network, null, "json", true));
        // The name is given markup characters and quotes so that parsing the xml output below
        // proves the attribute value comes back unchanged.
        TestDb.sql(TestDb.network, "UPDATE devicedesc SET name = 'core <A&B> \"main\"' WHERE descid = 10");
        String xml = DisconnectedReport.getDisconnectedReport(TestDb.network, new ArrayList<>(List.of(10)), "xml", false);
        assertEquals("core <A&B> \"main\"", XmlUtil.parse(xml).getDocumentElement().getAttribute("name"));

        ArrayList<DisconnectedDeviceInfo> all = DisconnectedReport.getDisconnectedDevices(TestDb.network, null, true);
        assertEquals(2, all.size());
        assertEquals(40, all.get(0).descId);
        assertEquals("10.1.0.40", all.get(0).ip);
        assertEquals("2026-12-01 10:05:00", all.get(0).time);
        assertEquals(coreDays, all.get(1).gap);
        // Ids 40 and 20 are asked for but one row returns, since device 20 is not among the
        // disconnected devices listed above.
        ArrayList<DisconnectedDeviceInfo> chosen = DisconnectedReport.getDisconnectedDevices(TestDb.network, new ArrayList<>(List.of(40, 20)), false);
        assertEquals(1, chosen.size());
        assertEquals("plc-1", chosen.get(0).name);
    }
}
