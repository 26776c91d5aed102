/*
 * Robolectric tests launch MainActivity through Host and feed it what Android would deliver:
 * permission results, GPS fixes, Bluetooth discovery broadcasts, GATT connection events and
 * characteristic notifications. They then check screen texts, label colors, toasts, dialogs, saved
 * preferred sensors and App flags. Each test stores its activity in the shared field, which
 * assertTapsCycle reads, and stopTimer pauses the static App.gpxTracker after every test. The GATT
 * tests keep one order: Host.connect from a panel, add the service to the returned gatt, call
 * Host.connected, and only then notify.
 */
package com.cyrevik.ceeclo;

import static com.cyrevik.ceeclo.Host.click;
import static com.cyrevik.ceeclo.Host.idle;
import static com.cyrevik.ceeclo.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyrevik.ceeclo.callbacks.MainBluetoothGattCallback;
import com.cyrevik.ceeclo.services.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Set at the start of each test, and assertTapsCycle clicks and reads through it, so it must
     * hold the launched activity before that helper runs.
     */
    private MainActivity activity;

    /**
     * App.gpxTracker is static and outlives the test's activity, so a test that pressed start
     * tracking would leave it running into later tests; it is paused only when started.
     */
    @After
    public void stopTimer() {
        if (App.gpxTracker.isStarted()) {
            App.gpxTracker.pause();
        }
    }

    @Test
    public void launchAsksToEnableBluetoothDiscoversAndConnectsLocation() {
        ActivityController<MainActivity> controller = Host.launch();
        activity = controller.get();

        ShadowActivity.IntentForResult request;
        // Launch may start other activities for result first, so requests are skipped until the
        // Bluetooth enable one; if it never comes, the queue yields null and request.intent
        // throws, failing the test.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()));
        // Refusing Bluetooth must still give the warning toast and leave discovery running on the
        // default adapter.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is off: sensors can't connect", ShadowToast.getTextOfLatestToast());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Before location is granted, both GPS-fed labels are expected in holo blue light, and
        // fine location is the only permission asked for.
        int blue = activity.getResources().getColor(R.color.wallet_holo_blue_light);
        assertEquals(blue, ((TextView) activity.findViewById(R.id.speedLabel)).getCurrentTextColor());
        assertEquals(blue, ((TextView) activity.findViewById(R.id.altitudeLabel)).getCurrentTextColor());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once location is granted, the activity itself is registered as a GPS listener, and going
        // through pause, stop and destroy must remove it.
        Host.grantLocation(activity);
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        controller.pause().stop().destroy();
        assertFalse(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
    }

    @Test
    public void withoutBluetoothALongPressOffersAnEmptyDeviceList() {
        // With Bluetooth unsupported, a long press still opens the picker, only with zero rows;
        // idle() runs the main looper so the dialog is shown before it is read.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Host.launch().get();

        activity.findViewById(R.id.speedValue).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, dialog.getListView().getAdapter().getCount());
    }

    @Test
    public void gpsFixesUpdateSpeedDistanceAltitudeAndSlope() {
        activity = Host.launch().get();
        Host.grantLocation(activity);

        // Between these fixes latitude moves 0.002°, about 222 m, while altitude rises 30 m.
        // Distance 0.2 km shows as 0 and fraction 2, and slope 30 / 222 = 13.5 % shows as 13.
        // Speed 5.5 m/s × 3.6 = 19.8 km/h shows as 19, so the values are cut, not rounded.
        Host.fix(activity, 45.000, 6.0, 100, 5f);
        Host.fix(activity, 45.002, 6.0, 130, 5.5f);

        assertEquals("19", text(activity, R.id.speedValue));
        assertEquals("0", text(activity, R.id.distanceValue));
        assertEquals("2", text(activity, R.id.distanceValueFraction));
        assertEquals("130", text(activity, R.id.altitudeValue));
        assertEquals("13", text(activity, R.id.slopeValue));
    }

    @Test
    public void tapsCyclePanelsWhileTrackingAndOtherwiseTellHowToConnect() {
        activity = Host.launch().get();
        // With no sensor connected, a tap only gives the hint toast and doesn't cycle the panel.
        click(activity, R.id.heartRateValue);
        assertEquals("Long press to connect a Bluetooth sensor", ShadowToast.getTextOfLatestToast());

        // The heart-rate service is added before Host.connected so the connection finds it, and
        // tracking starts before the fixes and readings so that they count toward average and max.
        BluetoothGatt gatt = Host.connect(activity, Host.device("HRM", "00:11:22:33:44:55"), R.id.heartRateValue);
        BluetoothGattCharacteristic measurement = Host.addService(gatt, Host.HEART_RATE_SERVICE, Host.HEART_RATE_MEASUREMENT);
        Host.connected(gatt);
        Host.grantLocation(activity);
        click(activity, R.id.startTrackingButton);
        Host.fix(activity, 45.000, 6.0, 100, 10f);
        Host.fix(activity, 45.001, 6.0, 110, 5f);
        // Flags byte 0 marks an 8-bit heart rate, so these readings are 120, then 141 bpm.
        Host.notify(gatt, measurement, (byte) 0, (byte) 120);
        Host.notify(gatt, measurement, (byte) 0, (byte) 141);

        // Each panel takes three taps and ends on its live value. Heart rate: (120 + 141) / 2 =
        // 130.5 shows 130. Speed: fixes of 10 and 5 m/s give an average of 7.5 × 3.6 = 27, a max
        // of 36 and a current 18. Slope: 10 m over about 111 m gives 9. Altitude: max 110 and
        // climb 110 − 100 = 10.
        assertTapsCycle(R.id.heartRateValue, R.id.heartRateLabel, R.id.heartRateValue,
                "Heart rate (avg)", "130", "Heart rate (max)", "141", "Heart rate", "141");
        assertTapsCycle(R.id.speedValue, R.id.speedLabel, R.id.speedValue,
                "Speed (avg)", "27", "Speed (max)", "36", "Speed", "18");
        assertTapsCycle(R.id.slopePanel, R.id.slopeLabel, R.id.slopeValue,
                "Slope (avg)", "4", "Slope (max)", "9", "Slope", "9");
        assertTapsCycle(R.id.altitudeValue, R.id.altitudeLabel, R.id.altitudeValue,
                "Altitude (max)", "110", "Climb", "10", "Altitude", "110");
    }

    /**
     * Arguments come in pairs of label then value, with one tap on panelId per pair, so an odd
     * count overruns the array; the slope panel is tapped apart from the view that holds its
     * value.
     */
    private void assertTapsCycle(int panelId, int labelId, int valueId, String... labelsAndValues) {
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            click(activity, panelId);
            assertEquals(labelsAndValues[i], text(activity, labelId));
            assertEquals(labelsAndValues[i + 1], text(activity, valueId));
        }
    }

    @Test
    public void selectDeviceListsEachFoundDeviceOnceAndConnectsThePickedOne() {
        activity = Host.launch().get();
        BluetoothDevice device = Host.device("Sensor", "00:11:22:33:44:66");

        // The picker is opened first, and both discoveries of the same device arrive while it
        // shows, yet it must list the device once.
        activity.findViewById(R.id.cadenceValue).performLongClick();
        idle();
        Host.discover(activity, device);
        Host.discover(activity, device);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());

        // Picking row 0 must show the toast and open a GATT on that device with a
        // MainBluetoothGattCallback; idle lets the posted click run first.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Connecting to Sensor", ShadowToast.getTextOfLatestToast());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).getGattCallback() instanceof MainBluetoothGattCallback);
    }

    @Test
    public void preferredSensorConnectsWhenFoundAndDiscoveryFinishes() {
        // The preference uses the name - address form that the connection test later finds saved;
        // a discovered device that matches it connects at once, with no picker, giving exactly one
        // GATT.
        SharedPreferencesHelper.setPreferredHeartRateSensor(RuntimeEnvironment.getApplication(), "HRM - 00:11:22:33:44:77");
        activity = Host.launch().get();
        BluetoothDevice device = Host.device("HRM", "00:11:22:33:44:77");

        Host.discover(activity, device);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        // The broadcast is handled on the main looper, hence idle before the toast check.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("Discovery finished.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartRateSensorIsSavedNotifiesAndShowsBothValueFormats() {
        activity = Host.launch().get();
        BluetoothGatt gatt = Host.connect(activity, Host.device("HRM", "00:11:22:33:44:88"), R.id.heartRateValue);
        BluetoothGattCharacteristic measurement = Host.addService(gatt, Host.HEART_RATE_SERVICE, Host.HEART_RATE_MEASUREMENT);

        // Connecting saves the sensor and writes ENABLE_NOTIFICATION_VALUE to the measurement's
        // descriptor named by Host.CLIENT_CONFIGURATION. It also sets the App flag and turns the
        // label to the accent color.
        Host.connected(gatt);
        assertEquals("HRM - 00:11:22:33:44:88", SharedPreferencesHelper.getPreferredHeartRateSensor(activity));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                measurement.getDescriptor(UUID.fromString(Host.CLIENT_CONFIGURATION)).getValue());
        assertTrue(App.isHeartRateSensorConnected);
        assertEquals(activity.getResources().getColor(R.color.colorAccent),
                ((TextView) activity.findViewById(R.id.heartRateLabel)).getCurrentTextColor());

        Host.notify(gatt, measurement, (byte) 0, (byte) 72);
        assertEquals("72", text(activity, R.id.heartRateValue));
        // Flags bit 0 set marks a 16-bit little-endian value: 0x2C, 0x01 is 0x012C = 300.
        Host.notify(gatt, measurement, (byte) 1, (byte) 0x2C, (byte) 0x01);
        assertEquals("300", text(activity, R.id.heartRateValue));
    }

    @Test
    public void speedAndCadenceSensorGivesSpeedDistanceAndCadence() {
        activity = Host.launch().get();
        BluetoothGatt gatt = Host.connect(activity, Host.device("CSC", "00:11:22:33:44:99"), R.id.speedValue);
        BluetoothGattCharacteristic measurement = Host.addCscService(gatt, 3);

        // One CSC device is saved as both the preferred speed sensor and the preferred cadence
        // sensor, and both App flags are set.
        Host.connected(gatt);
        assertEquals("CSC - 00:11:22:33:44:99", SharedPreferencesHelper.getPreferredSpeedSensor(activity));
        assertEquals("CSC - 00:11:22:33:44:99", SharedPreferencesHelper.getPreferredCadenceSensor(activity));
        assertTrue(App.isSpeedSensorConnected && App.isCadenceSensorConnected);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                measurement.getDescriptor(UUID.fromString(Host.CLIENT_CONFIGURATION)).getValue());

        // Wheel data: 60 revolutions of a 1960 mm wheel in 15 seconds is 28.2 km/h over 117.6 m.
        wheel(gatt, measurement, 0, 0);
        // 117.6 m is 0.1176 km, shown as 0 and fraction 1, and 28.2 km/h is shown as 28.
        wheel(gatt, measurement, 60, 15 * 1024);
        assertEquals("28", text(activity, R.id.speedValue));
        assertEquals("0", text(activity, R.id.distanceValue));
        assertEquals("1", text(activity, R.id.distanceValueFraction));

        // Crank data: 3 revolutions in two seconds.
        crank(gatt, measurement, 10, 0);
        // 13 − 10 = 3 revolutions over 2048 / 1024 = 2 s is 1.5 per second, which is 90 rpm.
        crank(gatt, measurement, 13, 2048);
        assertEquals("90", text(activity, R.id.cadenceValue));

        // Crank events with no new revolutions, each 1 s apart, keep 90 for nine more seconds; at
        // ten seconds the cadence drops to --.
        for (int i = 1; i < 10; i++) {
            crank(gatt, measurement, 13, 2048 + i * 1024);
            assertEquals("90", text(activity, R.id.cadenceValue));
        }
        crank(gatt, measurement, 13, 2048 + 10 * 1024);
        assertEquals("--", text(activity, R.id.cadenceValue));

        // A combined sensor sends both in one value, crank data after the wheel data.
        int wheelTime = 30 * 1024;
        // From the last crank time of 12288, this moves 2 s while the count goes from 13 to 16,
        // giving 90 rpm again; wheel time 30720 is 15 s after the last wheel event, with 60 more
        // revolutions.
        int crankTime = 2048 + 12 * 1024;
        // Flags 3 set both data bits. Four wheel-revolution bytes and two wheel-time bytes come
        // first, then two crank-revolution bytes and two crank-time bytes, all little-endian.
        Host.notify(gatt, measurement, (byte) 3, (byte) 120, (byte) 0, (byte) 0, (byte) 0, (byte) wheelTime, (byte) (wheelTime >> 8),
                (byte) 16, (byte) 0, (byte) crankTime, (byte) (crankTime >> 8));
        assertEquals("90", text(activity, R.id.cadenceValue));
    }

    private static void wheel(BluetoothGatt gatt, BluetoothGattCharacteristic measurement, int revolutions, int eventTime) {
        // Flags 1 means wheel data only: a 32-bit little-endian revolution count with only its low
        // byte set, so counts above 255 wrap. Then comes the event time in 1/1024 s as two
        // little-endian bytes, so it wraps at 65536.
        Host.notify(gatt, measurement, (byte) 1, (byte) revolutions, (byte) 0, (byte) 0, (byte) 0, (byte) eventTime, (byte) (eventTime >> 8));
    }

    private static void crank(BluetoothGatt gatt, BluetoothGattCharacteristic measurement, int revolutions, int eventTime) {
        // Flags 2 means crank data only: a 16-bit revolution count with only its low byte set,
        // then the event time in 1/1024 s.
        Host.notify(gatt, measurement, (byte) 2, (byte) revolutions, (byte) 0, (byte) eventTime, (byte) (eventTime >> 8));
    }
}
