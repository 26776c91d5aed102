/*
 * Accumulates total climb from successive elevation readings; reset zeroes the total and makes the
 * next reading a fresh baseline.
 */
package com.cyrevik.ceeclo.models;

public class AscendingElevationRecord {
    private int ascendingElevation;
    private int savedRecord;

    private boolean isFirstRecord = true;

    public void update(int newRecord) {
        if (isFirstRecord) {
            isFirstRecord = false;
            savedRecord = newRecord;
        } else{
            // Readings 100, 105, 103, 110 give 5 + 0 + 7 = 12; drops only move the baseline.
            int elevationDifference = newRecord - savedRecord;
            if (elevationDifference > 0) {
                ascendingElevation += elevationDifference;
            }
            savedRecord = newRecord;
        }
    }

    public final int getRecord() {
        return ascendingElevation;
    }

    public void reset() {
        isFirstRecord = true;
        ascendingElevation = 0;
    }
}
