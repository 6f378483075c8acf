package com.torroren.avas.dtos;

/**
 * This enumeration defines errors that AVAS may report
 */
public enum ErrorCode {
    NONE(0),
    IO_FATAL(1),                // a fatal I/O problem occurred
    NETWORK_ERROR(2),           // a networking / connectivity problem occurred
    /**
     * Codes jump from 2 to 1000, and fromInteger matches exact values only.
     */
    SERVER_GENERIC_ERROR(1000),
    TRY_NEXT(1001),
    INVALID_API_KEY(1002),
    UPDATE_REQUIRED(1003),
    TIMEOUT(1004),
    POLICY_VIOLATION(1005);

    private int intValue;
    ErrorCode(int value) {
        intValue = value;
    }

    public int getIntegerValue() {
        return intValue;
    }

    /**
     * This method converts an integer value to an instance of ErrorCode
     * @param value Integer value to convert
     * @return instance of ErrorCode if known, or null
     */
    public static ErrorCode fromInteger(int value) {
        for (ErrorCode e : ErrorCode.values()) {
            if (e.getIntegerValue() == value) {
                return e;
            }
        }
        // Unknown codes, including 3 to 999, give null rather than an exception, so callers must
        // check.
        return null;
    }
}
