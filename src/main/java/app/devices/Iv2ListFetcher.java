/*
 * Requests the XML document at the fixed port 8765 and path /iv2/list on the given address through
 * XmlUtil.loadDocument. A null document and any exception are both written to standard output with
 * the "Iv2List: " prefix.
 */
package app.devices;

import java.net.URL;

import org.w3c.dom.Document;

public class Iv2ListFetcher
{
    String host;
    String version;
    int port;
    int timeout;
    String listPath;
    int count;
    int retries;
    int status;

    public Iv2ListFetcher() { }

    private void log(String s) {
        System.out.println("Iv2List: "+s);
    }

    public void fetchIv2List(String address)
    {
        try {
            // The address supplies only the host part.
            String url = "http://" + address + ":8765" + "/iv2/list";

            URL link = new URL(url);
            Document doc = XmlUtil.loadDocument(link);
            if (doc == null) {
                log("iv2/list doc is null");
            }
            else {
                // the node list is not processed further
                doc.getElementsByTagName("node");
            }
        }
        catch (Exception exception)
        {
            log(" Exception > " + exception.getMessage());
            // The stack trace also goes to standard output, next to the log line.
            exception.printStackTrace(System.out);
        }
    }
}
