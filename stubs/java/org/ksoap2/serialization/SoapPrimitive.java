package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive: a simple value of an answer, kept as its text.
 */
public class SoapPrimitive {
    private final String mValue;

    /**
     * Unlike ksoap2's, this stub keeps no namespace or type name.
     */
    public SoapPrimitive(String value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
