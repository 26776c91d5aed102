/*
 * Drives MainActivity under Robolectric the way Android and nearby sensors would. It launches the
 * activity, clicks its views and feeds it Bluetooth discovery broadcasts, GATT callbacks and GPS
 * fixes through the framework shadows. Each helper that starts work ends with idle(), so the
 * caller's assertions see the result. A sensor is set up by connect, which returns the gatt the
 * activity opened. The test then adds services to that gatt and drives it with connected and
 * notify, in that order.
 */
package com.cyrevik.ceeclo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * What the tests share: the app launched and driven as Android and the phone's devices would.
 */
final class Host {
    static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    static final String CSC_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
    static final String CSC_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";
    static final String CSC_FEATURE = "00002a5c-0000-1000-8000-00805f9b34fb";
    static final String CLIENT_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * setup() takes the activity through create, start, resume and visible. idle then runs what
     * those steps posted to the main looper.
     */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Runs every message that is due on the main looper now, so posted UI updates have finished
     * before anything is read back.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs the main looper until the view shows the text, as the tracker's timer ticks in real time.
     */
    static void waitForText(Activity activity, int id, String expected) throws InterruptedException {
        // A ten-second wall-clock limit turns a stalled timer into a failure that reports the last
        // text seen, rather than a hang. Each 20 ms pause gives the timer thread time to post its
        // next tick before idle delivers it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!expected.equals(text(activity, id))) {
            if (System.currentTimeMillis() > deadline) {
                fail("Expected " + expected + " but saw " + text(activity, id));
            }
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Picks a button of the dialog that the stop button opens.
     */
    static void choose(MainActivity activity, int button) {
        // The dialog is taken as the latest one shown, so it must be the one this click opened.
        // The tests pass BUTTON_POSITIVE to save the ride and BUTTON_NEGATIVE to drop it.
        click(activity, R.id.stopTrackingButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static BluetoothDevice device(String name, String address) {
        // getRemoteDevice accepts only a well-formed upper-case colon-separated address and throws
        // otherwise. The shadow supplies the name a real device would advertise.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static void discover(Activity activity, BluetoothDevice device) {
        // Sends ACTION_FOUND with the device as its extra, just as discovery does, so a receiver
        // registered for that action sees the device.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * A GATT service with one characteristic that can notify through its client configuration.
     */
    static BluetoothGattCharacteristic addService(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Adds a client configuration descriptor, so code that turns notifications on by writing
        // that descriptor finds it on the characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIGURATION), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The shadow reports this service when service discovery runs on this gatt.
        shadowOf(gatt).addDiscoverableService(service);
        return characteristic;
    }

    /**
     * A CSC service whose Feature value says which of wheel (bit 0) and crank (bit 1) data it has.
     */
    static BluetoothGattCharacteristic addCscService(BluetoothGatt gatt, int featureFlags) {
        BluetoothGattCharacteristic measurement = addService(gatt, CSC_SERVICE, CSC_MEASUREMENT);
        BluetoothGattCharacteristic feature = new BluetoothGattCharacteristic(UUID.fromString(CSC_FEATURE),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Feature is a two-byte field and only its low byte is set: 1 means wheel data only, 2
        // crank data only, and 3 both.
        feature.setValue(new byte[]{(byte) featureFlags, 0});
        // It is added to the measurement's own service, so discovering that service brings both
        // characteristics.
        measurement.getService().addCharacteristic(feature);
        return measurement;
    }

    /**
     * The device, found by discovery and picked in the "Select device" dialog that a long press on
     * the panel opens, comes up connected with the services the test gave it.
     */
    static BluetoothGatt connect(Activity activity, BluetoothDevice device, int panelId) {
        activity.findViewById(panelId).performLongClick();
        idle();
        discover(activity, device);
        // Item 0 is the device discover just sent, as long as the dialog's list started out empty.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        // The first gatt the device's shadow recorded is the one the activity opened when the row
        // was picked. This holds only if nothing connected to this device earlier in the test.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    static void connected(BluetoothGatt gatt) {
        // Calls the app's own callback directly, as the Bluetooth stack would after a successful
        // link. Nothing in the shadow fires it by itself.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte... value) {
        // The value goes on the characteristic first, because onCharacteristicChanged gets no
        // value argument and the callback reads it from the characteristic.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    static void grantLocation(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting in the shadow does not call back by itself, so the result is delivered by hand
        // with the activity's own request code.
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static void fix(Activity activity, double latitude, double longitude, double altitude, float metersPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(metersPerSecond);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the LocationManager, as
        // a real GPS update would.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }
}
