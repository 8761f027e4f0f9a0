package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the outgoing SoapObject with xsi:type
 * attributes (String, Integer, Boolean built in, other classes through a registered Marshal) and
 * reads the answer into SoapObjects (complex elements) and SoapPrimitives (text elements).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET services want the operation's namespace as the default namespace of its children. */
    public boolean dotNet;

    private final Map<Class<?>, String[]> mTypeNames = new HashMap<>();
    private final Map<Class<?>, Marshal> mMarshals = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
        mTypeNames.put(String.class, new String[]{XSD, "string"});
        mTypeNames.put(Integer.class, new String[]{XSD, "int"});
        mTypeNames.put(Boolean.class, new String[]{XSD, "boolean"});
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        mTypeNames.put(clazz, new String[]{namespace, name});
        mMarshals.put(clazz, marshal);
    }

    /**
     * The result element of the answer: the first child of the operation's response element.
     */
    public Object getResponse() {
        SoapObject response = (SoapObject) bodyIn;
        return (response == null || response.getPropertyCount() == 0) ? null : response.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject operation = (SoapObject) bodyOut;
        String childNamespace = dotNet ? operation.namespace : "";
        if (dotNet) {
            writer.setPrefix("", operation.namespace);
        }
        writer.startTag(operation.namespace, operation.name);
        for (int i = 0; i < operation.getPropertyCount(); i++) {
            Object value = operation.getProperty(i);
            String[] type = mTypeNames.get(value.getClass());
            if (type == null) {
                throw new RuntimeException("Cannot serialize: " + value);
            }
            writer.startTag(childNamespace, operation.propertyNames.get(i));
            writer.attribute(xsi, "type", writer.getPrefix(type[0], true) + ":" + type[1]);
            Marshal marshal = mMarshals.get(value.getClass());
            if (marshal != null) {
                marshal.writeInstance(writer, value);
            } else {
                writer.text(value.toString());
            }
            writer.endTag(childNamespace, operation.propertyNames.get(i));
        }
        writer.endTag(operation.namespace, operation.name);
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readElement(parser);
    }

    /**
     * Reads the element the parser stands on: one with child elements, or with neither children nor
     * text, becomes a SoapObject of type anyType; one with text a SoapPrimitive.
     */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Unlike ksoap2, which reads xsi:type and hands mapped types to the registered Marshal,
        // this stub ignores attributes and never calls a marshal when reading.
        SoapObject complex = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (complex == null) {
                    complex = new SoapObject(parser.getNamespace(), "anyType");
                }
                String name = parser.getName();
                complex.addProperty(name, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of the SOAP answer");
            }
        }
        if (complex != null) {
            return complex;
        }
        return text.length() == 0 ? new SoapObject(parser.getNamespace(), "anyType") : new SoapPrimitive(text.toString());
    }
}
