/*
 * Reads and writes app settings in the default SharedPreferences for the given context:
 * measurement system, wheel circumference, keys for GPS and graph switches, and a stored preferred
 * sensor per kind. The generic read and write helpers underlie every typed accessor, and the
 * sensor accessors build their keys from a shared prefix plus a GATT service constant.
 */
package com.cyrevik.ceeclo.services;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyrevik.ceeclo.App;
import com.cyrevik.ceeclo.MainActivity;
import com.cyrevik.ceeclo.services.bluetoothlegatt.BluetoothGattUtils;

public class SharedPreferencesHelper {
    /**
     * Prefix only; sensor keys append a service constant and, for cadence and speed, a suffix.
     */
    public static final String GATT_ATTRIBUTES = "com.example.cyclingmonitor.gattattributes.";
    public static final String MEASUREMENT_SYSTEM = "com.example.cyclingmonitor.measurement_system";
    public static final String WHEEL_CIRCUMFERENCE = "com.example.cyclingmonitor.wheel_circumference";
    public static final String IS_GPS_ENABLED = "com.example.cyclingmonitor.is_gps_enabled";
    public static final String IS_GRAPHS_ENABLED = "com.example.cyclingmonitor.is_graphs_enabled";

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a read
     * right after sees the value but a crash before the write may lose it.
     */
    public static void writeInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(key, value)
                .apply();
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    public static void writeString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, value)
                .apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored under another type makes the
     * platform getter throw ClassCastException.
     */
    public static int readInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static String readString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Cadence and speed use the same service constant, so only the suffix keeps their keys apart.
     */
    public static String getPreferredCadenceSensor(Context context, String defaultValue) {
        return readString(context, GATT_ATTRIBUTES + BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE + ".cadence", defaultValue);
    }

    /**
     * Returns an empty string when none has been stored.
     */
    public static String getPreferredCadenceSensor(Context context) {
        return getPreferredCadenceSensor(context, "");
    }

    public static void setPreferredCadenceSensor(Context context, String value) {
        writeString(context, GATT_ATTRIBUTES + BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE + ".cadence", value);
    }

    public static String getPreferredSpeedSensor(Context context, String defaultValue) {
        return readString(context, GATT_ATTRIBUTES + BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE + ".speed", defaultValue);
    }

    public static String getPreferredSpeedSensor(Context context) {
        return getPreferredSpeedSensor(context, "");
    }

    public static void setPreferredSpeedSensor(Context context, String value) {
        writeString(context, GATT_ATTRIBUTES + BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_CYCLING_SPEED_AND_CADENCE + ".speed", value);
    }

    /**
     * No suffix: the heart rate key is the prefix plus the service constant alone.
     */
    public static String getPreferredHeartRateSensor(Context context, String defaultValue) {
        return readString(context, GATT_ATTRIBUTES + BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_HEART_RATE, defaultValue);
    }

    public static String getPreferredHeartRateSensor(Context context) {
        return getPreferredHeartRateSensor(context, "");
    }

    public static void setPreferredHeartRateSensor(Context context, String value) {
        writeString(context, GATT_ATTRIBUTES + BluetoothGattUtils.BLUETOOTH_GATT_SERVICE_HEART_RATE, value);
    }

    /**
     * Falls back to App.MEASUREMENT_SYSTEM_METRICS when nothing has been saved.
     */
    public static String getMeasurementSystem(Context context) {
        return readString(context, MEASUREMENT_SYSTEM, App.MEASUREMENT_SYSTEM_METRICS);
    }

    /**
     * Stores the string as given, with no check against known systems.
     */
    public static void setMeasurementSystem(Context context, String measurementSystem) {
        writeString(context, MEASUREMENT_SYSTEM, measurementSystem);
    }

    /**
     * Returns 1960 until a value is saved; the reader takes a MainActivity while the setter
     * accepts any Context.
     */
    public static int getWheelCircumference(MainActivity main) {
        return readInt(main, WHEEL_CIRCUMFERENCE, 1960);
    }

    public static void setWheelCircumference(Context context, int value) {
        writeInt(context, WHEEL_CIRCUMFERENCE, value);
    }

}
