// Stands in for kSOAP2, which no registry here serves: only the members that the lesson tasks call.
package org.ksoap2.serialization;

/**
 * A reply element that holds only text.
 */
public class SoapPrimitive {
    private final String text;

    SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
