package com.cyrevik.ceeclo.services;

/**
 * Bit n is bit n % 8 of byte n / 8, so bit 0 is the lowest bit of a GATT value's flags byte.
 */
public class BitUtils {

    public static boolean isSet(byte[] bytes, int bit) {
        return getValue(bytes, bit) == 1;
    }

    /**
     * Returns 0 or 1.
     */
    public static int getValue(byte[] bytes, int bit) {
        return (bytes[bit / 8] >> (bit % 8)) & 1;
    }
}
