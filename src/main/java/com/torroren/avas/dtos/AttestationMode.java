package com.torroren.avas.dtos;

/**
 * This enumeration defines how the result of a session is attested
 */
public enum AttestationMode {
    NONE(0),
    MANAGED(1),
    CMS(2);

    private int intValue;
    AttestationMode(int value) {
        intValue = value;
    }

    public int getIntegerValue() {
        return intValue;
    }

    /**
     * This method converts an integer value to an instance of AttestationMode
     * @param value Integer value to convert
     * @return instance of AttestationMode if known, or null
     */
    public static AttestationMode fromInteger(int value) {
        for (AttestationMode e : AttestationMode.values()) {
            if (e.getIntegerValue() == value) {
                return e;
            }
        }
        return null;
    }
}
