// Stand-in for ksoap2's SoapEnvelope: the SOAP version constant and the request/reply bodies
// that HttpTransportSE reads and fills. Only SOAP 1.1 is supported.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the only version this stand-in speaks. */
    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 Envelope, Body and Fault elements. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    /** What is sent: a SoapObject set by setOutputSoapObject. */
    public Object bodyOut;

    /** What came back: a SoapObject holding the reply's values, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
