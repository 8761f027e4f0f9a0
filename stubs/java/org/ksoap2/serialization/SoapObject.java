package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2's SoapObject: a named complex value with ordered, named properties. A request
 * is one (the operation), and so is each complex element of an answer.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> properties = new ArrayList<>();

    /**
     * ksoap2 reads these through getNamespace() and getName(); this stub gives only package
     * access.
     */
    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        properties.add(value);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }

    public String getPropertyAsString(int index) {
        return getProperty(index).toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name).append('{');
        for (int i = 0; i < properties.size(); i++) {
            builder.append(propertyNames.get(i)).append('=').append(properties.get(i)).append("; ");
        }
        return builder.append('}').toString();
    }
}
