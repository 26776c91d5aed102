/*
 * Handles Bluetooth LE GATT events for heart rate and cycling speed and cadence sensors, and
 * pushes decoded readings to MainActivity. After a connection it starts service discovery. A heart
 * rate service gets its measurement notifications enabled at once. A speed and cadence service
 * first has its feature characteristic read, and the read callback then records which wheel or
 * crank data is present, stores the sensor and sets the App flags before enabling notifications.
 * Each measurement is turned into rpm by per-kind revolution helpers that keep state between
 * notifications, then into speed, distance and cadence, and reset replaces both helpers.
 */
package com.cyrevik.ceeclo.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.cyrevik.ceeclo.App;
import com.cyrevik.ceeclo.MainActivity;
import com.cyrevik.ceeclo.R;
import com.cyrevik.ceeclo.services.BitUtils;
import com.cyrevik.ceeclo.services.MetricUtils;
import com.cyrevik.ceeclo.services.SharedPreferencesHelper;
import com.cyrevik.ceeclo.services.bluetoothlegatt.BluetoothGattUtils;
import com.cyrevik.ceeclo.services.bluetoothlegatt.CSCCadenceDevice;
import com.cyrevik.ceeclo.services.bluetoothlegatt.CSCRevolutionsHelper;
import com.cyrevik.ceeclo.services.bluetoothlegatt.CSCSpeedDevice;
import com.cyrevik.ceeclo.services.bluetoothlegatt.HeartRateDevice;

import java.util.List;

/**
 * Callbacks for the Bluetooth GATT.
 */
public class MainBluetoothGattCallback extends BluetoothGattCallback {
    private static final String TAG = "MainBluetoothGattCb";

    private MainActivity activity;
    private CSCRevolutionsHelper cscWheelRevolutionsHelper;
    private CSCRevolutionsHelper cscCrankRevolutionsHelper;
    /**
     * Counts consecutive 0 rpm wheel readings; it goes back to 0 on a nonzero reading or once a
     * zero has been reported.
     */
    private int speedSensorZeroRpmCounter;
    private int cadenceSensorZeroRpmCounter;
    private static final int CSC_SENSOR_ZERO_THRESHOLD = 10;
    /**
     * The circumference is read only once, in the constructor, so a value changed later in
     * settings does not reach this instance.
     */
    private int wheelCircumferenceInMillimeters;
    private static final int FIRST_BITMASK = 0x01;
    private static final int SECOND_BITMASK = 0x02;
    private static final int THIRD_BITMASK = 0x04;

    public MainBluetoothGattCallback(MainActivity activity) {
        this.activity = activity;
        this.wheelCircumferenceInMillimeters = SharedPreferencesHelper.getWheelCircumference(activity);
    }

    /**
     * The helper is created lazily so the first notification finds one; reset replaces it with a
     * fresh one.
     */
    private CSCRevolutionsHelper getCSCWheelRevolutionHelper() {
        if (this.cscWheelRevolutionsHelper == null) {
            this.cscWheelRevolutionsHelper = new CSCRevolutionsHelper();
        }

        return this.cscWheelRevolutionsHelper;
    }

