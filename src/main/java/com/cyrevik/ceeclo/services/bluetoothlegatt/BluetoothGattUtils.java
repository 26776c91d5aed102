/*
 * Looks up GATT characteristics from the string UUIDs of a service and a characteristic, then
 * reads them or switches their notifications. getCharacteristic returns null when the connected
 * device lacks either one, and every other helper then does nothing. Enabling sets the local
 * notification flag and writes ENABLE_NOTIFICATION_VALUE to the client configuration descriptor,
 * while disabling clears only the local flag. The last three methods fix the cycling speed and
 * cadence or heart rate UUIDs.
 */
package com.cyrevik.ceeclo.services.bluetoothlegatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BluetoothGattUtils {

    /**
     * Full 128-bit forms of the Bluetooth SIG 16-bit numbers 0x1816 and 0x180D, built on the
     * Bluetooth base UUID.
     */
    public static final String BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE = "00001816-0000-1000-8000-00805f9b34fb";
    public static final String BLUETOOTH_GATT_SERVICE_HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";

    public static final String BLUETOOTH_GATT_CHARACTERISTIC_CYCLING_SPEED_AND_CADENCE_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";
    public static final String BLUETOOTH_GATT_CHARACTERISTIC_CYCLING_SPEED_AND_CADENCE_FEATURE = "00002a5c-0000-1000-8000-00805f9b34fb";
    public static final String BLUETOOTH_GATT_CHARACTERISTIC_HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Client Characteristic Configuration descriptor; the sensor sends notifications only once it
     * is written with the enable value.
     */
    public static final String BLUETOOTH_GATT_CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string; the result is also
     * null when the service exists but lacks the characteristic.
     */
    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));

        // The device does not offer this service
        if (service == null) {
            return null;
        }

        return service.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    public static void readCharacteristic(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUUID, characteristicUUID);
        if (characteristic != null) {
                // The request is asynchronous: the value arrives later in the gatt callback's
                // onCharacteristicRead.
                gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * True means both the characteristic and its configuration descriptor were found and the write
     * was requested, not that the sensor accepted it.
     */
    public static boolean enableCharacteristicNotification(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUUID, characteristicUUID);

        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLUETOOTH_GATT_CLIENT_CHARACTERISTIC_CONFIGURATION));

            if (descriptor != null) {
                // Without this write the sensor stays silent even though local notifications are
                // on.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                return true;
            }
        }

        return false;
    }

    public static void disableCharacteristicNotification(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUUID, characteristicUUID);

        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, false);
        }
    }

    public static void enableCSCMeasurementCharacteristicNotification(BluetoothGatt gatt) {
        BluetoothGattUtils.enableCharacteristicNotification(gatt, BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE, BLUETOOTH_GATT_CHARACTERISTIC_CYCLING_SPEED_AND_CADENCE_MEASUREMENT);
    }

    public static void enableHeartRateMeasurementCharacteristicNotification(BluetoothGatt gatt) {
        BluetoothGattUtils.enableCharacteristicNotification(gatt, BLUETOOTH_GATT_SERVICE_HEART_RATE, BLUETOOTH_GATT_CHARACTERISTIC_HEART_RATE_MEASUREMENT);
    }

    public static void readCSCFeatureCharacteristic(BluetoothGatt gatt) {
        BluetoothGattUtils.readCharacteristic(gatt, BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE, BLUETOOTH_GATT_CHARACTERISTIC_CYCLING_SPEED_AND_CADENCE_FEATURE);
    }
}
