package com.cyrevik.ceeclo.models;

import java.util.ArrayList;

/**
 * Speeds are kept as doubles, so average() does not truncate the way the integer records do.
 */
public class SpeedRecords {
    private ArrayList<Double> records;
    private double lastRecord;

    private double max;

    public SpeedRecords() {
        reset();
    }

    public SpeedRecords add(double speed) {
        records.add(speed);
        lastRecord = speed;
        if (max < speed ) {
            max = speed;
        }
        return this;
    }

    public final double last() {
        return lastRecord;
    }

    public  final double average() {
        double sum = 0;
        int numberOfRecords = records.size();

        if (numberOfRecords == 0) {
            return 0;
        }

        for (int i = 0; i < numberOfRecords; i++) {
            sum += records.get(i);
        }
        return sum / numberOfRecords;
    }

    /**
     * As with the other records, the last non-zero speed survives reset and max does not.
     */
    public void reset() {
        records = new ArrayList<>();
        if (lastRecord != 0) {
            records.add(lastRecord);
        }
        max = 0;
    }

    public double max() {
        return max;
    }
}
