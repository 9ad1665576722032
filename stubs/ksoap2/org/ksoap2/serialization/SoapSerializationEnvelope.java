// Stands in for kSOAP2, which no registry here serves: only the members that the lesson tasks call.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 envelope: writes the request object as the body and reads the reply's body into
 * SoapObjects and SoapPrimitives.
 */
public class SoapSerializationEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Puts the request's properties in its namespace, as a .NET service reads them. */
    public boolean dotNet;
    private SoapObject bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object request) {
        bodyOut = (SoapObject) request;
    }

    /** The first child of the body's response element, or null when it has none. */
    public Object getResponse() {
        return bodyIn == null || bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }

    /** Writes the envelope with the request object as its body. Called by the transport. */
    public void write(OutputStream out) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(ENV).append("\"><v:Body><n:").append(bodyOut.name)
                .append(" xmlns:n=\"").append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            String tag = (dotNet ? "n:" : "") + bodyOut.names.get(i);
            xml.append('<').append(tag).append('>').append(escape(String.valueOf(bodyOut.getProperty(i))))
                    .append("</").append(tag).append('>');
        }
        xml.append("</n:").append(bodyOut.name).append("></v:Body></v:Envelope>");
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a reply; a SOAP Fault throws. Called by the transport. */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        Element response = (Element) body.getElementsByTagName("*").item(0);
        if (response != null && ENV.equals(response.getNamespaceURI()) && "Fault".equals(response.getLocalName()))
            throw new IOException("SOAP Fault: " + response.getTextContent().trim());
        bodyIn = response == null ? null : (SoapObject) read(response);
    }

    /** An element that holds text and no elements is a SoapPrimitive; any other a SoapObject. */
    private static Object read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                object.addProperty(child.getLocalName(), read((Element) child));
        String text = element.getTextContent();
        return object.getPropertyCount() == 0 && !text.isEmpty() ? new SoapPrimitive(text) : object;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
