package com.cyrevik.ceeclo.services.bluetoothlegatt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrevik.ceeclo.services.BitUtils;

/**
 * Crank data from a CSC Measurement value, where byte 0 holds the flags. When the wheel data flag
 * is set, the 6 bytes of wheel data come first.
 */
public class CSCCadenceDevice implements ICSCDevice {

    private static final int FLAG_DATA_PRESENT_BIT = 1;

    private BluetoothGattCharacteristic characteristic;

    public CSCCadenceDevice(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public boolean isDataPresent() {
        return BitUtils.isSet(characteristic.getValue(), FLAG_DATA_PRESENT_BIT);
    }

    public int getCumulativeRevolutions() {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, getCrankDataOffset());
    }

    public int getLastEventTime() {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, getCrankDataOffset() + 2);
    }

    private int getCrankDataOffset() {
        return BitUtils.isSet(characteristic.getValue(), 0) ? 7 : 1;
    }
}