    private CSCRevolutionsHelper getCSCCrankRevolutionHelper() {
        if (this.cscCrankRevolutionsHelper == null) {
            this.cscCrankRevolutionsHelper = new CSCRevolutionsHelper();
        }

        return this.cscCrankRevolutionsHelper;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");

            // Attempts to discover services after successful connection.
            gatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Disconnected from GATT server.");
            gatt.disconnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothDevice device = gatt.getDevice();

        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            String gattServiceUuid = gattService.getUuid().toString();

            switch (gattServiceUuid) {
                // HRS
                case BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_HEART_RATE:
                    // Name and address joined with " - " form the stored label that the settings
                    // screen shows as is.
                    SharedPreferencesHelper.setPreferredHeartRateSensor(activity, device.getName() + " - " + device.getAddress());

                    // Enable measurement notifications
                    BluetoothGattUtils.enableHeartRateMeasurementCharacteristicNotification(gatt);

                    App.isHeartRateSensorConnected = true;
                    activity.updateLabelState(R.id.heartRateLabel, true);
                    break;

                // CSCS : Cycling Speed and Cadence
                case BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE:

                    // 1st : Look at the CSC Feature characteristic to identify which sensor(s) are present
                    BluetoothGattUtils.readCSCFeatureCharacteristic(gatt);
                    // The reply arrives in onCharacteristicRead, which continues the setup there.
                    break;

                default:
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothDevice device = gatt.getDevice();

        String charUuid = characteristic.getUuid().toString();
        switch (charUuid) {
            // CSC Feature
            case BluetoothGattUtils.BLUETOOTH_GATT_CHARACTERISTIC_CYCLING_SPEED_AND_CADENCE_FEATURE:
                // If getValue returns null, no sensor is recorded, but notifications are still
                // enabled below.
                byte[] data = characteristic.getValue();
                if (data != null) {
                    // The two support bits are checked independently, so a sensor with both set is
                    // stored as both the speed sensor and the cadence sensor.
                    boolean isWheelRevolutionDataSupported = BitUtils.isSet(data, 0);
                    if (isWheelRevolutionDataSupported) {
                        String speedSensor = device.getName() + " - " + device.getAddress();
                        SharedPreferencesHelper.setPreferredSpeedSensor(activity, speedSensor);

                        App.isSpeedSensorConnected = true;
                        activity.updateLabelState(R.id.speedLabel, true);
                    }

                    boolean isCrankRevolutionDataSupported = BitUtils.isSet(data, 1);
                    if (isCrankRevolutionDataSupported) {
                        String cadenceSensor = device.getName() + " - " + device.getAddress();
                        SharedPreferencesHelper.setPreferredCadenceSensor(activity, cadenceSensor);

                        App.isCadenceSensorConnected = true;
                        activity.updateLabelState(R.id.cadenceLabel, true);
                    }
                }

                // Enable measurement notifications
                BluetoothGattUtils.enableCSCMeasurementCharacteristicNotification(gatt);
                break;
            default:
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String charUuid = characteristic.getUuid().toString();
        switch (charUuid) {
            // Heart Rate Measurement
            case BluetoothGattUtils.BLUETOOTH_GATT_CHARACTERISTIC_HEART_RATE_MEASUREMENT:
                HeartRateDevice hrDevice = new HeartRateDevice(characteristic);
                int heartRate = hrDevice.getValue();

                // Update UI
                activity.onHeartRateChanged(heartRate);
                break;

            // CSC Measurement
            case BluetoothGattUtils.BLUETOOTH_GATT_CHARACTERISTIC_CYCLING_SPEED_AND_CADENCE_MEASUREMENT:
                // Both parsers read the same characteristic, and each one reports through
                // isDataPresent whether its part is in this notification.
                CSCSpeedDevice cscSpeedDevice = new CSCSpeedDevice(characteristic);
                CSCCadenceDevice cscCadenceDevice = new CSCCadenceDevice(characteristic);

                // A combined sensor sends wheel and crank data together, so leaving the wheel part
                // goes on to the crank part.
                wheelData:
                if (cscSpeedDevice.isDataPresent()) {
                    int wheelRevolutionsPerMinute = getCSCWheelRevolutionHelper().getRevolutionsPerMinute(cscSpeedDevice);

                    // A -1 result is skipped without touching the zero counter or the display.
                    if (wheelRevolutionsPerMinute == -1) {
                        break wheelData;
                    }

                    // A 0 value is only reported once it repeats CSC_SENSOR_ZERO_THRESHOLD times
                    if (wheelRevolutionsPerMinute == 0) {
                        speedSensorZeroRpmCounter++;

                        // With a threshold of 10, the first nine consecutive 0 readings are
                        // dropped and the tenth is shown as 0 km/h, which then resets the counter.
                        if (speedSensorZeroRpmCounter < CSC_SENSOR_ZERO_THRESHOLD) {
                            break wheelData;
                        }
                    }
                    // This line is reached on any nonzero rpm or on the tenth zero, so a single
                    // nonzero reading restarts the run of zeros.
                    speedSensorZeroRpmCounter = 0;

                    double kilometersPerHour = MetricUtils.computeKilometersPerHour(wheelRevolutionsPerMinute, wheelCircumferenceInMillimeters);
                    activity.onCyclingSpeedChanged(kilometersPerHour);

                    int cumulativeRevolutions = getCSCWheelRevolutionHelper().getCumulativeRevolutionsSinceInstantiation();
                    // 500 revolutions with a 2100 mm wheel give 500 * 2100 / 1000 = 1050.0 m. The
                    // product is computed in int arithmetic before the cast, so it is exact only
                    // while it stays under 2,147,483,647.
                    double distanceInMeters = (double) (cumulativeRevolutions * wheelCircumferenceInMillimeters) / 1000;
                    activity.onDistanceChanged(distanceInMeters);
                }
                if (cscCadenceDevice.isDataPresent()) {
                    int crankRevolutionsPerMinute = getCSCCrankRevolutionHelper().getRevolutionsPerMinute(cscCadenceDevice);

                    if (crankRevolutionsPerMinute != -1) {
                        // A 0 value is only reported once it repeats CSC_SENSOR_ZERO_THRESHOLD times
                        if (crankRevolutionsPerMinute == 0) {
                            cadenceSensorZeroRpmCounter++;

                            if (cadenceSensorZeroRpmCounter < CSC_SENSOR_ZERO_THRESHOLD) {
                                // This break leaves the whole switch, and since the crank part is
                                // the last step of this case, nothing after it is skipped.
                                break;
                            }
                        }
                        cadenceSensorZeroRpmCounter = 0;

                        activity.onCrankRevolutionsChanged(crankRevolutionsPerMinute);
                    }
                }

                break;
            default:
        }
    }

    /**
     * Fresh helpers drop the previous revolution state, so cumulative revolutions, and with them
     * distance, count from the new helpers' creation; the zero-rpm counters keep their values.
     */
    public void reset() {
        this.cscCrankRevolutionsHelper = new CSCRevolutionsHelper();
        this.cscWheelRevolutionsHelper = new CSCRevolutionsHelper();
    }
}
