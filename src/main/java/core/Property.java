/*
 * Plain holder of one attribute's key, type code, flags and value.
 */
package core;

public final class Property {
public Object key; public byte type, flags; public Object value;
public Property(Object k, byte t, byte f, Object v) {key = k; type = t; flags = f; value = v;}
}
