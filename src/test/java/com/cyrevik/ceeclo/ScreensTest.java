/*
 * Checks the screens reached through the navigation drawer. In settings these are the preferred
 * sensors, the graphs switch, the unit system and the wheel size, along with their effect on the
 * main screen and on a new CSC sensor connection. The other screens are the list of saved rides
 * and the breathing rate screen's microphone permission and recording threads. open() picks a
 * drawer item, checks which activity the started intent targets, and builds that activity from the
 * intent. Each test ends by pausing App.gpxTracker if it is still running.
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
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrevik.ceeclo.services.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void stopTimer() {
        // Pausing stops the shared tracker's timer, which would otherwise keep ticking into later
        // tests.
        if (App.gpxTracker.isStarted()) {
            App.gpxTracker.pause();
        }
    }

    @Test
    public void settingsChangeTheGraphsUnitsWheelAndPreferredSensors() {
        // The preference is set before launch, so the settings screen shows it as soon as it
        // opens.
        SharedPreferencesHelper.setPreferredHeartRateSensor(RuntimeEnvironment.getApplication(), "HRM - 00:11:22:33:44:55");
        ActivityController<MainActivity> main = Host.launch();
        assertEquals("km", text(main.get(), R.id.distanceUnit));
        SettingsActivity settings = open(main.get(), R.id.nav_manage, SettingsActivity.class);

        assertEquals("HRM - 00:11:22:33:44:55", text(settings, R.id.preferredHRSensorValue));
        assertEquals("--", text(settings, R.id.preferredSpeedSensorValue));
        // Removing the sensor stores an empty string and shows -- in its place.
        click(settings, R.id.removeHRSensorBtn);
        assertEquals("--", text(settings, R.id.preferredHRSensorValue));
        assertEquals("", SharedPreferencesHelper.getPreferredHeartRateSensor(settings));

        click(settings, R.id.switchGraphs);
        // The switch changes a static flag on App, which the main screen honours when it comes
        // back.
        assertFalse(App.isGraphsEnabled);

        assertEquals("Metrics", text(settings, R.id.measurementSystemValue));
        click(settings, R.id.measurementSystemLayout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Imperial", text(settings, R.id.measurementSystemValue));

        EditText wheel = settings.findViewById(R.id.wheelCircumferenceInMillimeters);
        assertEquals("1960", wheel.getText().toString());
        wheel.setText("");
        // An empty wheel field is stored at once as 0; the default -1 would show if nothing had
        // been written.
        assertEquals(0, SharedPreferencesHelper.readInt(settings, SharedPreferencesHelper.WHEEL_CIRCUMFERENCE, -1));
        // 2100 mm is the wheel that the CSC check below relies on.
        wheel.setText("2100");

        // Back on the main screen: no graphs, miles, and 10 m/s over 2224 m shown as 22 mph and 1.3 mi.
        main.pause().stop().restart().resume();
        MainActivity activity = main.get();
        assertEquals(View.GONE, activity.findViewById(R.id.graphAltitude).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.graphSpeed).getVisibility());
        assertEquals("mph", text(activity, R.id.speedUnit));
        assertEquals("mi", text(activity, R.id.distanceUnit));
        Host.fix(activity, 45.00, 6.0, 100, 10f);
        Host.fix(activity, 45.02, 6.0, 100, 10f);
        // Both readings are truncated, not rounded: 2224 m is 1.38 mi, and the fraction field
        // holds its first decimal, 3.
        assertEquals("22", text(activity, R.id.speedValue));
        assertEquals("1", text(activity, R.id.distanceValue));
        assertEquals("3", text(activity, R.id.distanceValueFraction));

        // A GATT callback created afterwards reads the new wheel: 240 rpm of 2100 mm is 18.8 mph.
        activity = Host.launch().get();
        BluetoothGatt gatt = Host.connect(activity, Host.device("CSC", "00:11:22:33:44:99"), R.id.speedValue);
        // Feature flags 1 declares wheel data only.
        BluetoothGattCharacteristic measurement = Host.addCscService(gatt, 1);
        Host.connected(gatt);
        // Flags 1 is followed by a 32-bit wheel revolution count and a 16-bit event time, low byte
        // first. This first reading only sets the base.
        Host.notify(gatt, measurement, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // 60 revolutions over an event time of 0x3C00, 15360 ticks or 15 s, is 4 rev/s, or 240
        // rpm. That gives 240 x 2.1 m x 60 = 30.24 km/h, which is 18.79 mph, shown as 18.
        Host.notify(gatt, measurement, (byte) 1, (byte) 60, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x3C);
        assertEquals("18", text(activity, R.id.speedValue));
    }

    @Test
    public void activitiesListsTheSavedRides() {
        MainActivity main = Host.launch().get();
        click(main, R.id.startTrackingButton);
        click(main, R.id.startTrackingButton);
        // A ride paused straight after starting still gets saved, which leaves exactly one file.
        Host.choose(main, DialogInterface.BUTTON_POSITIVE);

        ActivitiesActivity activities = open(main, R.id.nav_activities, ActivitiesActivity.class);
        ListView list = activities.findViewById(R.id.activitiesList);
        assertEquals(1, list.getAdapter().getCount());
        // The list shows the bare file names.
        assertTrue(((String) list.getAdapter().getItem(0)).matches("ride-\\d{14}\\.gpx"));
    }

    @Test
    public void breathingRateClosesWhenTheMicrophoneIsRefused() {
        BreathingRateTrackingActivity screen = open(Host.launch().get(), R.id.nav_breathing_rate, BreathingRateTrackingActivity.class);
        // Opening the screen requests RECORD_AUDIO and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // Delivered with code 200, a denial finishes the screen.
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void breathingRateRecordsAndPrintsTheSumOfEachBuffer() throws Exception {
        final int[] bufferLength = new int[1];
        // Each read fills the requested span with 2 and notes its length, so each printed sum
        // should be 2 times that length.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 2);
                bufferLength[0] = sizeInShorts;
                return sizeInShorts;
            }
        });
        BreathingRateTrackingActivity screen = open(Host.launch().get(), R.id.nav_breathing_rate, BreathingRateTrackingActivity.class);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(screen.isFinishing());

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out, where the screen prints each buffer's sum. It is restored in
        // finally so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("Start recording", text(screen, R.id.recordButton));
            click(screen, R.id.recordButton);
            assertEquals("Stop recording", text(screen, R.id.recordButton));
            long deadline = System.currentTimeMillis() + 10000;
            // Waits up to 10 s for the recording thread's first print.
            while (!printed.toString().contains("Audio data: ") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            click(screen, R.id.recordButton);
            assertEquals("Start recording", text(screen, R.id.recordButton));
        } finally {
            System.setOut(console);
        }
        // Later buffers may also have printed, so only the first line is checked against the exact
        // sum.
        assertTrue(printed.toString().startsWith("Audio data: " + 2 * bufferLength[0] + "\n"));
    }

    @Test
    public void breathingRateRestartedOrLeftWhileRecordingEndsEachRecording() throws Exception {
        final BlockingQueue<Thread> readers = new LinkedBlockingQueue<>();
        // Each read records its thread and blocks for 50 ms, so a reading thread stays alive long
        // enough to be caught.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                readers.add(Thread.currentThread());
                SystemClock.sleep(50);
                return sizeInShorts;
            }
        });
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on reader threads would not reach JUnit, so they are collected here
        // and the list must stay empty.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                crashes.add(throwable);
            }
        });
        try {
            ActivityController<BreathingRateTrackingActivity> controller = Robolectric.buildActivity(BreathingRateTrackingActivity.class).setup();
            click(controller.get(), R.id.recordButton);
            Thread first = readers.poll(5, TimeUnit.SECONDS);
            // Stopping and starting again must end the first reader and start a new one.
            click(controller.get(), R.id.recordButton);
            click(controller.get(), R.id.recordButton);
            first.join(2000);
            assertFalse(first.isAlive());

            Thread second;
            // Entries from the first thread queued before it ended are skipped.
            do {
                second = readers.poll(5, TimeUnit.SECONDS);
            } while (second == first);
            // Destroying the screen while recording must also end the reader thread.
            controller.pause().stop().destroy();
            second.join(2000);
            assertFalse(second.isAlive());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Triggers the drawer item as a tap would, then builds the started activity from the real
     * intent so that its extras reach the activity.
     */
    private static <T extends Activity> T open(MainActivity main, int itemId, Class<T> screen) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
