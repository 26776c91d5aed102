/*
 * Holds cadence values added since the last reset plus the newest value and running peak; add
 * returns the same object so calls can be chained.
 */
package com.cyrevik.ceeclo.models;

import java.util.ArrayList;

public class CadenceRecords {
    private ArrayList<Integer> records;
    private int lastRecord;
    private int max;

    public CadenceRecords() {
        reset();
    }

    public CadenceRecords add(int cadence) {
        records.add(cadence);
        lastRecord = cadence;
        if (max < cadence) {
            max = cadence;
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
        // Integer division truncates: 90 and 91 average to 90.
        return sum / numberOfRecords;
    }

    public void reset() {
        records = new ArrayList<>();
        // The previous last value seeds the new list but not max; a last value of 0 is dropped.
        if (lastRecord != 0) {
            records.add(lastRecord);
        }
        max = 0;
    }

    public int max() {
        return this.max;
    }
}
