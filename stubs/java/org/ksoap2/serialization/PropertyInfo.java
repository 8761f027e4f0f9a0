package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's PropertyInfo: the expected type handed to Marshal.readInstance.
 */
public class PropertyInfo {
    public String name;
    public Object type;
}
