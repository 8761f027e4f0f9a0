/*
 * A ksoap2 Marshal that maps xsd:double elements to Double: reading parses the element's text,
 * writing emits toString, and register adds the mapping to an envelope.
 */
package de.valridex.B24;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Lets ksoap2 read and write xsd:double values, which it has no mapping for on its own.
 */
public class BAUtilMarshalDouble implements Marshal {

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        // Text that is empty or not a number throws NumberFormatException.
        return Double.parseDouble(parser.nextText());
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(instance.toString());
    }

    @Override
    public void register(SoapSerializationEnvelope cm) {
        // Only envelopes this is registered on know the mapping.
        cm.addMapping(cm.xsd, "double", Double.class, this);
    }
}
