/*
 * Reads wheel data from a CSC Measurement value: flag bit 0 tells whether it is present, a uint32
 * of cumulative wheel revolutions sits at byte 1, and a uint16 last event time sits at byte 5.
 */
package com.cyrevik.ceeclo.services.bluetoothlegatt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrevik.ceeclo.services.BitUtils;

public class CSCSpeedDevice implements ICSCDevice {

    private static final int FLAG_DATA_PRESENT_BIT = 0;

    private BluetoothGattCharacteristic characteristic;

    public CSCSpeedDevice(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public boolean isDataPresent() {
        return BitUtils.isSet(characteristic.getValue(), FLAG_DATA_PRESENT_BIT);
    }

    public int getCumulativeRevolutions() {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
    }

    public int getLastEventTime() {
        // Counted in 1/1024 second and wrapping after 65535, which CSCRevolutionsHelper accounts
        // for.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
    }
}
