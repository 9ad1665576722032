// Stands in for kSOAP2, which no registry here serves: only the members that the lesson tasks call.
package org.ksoap2;

/**
 * The SOAP versions. Only SOAP 1.1 is spoken.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
}
