// Stands in for kSOAP2, which no registry here serves: only the members that the lesson tasks call.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * POSTs a SOAP 1.1 envelope over HttpURLConnection, so the JVM's proxy settings apply, and reads
 * the reply into the envelope. A SOAP Fault or an HTTP error status throws.
 */
public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        try (OutputStream out = connection.getOutputStream()) {
            envelope.write(out);
        }
        int status = connection.getResponseCode();
        InputStream reply = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (reply != null)
            try (InputStream in = reply) {
                envelope.parse(in);
            }
        if (status >= 400)
            throw new IOException("HTTP " + status);
    }
}
