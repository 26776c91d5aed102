/*
 * Records microphone audio on a background thread while a toggle button is on, sums each buffer of
 * 16-bit mono samples and prints the total. A click flips the shared volatile isRecording flag,
 * and a click that turns recording on also starts a new thread and stores it in recordingThread.
 * The recording loop checks both fields, so only the newest thread keeps reading. The audio
 * permission is requested at creation, and the activity finishes if it is refused. onDestroy
 * clears the flag, and the running thread then winds down on its own.
 */
package com.cyrevik.ceeclo;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class BreathingRateTrackingActivity extends AppCompatActivity {

    public static final String TAG = "BreathingRateTracking";
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Samples per second; it also sets the fallback buffer size below.
     */
    private static final int SAMPLE_RATE = 44100;
    // Requesting permission to RECORD_AUDIO
    private boolean permissionToRecordAccepted = false;
    private MediaPlayer player = null;
    private volatile boolean isRecording = false;
    private volatile Thread recordingThread;
    private Runnable startRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                // Used when the minimum size can't be queried: 44100 * 2 = 88200 bytes, which is
                // one second of 16-bit mono audio.
                bufferSize = SAMPLE_RATE * 2;
            }

            // bufferSize counts bytes and each 16-bit sample takes two of them, so 88200 bytes
            // gives 44100 shorts.
            short[] audioBuffer = new short[bufferSize / 2];

            // Each thread keeps its own recorder, so a thread still ending can't release a newer one.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // A recorder that fails to initialize is released, and the thread ends without
            // recording or touching recordingThread.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "Audio Record can't initialize!");
                audioRecord.release();
                return;
            }

            audioRecord.startRecording();

            // The loop ends once a button click clears isRecording, after the current read
            // returns, or once a later click has started another thread.
            while (isRecording && recordingThread == Thread.currentThread()) {
                //reading data from MIC into buffer
                audioRecord.read(audioBuffer, 0, audioBuffer.length);

                // Samples are signed, so positive and negative values offset each other in the
                // sum. With the fallback buffer, 44100 samples of magnitude at most 32768 add up
                // to at most about 1.45 billion, which stays inside int range.
                int sum = 0;
                for (int i = 0; i < audioBuffer.length; i++) {
                    sum += audioBuffer[i];
                }
                System.out.println("Audio data: " + sum);
            }

            audioRecord.stop();
            audioRecord.release();

            // Cleared only while it is still this thread, so a newer recording keeps running.
            if (recordingThread == Thread.currentThread()) {
                recordingThread = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breathing_rate_tracking);

        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);

        final Button recordButton = findViewById(R.id.recordButton);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping only clears the flag and does not wait for the thread to end.
                if (isRecording) {
                    isRecording = false;
                    recordButton.setText("Start recording");
                } else {
                    isRecording = true;
                    recordButton.setText("Stop recording");
                    // recordingThread is assigned before start(), so the new thread already sees
                    // itself as current when its loop first checks.
                    recordingThread = new Thread(startRecordingRunnable);
                    recordingThread.start();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recording thread stops after its current read, then releases its recorder.
        isRecording = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // An empty result array counts as not granted, as does a refusal.
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }

        // Any other request code leaves the flag as it was, which is false unless a grant arrived
        // earlier, so this also finishes the activity.
        if (!permissionToRecordAccepted ) finish();
    }
}
