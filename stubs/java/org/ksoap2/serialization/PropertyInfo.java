package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's PropertyInfo: the expected type handed to Marshal.readInstance, which the
 * app's marshal does not look at.
 */
public class PropertyInfo {
}
