/*
 * Writes bodyOut inside Envelope and Body; parse skips to Body, turns a Fault into an exception,
 * or hands the first child to parseBody, which subclasses implement.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapEnvelope (no registry serves ksoap2): a SOAP 1.1 envelope that writes
 * bodyOut into its Body and reads the answer's Body into bodyIn; subclasses write and read the body.
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    public String env = ENV;
    public String xsd = XSD;
    public String xsi = XSI;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /**
     * Reads the envelope; a SOAP fault is thrown as an IOException with its fault string.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("SOAP answer without a Body");
            }
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            String faultString = "";
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                    faultString = parser.nextText();
                    break;
                }
            }
            // Real ksoap2 throws a SoapFault, an IOException subclass carrying code and detail;
            // here it is a plain IOException holding only the fault string.
            throw new IOException("SOAP fault: " + faultString);
        }
        parseBody(parser);
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
