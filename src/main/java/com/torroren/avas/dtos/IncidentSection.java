package com.torroren.avas.dtos;

import java.io.Serializable;

/**
 * This enumeration defines different sections a high level incident report may consist of
 */
public enum IncidentSection implements Serializable {
    /**
     * Enums serialize by constant name, so renaming a constant breaks stored instances. The
     * integer values are used only by fromInteger here.
     */
    STATE(0),
    UPLOAD_PICTURE(1),
    WHERE_BUY_PRODUCT(2),
    EMAIL(3),
    NAME(4),
    COMMENT(5),
    COUNTRY(6);

    private int intValue;
    IncidentSection(int value) {
        intValue = value;
    }

    public int getIntegerValue() {
        return intValue;
    }

    /**
     * This method converts an integer value to an instance of IncidentSection
     * @param value Integer value to convert
     * @return instance of IncidentSection if known, or null
     */
    public static IncidentSection fromInteger(int value) {
        for (IncidentSection e : IncidentSection.values()) {
            if (e.getIntegerValue() == value) {
                return e;
            }
        }
        // Returns null for values outside 0 to 6.
        return null;
    }
}
