/*
 * Unboxes a list of Integers into a new int array of the same length and order. A null element
 * throws on unboxing.
 */
package com.cyrevik.ceeclo.services;

import java.util.List;

public class Utils {

    public static int[] convertIntegers(List<Integer> integers) {
        int[] values = new int[integers.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = integers.get(i);
        }
        return values;
    }
}
