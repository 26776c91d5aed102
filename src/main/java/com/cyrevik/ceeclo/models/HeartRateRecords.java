/*
 * Tracks heart rate values since the last reset with the latest and the highest, for last, average
 * and max readings.
 */
package com.cyrevik.ceeclo.models;

import java.util.ArrayList;

public class HeartRateRecords {
    private ArrayList<Integer> records;
    private int lastRecord;
    private int max;

    public HeartRateRecords() {
        reset();
    }

    public HeartRateRecords add(int heartRate) {
        records.add(heartRate);
        lastRecord = heartRate;
        if (max < heartRate) {
            max = heartRate;
        }
        return this;
    }

    public final int last() {
        return lastRecord;
    }

    public  final int average() {
        int sum = 0;
        int numberOfRecords = records.size();

        if (numberOfRecords == 0) {
            return 0;
        }

        for (int i = 0; i < numberOfRecords; i++) {
            sum += records.get(i);
        }
        // Truncating integer average: 150, 151 and 153 sum to 454 and give 151.
        return sum / numberOfRecords;
    }

    public void reset() {
        records = new ArrayList<Integer>();
        // Seeds the fresh list with the previous last value, skipped when it is 0; max restarts at
        // 0.
        if (lastRecord != 0) {
            records.add(lastRecord);
        }
        max = 0;
    }

    public int max() {
        return max;
    }
}
