package com.torroren.avas.dtos;

/**
 * This class holds one named value of the device description sent to AVAS
 */
public class DeviceMap {
    public DeviceMap(String key, String value) {
        this(key, value, false);
    }

    public DeviceMap(String key, String value, boolean isJson) {
        this.key = key;
        this.type = isJson ? FlatValue.JSON : FlatValue.TEXT;
        this.textValue = value;
    }

    public DeviceMap(String key, int value) {
        this.key = key;
        this.type = FlatValue.INT;
        this.intValue = value;
    }

    /**
     * These fields have no accessors. The object is passed to native code, so field names and
     * types must match what that code expects.
     */
    String key;
    FlatValue type;
    String textValue;
    int intValue;
}
