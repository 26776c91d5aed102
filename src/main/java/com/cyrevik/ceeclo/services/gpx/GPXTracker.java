package com.cyrevik.ceeclo.services.gpx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;

/**
 * While started, adds one waypoint per second, filled in by the listener. Writes a GPX file into
 * filesDir on stop.
 */
public class GPXTracker {

    private static final int TIMER_PERIOD = 1*1000;

    private Timer timer;
    /**
     * Stays null until reset() runs. The timer task appends to it, so start() must come before any
     * tick.
     */
    private ArrayList<Waypoint> trackPoints;
    private Track track = new Track();
    private int secondsSinceTrackingStarted;
    private State state = State.STOPPED;
    private OnTimerTriggerListener onTimerTriggerListener;
    private File filesDir;

    public GPXTracker(File filesDir, OnTimerTriggerListener onTimerTriggerListener) {
        this.filesDir = filesDir;
        this.onTimerTriggerListener = onTimerTriggerListener;
    }

    public State getState() {
        return this.state;
    }

    private void reset() {
        this.track = new Track();
        this.track.setName("Sortie à vélo");
        this.trackPoints = new ArrayList<Waypoint>();
        this.secondsSinceTrackingStarted = 0;
    }

    public void start() {
        this.state = State.STARTED;
        // Resets before the timer starts, so the first tick sees an empty list and a zero count.
        this.reset();
        this.startTimer();
    }

    public void pause() {
        this.state = State.PAUSED;
        this.stopTimer();
    }

    /**
     * Does not reset: points and seconds carry on from where pause left them.
     */
    public void resume() {
        this.state = State.STARTED;
        this.startTimer();
    }

    /**
     * Returns false when the file could not be written. The ride then stays paused with its points,
     * so saving can be tried again.
     */
    public synchronized boolean stop() {
        this.state = State.STOPPED;
        // The timer is stopped before the list is attached, so no further ticks get scheduled. A
        // tick that is running holds the lock, so it ends before the list is written.
        this.stopTimer();

        this.track.setTrackPoints(this.trackPoints);

        GPX gpx = new GPX();
        gpx.addTrack(this.track);

        // The name is stamped to the second, so two stops within one second reuse the same file
        // name.
        String filename = "ride-"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".gpx";
        File file = new File(filesDir, filename);

        try (FileOutputStream gpxOutputStream = new FileOutputStream(file)) {
            GPXParser gpxParser = new GPXParser();
            gpxParser.addExtensionParser(new CyclingCadenceExtensionParser());
            gpxParser.addExtensionParser(new CyclingSpeedExtensionParser());
            gpxParser.addExtensionParser(new HeartRateExtensionParser());
            gpxParser.writeGPX(gpx, gpxOutputStream);
            return true;

        } catch (IOException | ParserConfigurationException | TransformerException e) {
            e.printStackTrace();
            // A partly written file would be listed as a ride.
            file.delete();
            this.state = State.PAUSED;
            return false;
        }
    }

    /**
     * Discards the current ride without writing a file.
     */
    public synchronized void delete() {
        this.state = State.STOPPED;
        this.reset();
        this.stopTimer();
    }

    public final boolean isStarted() {
        return this.state == State.STARTED;
    }

    private void startTimer() {
        // A cancelled Timer cannot be scheduled again, hence a new one on each start or resume.
        // The first tick comes one period later.
        this.timer = new Timer();
        this.timer.schedule(new GPXTrackerTimerTask(), TIMER_PERIOD, TIMER_PERIOD);
    }

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
    }

    private class GPXTrackerTimerTask extends TimerTask {

        @Override
        public void run() {
            // stop() and delete() wait for a running tick. A tick that waited for them finds the
            // ride no longer started and adds nothing.
            synchronized (GPXTracker.this) {
                if (!isStarted()) {
                    return;
                }
                Waypoint waypoint = new Waypoint();
                // The pre-increment gives the first waypoint 1, so the count is running seconds,
                // excluding pauses. This runs on the timer's thread.
                onTimerTriggerListener.onTimerTriggered(waypoint, ++GPXTracker.this.secondsSinceTrackingStarted);
                GPXTracker.this.trackPoints.add(waypoint);
            }
        }
    }

    public interface OnTimerTriggerListener {
        void onTimerTriggered(Waypoint waypoint, int secondsSinceTrackingStarted);
    }

    public enum State {
        STARTED,
        PAUSED,
        STOPPED
    }
}
