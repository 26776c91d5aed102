/*
 * Stores slope values since the last reset with their latest value and maximum, and can return a
 * window of recent values walking backward from any index.
 */
package com.cyrevik.ceeclo.models;

import com.cyrevik.ceeclo.services.MathUtils;
import com.cyrevik.ceeclo.services.Utils;

import java.util.ArrayList;

public class SlopeRecords {
    private ArrayList<Integer> records;
    private int lastRecord;
    private int max;

    public SlopeRecords() {
        reset();
    }

    public SlopeRecords add(int slope) {
        records.add(slope);
        lastRecord = slope;
        if (max < slope) {
            max = slope;
        }
        return this;
    }

    public final int last() {
        return lastRecord;
    }

    public int[] last(int sampleSize) {
        return last(sampleSize, Math.max(0, records.size() - 1));
    }

    /**
     * Returns values newest first from index startAt downward, or null when the list is empty or
     * startAt is past the end; with 4 entries, startAt 1 and sampleSize 3, the loop trims the size
     * to 2 and yields entries 1 and 0.
     */
    public int[] last(int sampleSize, int startAt) {
        int numberOfRecords = records.size();

        if (numberOfRecords <= 0 || numberOfRecords <= startAt) {
            return null;
        }

        sampleSize = Math.min(numberOfRecords, sampleSize);
        for(int i = 0; i < sampleSize; i++) {
            if (startAt - i >= 0) {
                continue;
            }

            sampleSize = i;
            break;
        }

        int[] lastSlopes = new int[sampleSize];
        for (int i = 0; i < sampleSize; i++) {
            lastSlopes[i] = records.get(startAt - i);
        }

        return lastSlopes;
    }

    public void reset() {
        records = new ArrayList<Integer>();
        if (lastRecord != 0) {
            records.add(lastRecord);
        }
        max = 0;
    }

    public int average() {
        return MathUtils.average(Utils.convertIntegers(records));
    }

    /**
     * Starts at 0 after reset, so it stays 0 while every slope added is negative.
     */
    public int max() {
        return max;
    }
}
