// Stand-in for ksoap2's SoapSerializationEnvelope: holds the outgoing SoapObject and hands out
// the reply: getResponse() gives the single return value as a SoapPrimitive, several values as a
// Vector of SoapPrimitive (in reply order), none as null, and throws the SoapFault if the reply
// was a Fault.
package org.ksoap2.serialization;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * false: the request's property elements are unqualified (RPC style);
     * true: they are in the request object's namespace (as .NET services expect).
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject reply = (SoapObject) bodyIn;
        int count = reply.getPropertyCount();
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            return reply.getProperty(0);
        }
        Vector<SoapPrimitive> values = new Vector<>(count);
        for (int i = 0; i < count; i++) {
            values.add((SoapPrimitive) reply.getProperty(i));
        }
        return values;
    }
}
