/*
 * Tests Iv2ListFetcher against a local HttpServer that records each request path and answers with
 * whatever body the test has set. The fetcher reports failures by printing, so each test captures
 * standard output. Empty output means the list was read, and a line starting with the Iv2List
 * exception prefix means a failure was logged.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class Iv2ListFetcherTest
{
    HttpServer server;
    List<String> paths = new ArrayList<>();
    String body;

    @BeforeEach
    void start() throws Exception {
        // The fetcher is given only a host, so the server must listen on the port the fetcher
        // connects to; stop frees that port after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    String fetch() throws Exception {
        return TestDb.printedBy(() -> new Iv2ListFetcher().fetchIv2List("127.0.0.1"));
    }

    @Test
    void readsTheNodeList() throws Exception {
        body = "<iv2><node ip=\"10.1.0.1\"/><node ip=\"10.1.0.40\"/></iv2>";
        assertEquals("", fetch());
        // The host alone is enough for the fetcher to request the /iv2/list path, and it makes
        // exactly one request.
        assertEquals(List.of("/iv2/list"), paths);
    }

    @Test
    void logsAResponseThatIsNotXml() throws Exception {
        body = "not xml";
        assertTrue(fetch().startsWith("Iv2List:  Exception > "));
        // Once the server is stopped, the second fetch reaches a closed port, and that connection
        // failure is logged the same way as the parse failure.
        server.stop(0);
        assertTrue(fetch().startsWith("Iv2List:  Exception > "), "nobody listening");
    }
}
