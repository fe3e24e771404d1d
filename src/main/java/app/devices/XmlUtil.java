/*
 * Wraps the JAXP DOM parser and identity transformer: callers get Documents from strings or URLs
 * and indented text back. Configuration failures become IllegalStateException and malformed
 * strings IllegalArgumentException, while loadDocument leaves its checked exceptions to the
 * caller.
 */
package app.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses, fetches and writes DOM documents with the JDK's own XML classes.
 */
public class XmlUtil
{
    /**
     * A fresh factory and builder on every call, because a DocumentBuilder is not safe to share
     * between threads.
     */
    private static DocumentBuilder builder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Malformed text is thrown as an IllegalArgumentException.
     */
    public static Document parse(String xml) {
        try {
            return builder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            throw new IllegalArgumentException("not XML: " + e.getMessage(), e);
        }
    }

    public static Document loadDocument(URL url) throws IOException, SAXException {
        // try-with-resources closes the URL stream even when parsing throws.
        try (InputStream in = url.openStream()) {
            return builder().parse(in);
        }
    }

    /**
     * Text made safe for a double-quoted XML attribute value.
     */
    public static String escape(String text) {
        // The ampersand must be replaced first; done later, it would escape the entities just
        // inserted, turning "<" into "&amp;lt;". Apostrophes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String serialize(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without this the transformer writes the whole tree on one line; the output also
            // starts with an XML declaration.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
