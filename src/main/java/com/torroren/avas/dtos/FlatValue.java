package com.torroren.avas.dtos;

/**
 * This enumeration defines type of different flat data values that might be contained in an AV SPU.
 */
public enum FlatValue {
    /**
     * fromInteger matches these integers exactly, so changing one changes how that integer is
     * decoded.
     */
    NONE(0),
    TEXT(1),    // string
    BOOL(2),    // boolean true/false
    INT(3),     // integer
    FLOAT(4),   // floating point value
    JSON(5);    // json value

    private int intValue;
    FlatValue(int value) {
        intValue = value;
    }

    public int getIntegerValue() {
        return intValue;
    }

    /**
     * This method converts an integer value to an instance of FlatValue
     * @param value Integer value to convert
     * @return instance of FlatValue if known, or null
     */
    public static FlatValue fromInteger(int value) {
        for (FlatValue e : FlatValue.values()) {
            if (e.getIntegerValue() == value) {
                return e;
            }
        }
        // Any value outside 0 to 5 yields null, and callers must handle it.
        return null;
    }
}
