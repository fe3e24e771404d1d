/*
 * Runs Example.main against freshly reset databases and checks the captured standard output for
 * both networks, one device element of the plant tree, and the start of the csv disconnected
 * report.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExampleTest
{
    @Test
    void printsTheNetworksTheirTreesAndTheDisconnectedReport() throws Exception {
        TestDb.reset();
        String text = TestDb.printedBy(() -> Example.main(new String[0]));
        assertTrue(text.contains("Network 1: Plant (top parent 10.1.0.1)"), text);
        assertTrue(text.contains("Network 2: Office (top parent 10.2.0.1)"), text);
        assertTrue(text.contains("<device descid=\"40\" ifdescid=\"41\" ip=\"10.1.0.40\" name=\"plc-1\" parent_port=\"2\" type=\"Device\"/>"), text);
        assertTrue(text.contains("IP Address, Name, Time Disconnected, Disconnected Days\r\n10.1.0.40, plc-1, 2026-12-01 10:05:00, "), text);
    }
}
