/*
 * Static numeric helpers for clamping, averaging, medians and maxima over arrays, plus extracting
 * decimal digits; the median and max helpers reorder the array they are given.
 */
package com.cyrevik.ceeclo.services;

import java.util.Arrays;

public class MathUtils {

    /**
     * Clamps into [min, max]; if min exceeds max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Truncates rather than rounds: 3.75 with 2 digits gives 75, and a negative value gives a
     * negative result.
     */
    public static int fractionalPart(double value, int digitsAfterDecimal) {
        double fractionalPart = value - (int)value;
        return (int)(fractionalPart * Math.pow(10, digitsAfterDecimal));
    }

    /**
     * Integer average truncating toward zero; an empty array gives 0, and {1, 2} gives 1.
     */
    public static int average(int[] numbers) {
        int sum = 0;
        int count = numbers.length;

        if (count == 0) {
            return 0;
        }

        for (int i = 0; i < count; i++) {
            sum += numbers[i];
        }
        return sum / count;
    }

    /**
     * Unlike the int version, keeps the fraction: {1, 2} gives 1.5.
     */
    public static double average(double[] numbers) {
        double sum = 0;
        int count = numbers.length;

        if (count == 0) {
            return 0;
        }

        for (int i = 0; i < count; i++) {
            sum += numbers[i];
        }
        return sum / count;
    }

    /**
     * Sorts the caller's array in place. A null or empty array returns 0. An even length averages
     * the two middle values: {1, 4, 2, 3} gives 2.5.
     */
    public static double median(double[] numbers) {
        if (numbers == null || numbers.length == 0) {
            return 0;
        }

        Arrays.sort(numbers);

        double median;
        if (numbers.length % 2 == 0)
            median = (numbers[numbers.length / 2] + numbers[numbers.length / 2 - 1]) / 2;
        else
            median = numbers[numbers.length/2];
        return median;
    }

    /**
     * Sorts the caller's array in place to read the largest value off the end. An empty array
     * returns 0.
     */
    public static int max(int[] values) {
        if (values.length == 0) {
            return 0;
        }

        Arrays.sort(values);
        return values[values.length - 1];
    }


    /**
     * Like the int version, sorts the caller's array and returns 0 when it is empty.
     */
    public static double max(double[] values) {
        if (values.length == 0) {
            return 0;
        }

        Arrays.sort(values);
        return values[values.length - 1];
    }
}
