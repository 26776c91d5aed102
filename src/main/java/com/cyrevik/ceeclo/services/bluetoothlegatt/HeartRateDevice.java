/*
 * Extracts the heart rate from a Heart Rate Measurement value, where bit 0 of the flags byte
 * chooses the width of the value that starts at byte 1. A flag value of 1 reads a little-endian
 * uint16, and any other value reads a single uint8.
 */
package com.cyrevik.ceeclo.services.bluetoothlegatt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrevik.ceeclo.services.BitUtils;

public class HeartRateDevice implements IDevice {

    private static final int HEART_RATE_VALUE_FORMAT_BIT = 0;
    private static final int HEART_RATE_VALUE_FORMAT_UINT8 = 0;
    private static final int HEART_RATE_VALUE_FORMAT_UINT16 = 1;

    private BluetoothGattCharacteristic characteristic;

    public HeartRateDevice(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public int getValue() {
        int value;

        switch (getValueFormat()) {
            case HEART_RATE_VALUE_FORMAT_UINT16:
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                break;

            // Grouping default with the uint8 case makes any unexpected format value fall back to
            // one byte.
            default:
            case HEART_RATE_VALUE_FORMAT_UINT8:
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                break;
        }

        return value;
    }

    private int getValueFormat() {
        return BitUtils.getValue(characteristic.getValue(), HEART_RATE_VALUE_FORMAT_BIT);
    }
}
