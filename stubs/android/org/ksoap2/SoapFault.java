// Stand-in for ksoap2's SoapFault: a SOAP 1.1 Fault from the server, thrown by
// HttpTransportSE.call and SoapSerializationEnvelope.getResponse, with its faultcode and
// faultstring texts (never null; empty when the Fault has none).
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode == null ? "" : faultcode;
        this.faultstring = faultstring == null ? "" : faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
