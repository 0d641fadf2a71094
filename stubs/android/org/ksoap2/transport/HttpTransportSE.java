// Stand-in for ksoap2's HttpTransportSE: a small SOAP 1.1 client over HttpURLConnection.
// call() POSTs the envelope's SoapObject as <soap:Envelope><soap:Body><method>...</soap:Body>,
// one child element per property in order, and parses the reply (also an HTTP error reply)
// into envelope.bodyIn, throwing SoapFault when the Body holds a Fault.
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final int DEFAULT_TIMEOUT = 20000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    /** @param timeout connect and read timeout in milliseconds */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        envelope.bodyIn = null;
        byte[] request = buildRequest(envelope).getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", quote(soapAction));
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " without a body from " + url);
            }
            byte[] reply;
            try {
                reply = readAll(in);
            } finally {
                in.close();
            }
            try {
                envelope.bodyIn = parseReply(reply);
            } catch (XmlPullParserException | RuntimeException e) {
                throw new IOException("HTTP " + status + ": unreadable SOAP reply: " + e.getMessage(), e);
            }
            if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
        } finally {
            connection.disconnect();
        }
    }

    // ---- request --------------------------------------------------------------------------

    private static String buildRequest(SoapEnvelope envelope) {
        if (!(envelope.bodyOut instanceof SoapObject)) {
            throw new IllegalArgumentException("no SoapObject set with setOutputSoapObject");
        }
        SoapObject body = (SoapObject) envelope.bodyOut;
        boolean qualifiedChildren = envelope instanceof SoapSerializationEnvelope
                && ((SoapSerializationEnvelope) envelope).dotNet;
        String ns = body.getNamespace();
        boolean hasNs = ns != null && ns.length() > 0;

        // Element names are written as the caller gave them; a trailing blank (e.g. "params ")
        // still gives well-formed XML, as XML allows blanks before '>' in start and end tags.
        String open;
        String close;
        if (!hasNs) {
            open = "<" + body.getName();
            close = "</" + body.getName() + ">";
        } else if (qualifiedChildren) {
            open = "<" + body.getName() + " xmlns=\"" + escape(ns) + "\"";
            close = "</" + body.getName() + ">";
        } else {
            open = "<n0:" + body.getName() + " xmlns:n0=\"" + escape(ns) + "\"";
            close = "</n0:" + body.getName() + ">";
        }

        StringBuilder sb = new StringBuilder(512);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // The envelope's version field is never read here, so every request uses the SOAP 1.1
        // envelope namespace; ksoap2 picks the namespace from the version it was given.
        sb.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV)
                .append("\" xmlns:xsi=\"").append(XSI).append("\">");
        sb.append("<soap:Body>");
        sb.append(open).append('>');
        for (int i = 0; i < body.getPropertyCount(); i++) {
            String name = body.getPropertyName(i);
            Object value = body.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else {
                // Each value is written only as its toString() text with no xsi:type attribute;
                // ksoap2's SoapSerializationEnvelope writes xsi:type by default, unless
                // implicitTypes is set.
                sb.append('<').append(name).append('>')
                        .append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        sb.append(close);
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** XML-escapes text and attribute values; drops characters XML 1.0 cannot carry. */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static String quote(String soapAction) {
        if (soapAction == null) {
            return "\"\"";
        }
        if (soapAction.startsWith("\"") && soapAction.endsWith("\"") && soapAction.length() > 1) {
            return soapAction;
        }
        return "\"" + soapAction + "\"";
    }

    // ---- reply ----------------------------------------------------------------------------

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /**
     * Returns a SoapFault for a Fault in the Body, otherwise a SoapObject named like the Body's
     * first element (the "...Response" element) with one SoapPrimitive per child element.
     */
    private static Object parseReply(byte[] reply) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        if (!parser.getFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES)) {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        }
        parser.setInput(new ByteArrayInputStream(reply), null);

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
        // skip an optional Header, stop at Body
        while (true) {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, null);
            if ("Body".equals(parser.getName())) {
                break;
            }
            skipElement(parser);
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return new SoapObject(null, null);     // empty Body
        }

        // Only a Fault in the SOAP 1.1 namespace is recognised; a Fault in any other namespace is
        // read below as an ordinary reply element.
        if (SoapEnvelope.ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            String code = null;
            String text = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("faultcode".equals(name)) {
                    code = readText(parser);
                } else if ("faultstring".equals(name)) {
                    text = readText(parser);
                } else {
                    skipElement(parser);
                }
            }
            return new SoapFault(code, text);
        }

        SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String ns = parser.getNamespace();
            String name = parser.getName();
            // readText joins the text of any nested elements, so a complex child becomes one flat
            // SoapPrimitive; ksoap2 would give a nested SoapObject for it. For example,
            // <a><b>1</b><c>2</c></a> gives the property a with the text "12".
            result.addProperty(name, new SoapPrimitive(ns, name, readText(parser)));
        }
        return result;
    }

    /** Text content of the current element (nested elements' text included); ends on its end tag. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of reply");
            }
        }
        return sb.toString();
    }

    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        readText(parser);
    }
}
