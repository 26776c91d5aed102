/*
 * Runs rides end to end through MainActivity and App.gpxTracker: start, pause and resume with the
 * round button, save or drop from the stop dialog, the limit after 900 seconds, and GPXTracker
 * used directly with its own listener. The tracker ticks on a real timer, so the tests wait on
 * wall-clock text, queues or latches. Saved rides are read back from the files dir as
 * namespace-aware XML. App.gpxTracker is shared static state, so each test ends by pausing it if
 * it is still running.
 */
package com.cyrevik.ceeclo;

import static com.cyrevik.ceeclo.Host.click;
import static com.cyrevik.ceeclo.Host.idle;
import static com.cyrevik.ceeclo.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cyrevik.ceeclo.services.gpx.GPXTracker;
import com.jjoe64.graphview.GraphView;

import org.alternativevision.gpx.beans.Waypoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * These are the namespace URIs the saved file must use, one for GPX 1.1 elements and one for
     * the track point extension that holds hr, cad and speed.
     */
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    private static final String GPXTPX = "http://www.garmin.com/xmlschemas/TrackPointExtension/v2";

    @After
    public void stopTimer() {
        // Pausing writes no file and stops the ticks, which would otherwise run on into the next
        // test.
        if (App.gpxTracker != null && App.gpxTracker.isStarted()) {
            App.gpxTracker.pause();
        }
    }

    @Test
    public void roundButtonStartsPausesAndResumesTheRide() throws Exception {
        MainActivity activity = Host.launch().get();

        click(activity, R.id.startTrackingButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.durationLayout).getVisibility());
        // Reaching two seconds shows that the timer is updating the displayed duration.
        Host.waitForText(activity, R.id.durationValue, "00:00:02");

        click(activity, R.id.startTrackingButton);
        assertEquals(GPXTracker.State.PAUSED, App.gpxTracker.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopTrackingButton).getVisibility());
        String paused = text(activity, R.id.durationValue);
        // The duration reads hh:mm:ss, so the text from index 6 on is the seconds. That holds
        // while a test's ride stays under a minute.
        int seconds = Integer.parseInt(paused.substring(6));
        GraphView graphSpeed = activity.findViewById(R.id.graphSpeed);
        // The speed series gains one point per tick, with x equal to that tick's second, so its
        // highest x equals the seconds shown at pause.
        assertEquals(seconds, graphSpeed.getSeries().get(0).getHighestValueX(), 0);
        // 1.5 s of real time while paused must leave the duration unchanged.
        Thread.sleep(1500);
        idle();
        assertEquals(paused, text(activity, R.id.durationValue));

        click(activity, R.id.startTrackingButton);
        assertEquals(View.GONE, activity.findViewById(R.id.stopTrackingButton).getVisibility());
        // Resuming continues from the paused count, so the next second shown is seconds + 1.
        Host.waitForText(activity, R.id.durationValue, String.format("00:00:%02d", seconds + 1));
    }

    @Test
    public void saveWritesEveryTrackPointToAGpxFileAndClearsThePanels() throws Exception {
        MainActivity activity = Host.launch().get();
        click(activity, R.id.startTrackingButton);
        Host.waitForText(activity, R.id.durationValue, "00:00:01");
        // The fix arrives after the first tick, so the first point has no position and the later
        // ones do.
        Host.fix(activity, 45.5, 6.25, 100, 5f);
        Host.waitForText(activity, R.id.durationValue, "00:00:02");
        click(activity, R.id.startTrackingButton);
        int seconds = Integer.parseInt(text(activity, R.id.durationValue).substring(6));

        click(activity, R.id.stopTrackingButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save activity", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Saving stops the tracker and resets the duration and distance panels.
        assertEquals(GPXTracker.State.STOPPED, App.gpxTracker.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.durationLayout).getVisibility());
        assertEquals("00:00:00", text(activity, R.id.durationValue));
        assertEquals("0", text(activity, R.id.distanceValue));

        File[] rides = rides(activity);
        assertEquals(1, rides.length);
        // The name is ride- plus 14 digits of date and time.
        assertTrue(rides[0].getName().matches("ride-\\d{14}\\.gpx"));
        Document gpx = parse(rides[0]);
        assertEquals("Sortie à vélo", gpx.getElementsByTagNameNS(GPX, "name").item(0).getTextContent());
        NodeList points = gpx.getElementsByTagNameNS(GPX, "trkpt");
        // One trkpt is written per tick, so the point count equals the seconds shown at pause.
        assertEquals(seconds, points.getLength());
        Element first = (Element) points.item(0);
        Element last = (Element) points.item(seconds - 1);
        // The first point was written before any fix arrived, so it has no lat attribute.
        assertFalse(first.hasAttribute("lat"));
        assertEquals("45.5", last.getAttribute("lat"));
        assertEquals("6.25", last.getAttribute("lon"));
        assertEquals("100.0", last.getElementsByTagNameNS(GPX, "ele").item(0).getTextContent());
        for (int i = 0; i < seconds; i++) {
            Element point = (Element) points.item(i);
            assertEquals(1, point.getElementsByTagNameNS(GPX, "time").getLength());
            assertEquals(1, point.getElementsByTagNameNS(GPXTPX, "TrackPointExtension").getLength());
            // With no sensor connected, hr and cad are written as 0 on every point, so each point
            // has its extension element.
            assertEquals("0", point.getElementsByTagNameNS(GPXTPX, "hr").item(0).getTextContent());
            assertEquals("0", point.getElementsByTagNameNS(GPXTPX, "cad").item(0).getTextContent());
        }
        assertEquals("0.0", first.getElementsByTagNameNS(GPXTPX, "speed").item(0).getTextContent());
        // The 5 m/s fix is stored as 18.0, 5 times 3.6, so speed is kept in km/h.
        assertEquals("18.0", last.getElementsByTagNameNS(GPXTPX, "speed").item(0).getTextContent());
    }

    @Test
    public void aFailedSaveKeepsTheRidePausedToSaveAgainAndResetWritesNoFile() throws Exception {
        MainActivity activity = Host.launch().get();
        click(activity, R.id.startTrackingButton);
        Host.waitForText(activity, R.id.durationValue, "00:00:01");
        click(activity, R.id.startTrackingButton);
        int seconds = Integer.parseInt(text(activity, R.id.durationValue).substring(6));
        File filesDir = activity.getFilesDir();
        // Putting a plain file where the files dir was makes the save fail.
        assertTrue(filesDir.delete() && filesDir.createNewFile());

        Host.choose(activity, DialogInterface.BUTTON_POSITIVE);
        // A failed save shows a toast and leaves the ride paused, with its panels still showing,
        // so it can be saved again.
        assertEquals("The ride could not be saved", ShadowToast.getTextOfLatestToast());
        assertEquals(GPXTracker.State.PAUSED, App.gpxTracker.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.durationLayout).getVisibility());

        // With the directory back, the second save writes every second recorded before the
        // failure.
        assertTrue(filesDir.delete() && filesDir.mkdir());
        Host.choose(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(seconds, parse(rides(activity)[0]).getElementsByTagNameNS(GPX, "trkpt").getLength());

        click(activity, R.id.startTrackingButton);
        Host.waitForText(activity, R.id.durationValue, "00:00:01");
        click(activity, R.id.startTrackingButton);
        // The negative button stops the tracker without writing, so only the earlier ride is on
        // disk.
        Host.choose(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GPXTracker.State.STOPPED, App.gpxTracker.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.durationLayout).getVisibility());
        assertEquals(1, rides(activity).length);
    }

    @Test
    public void pastFifteenMinutesTheRidePausesBehindADialogThatMustBeAnswered() {
        MainActivity activity = Host.launch().get();
        click(activity, R.id.startTrackingButton);

        Waypoint lastFreeSecond = new Waypoint();
        // Second 900 is still allowed, so the tick is handled normally and its waypoint gets a
        // time.
        activity.timerTriggerListener.onTimerTriggered(lastFreeSecond, 900);
        idle();
        assertTrue(App.gpxTracker.isStarted());
        assertNotNull(lastFreeSecond.getTime());

        // Second 901 goes past the limit, which pauses the ride and shows the dialog.
        activity.timerTriggerListener.onTimerTriggered(new Waypoint(), 901);
        idle();
        assertEquals(GPXTracker.State.PAUSED, App.gpxTracker.getState());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hey, wait a minute!", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog cannot be dismissed by back or by a touch outside it; back leaves it showing.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts an activity for the market details link of the package named
        // here.
        assertEquals(Uri.parse("market://details?id=com.cyrevik.ceeclo.free.pro"), shadowOf(activity).getNextStartedActivity().getData());

        // Another tick past the limit shows the dialog again. Its negative button stops the ride
        // and saves it, leaving exactly one file.
        activity.timerTriggerListener.onTimerTriggered(new Waypoint(), 902);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(GPXTracker.State.STOPPED, App.gpxTracker.getState());
        assertEquals(1, rides(activity).length);
    }

    @Test
    public void trackerCountsSecondsFromOneAgainOnEachStart() throws Exception {
        final BlockingQueue<Integer> ticks = new LinkedBlockingQueue<>();
        File filesDir = Host.launch().get().getFilesDir();
        // This tracker is separate from App.gpxTracker but writes into the same files dir. Its
        // listener queues the second count of each tick.
        GPXTracker tracker = new GPXTracker(filesDir, new GPXTracker.OnTimerTriggerListener() {
            @Override
            public void onTimerTriggered(Waypoint waypoint, int secondsSinceTrackingStarted) {
                ticks.add(secondsSinceTrackingStarted);
            }
        });
        assertEquals(GPXTracker.State.STOPPED, tracker.getState());

        tracker.start();
        // The first tick after start carries 1, not 0.
        assertEquals(1, (int) ticks.poll(5, TimeUnit.SECONDS));
        tracker.pause();
        assertFalse(tracker.isStarted());
        // No tick arrives during 1.5 s of pause.
        assertNull(ticks.poll(1500, TimeUnit.MILLISECONDS));
        // stop after a pause still writes the ride to a file.
        tracker.stop();
        assertEquals(GPXTracker.State.STOPPED, tracker.getState());

        tracker.start();
        // After stop, a new start counts from 1 again.
        assertEquals(1, (int) ticks.poll(5, TimeUnit.SECONDS));
        tracker.stop();
        File[] rides = rides(filesDir);
        // Two start and stop pairs make two files, each with its single point.
        assertEquals(2, rides.length);
        for (File ride : rides) {
            assertEquals(1, parse(ride).getElementsByTagNameNS(GPX, "trkpt").getLength());
        }
    }

    @Test
    public void stopWaitsForTheTickThatIsRunning() throws Exception {
        // ticking signals that the listener is inside a tick, and tickMayEnd holds it there until
        // the test lets it go.
        final CountDownLatch ticking = new CountDownLatch(1);
        final CountDownLatch tickMayEnd = new CountDownLatch(1);
        File filesDir = Host.launch().get().getFilesDir();
        final GPXTracker tracker = new GPXTracker(filesDir, new GPXTracker.OnTimerTriggerListener() {
            @Override
            public void onTimerTriggered(Waypoint waypoint, int secondsSinceTrackingStarted) {
                ticking.countDown();
                try {
                    tickMayEnd.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        tracker.start();
        assertTrue(ticking.await(5, TimeUnit.SECONDS));

        Thread stopping = new Thread(new Runnable() {
            @Override
            public void run() {
                tracker.stop();
            }
        });
        stopping.start();
        // join(500) gives stop time to reach the tick that is still running before the test
        // releases it.
        stopping.join(500);
        tickMayEnd.countDown();
        stopping.join();
        // The held tick's point is in the file, so stop did not write the file until that tick had
        // ended.
        assertEquals(1, parse(rides(filesDir)[0]).getElementsByTagNameNS(GPX, "trkpt").getLength());
    }

    private static File[] rides(MainActivity activity) {
        return rides(activity.getFilesDir());
    }

    private static File[] rides(File filesDir) {
        return filesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Any .gpx name counts here, while ActivitiesActivity also requires the ride-
                // prefix.
                return name.endsWith(".gpx");
            }
        });
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups to match anything.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }
}
