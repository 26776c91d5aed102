/*
 * Runs the main ride screen. It gathers GPS fixes and Bluetooth sensor values into record objects,
 * shows them in panels that cycle between views on tap, draws live graphs, and drives recording
 * through App.gpxTracker. Location fixes arrive through the LocationListener methods. Sensor
 * values arrive through the public on...Changed methods, which post their work to the UI thread.
 * On each tick the GPXTracker timer listener copies the latest record values into a waypoint and
 * appends graph points. State is shared with the rest of the app through static App fields: the
 * GPS and sensor connection flags, the graphs setting and the tracker. onCreate must build the
 * records before the tracker, and reset() clears records, panels and graphs between rides.
 */
package com.cyrevik.ceeclo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrevik.ceeclo.adapters.BluetoothDevicesListAdapter;
import com.cyrevik.ceeclo.callbacks.MainBluetoothGattCallback;
import com.cyrevik.ceeclo.models.AscendingElevationRecord;
import com.cyrevik.ceeclo.models.CadenceRecords;
import com.cyrevik.ceeclo.models.HeartRateRecords;
import com.cyrevik.ceeclo.models.LocationRecords;
import com.cyrevik.ceeclo.models.SlopeRecords;
import com.cyrevik.ceeclo.models.SpeedRecords;
import com.cyrevik.ceeclo.services.MathUtils;
import com.cyrevik.ceeclo.services.MetricUtils;
import com.cyrevik.ceeclo.services.SharedPreferencesHelper;
import com.cyrevik.ceeclo.services.gpx.GPXTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Date;

import org.alternativevision.gpx.beans.Waypoint;

/**
 * The activity implements all of these callback interfaces itself and passes `this` to each
 * registration. Drawer selections, permission results, Play services connection events and GPS
 * fixes therefore all land on this class.
 */
public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static final String TAG = "MainActivity";
    /**
     * Request code matched in onRequestPermissionsResult. It has the same value as
     * REQUEST_ENABLE_BLUETOOTH, but the two come back through different callbacks, so they never
     * meet in one switch.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public static final int REQUEST_ENABLE_BLUETOOTH = 1;

    // region Private Fields
    private GoogleApiClient googleApiClient;
    private RelativeLayout durationLayout;
    private TextView durationValue;
    private TextView cadenceLabel;
    private TextView cadenceValue;
    private TextView slopeValue;
    private TextView slopeLabel;
    private TextView speedValue;
    private TextView speedLabel;
    private TextView speedUnit;
    private TextView distanceUnit;
    private TextView distanceValue;
    private TextView distanceValueFraction;
    private TextView altitudeLabel;
    private TextView altitudeValue;
    private TextView heartRateLabel;
    private TextView heartRateValue;
    /**
     * Null when the device has no Bluetooth adapter. It is null-checked before use in onCreate,
     * onStop, onDestroy and discoverBluetoothDevices.
     */
    private BluetoothAdapter bluetoothAdapter;
    private FloatingActionButton startTrackingButton;
    private ImageButton stopTrackingButton;
    private GraphView graphAltitude;
    private GraphView graphHeartRate;
    private GraphView graphCadence;
    private GraphView graphSpeed;
    /**
     * Current view of each panel. Each is advanced by its toggle method and read by the matching
     * update method, and resetPanelsValue puts four of them back to their starting values.
     */
    private AltitudePanelDisplayMode altitudePanelDisplayMode;
    private CadencePanelDisplayMode cadencePanelDisplayMode;
    private HeartRatePanelDisplayMode heartRatePanelDisplayMode;
    private SlopePanelDisplayMode slopePanelDisplayMode;
    private SpeedPanelDisplayMode speedPanelMode;
    /**
     * Rolling records fed by GPS fixes and Bluetooth callbacks. The timer listener reads last()
     * from each on every tick, and resetRecords clears them all between rides.
     */
    private CadenceRecords cadenceRecords;
    private HeartRateRecords heartRateRecords;
    private LocationRecords locationRecords;
    private SlopeRecords slopeRecords;
    private SpeedRecords speedRecords;
    private AscendingElevationRecord ascendingElevationRecord;
    /**
     * Ride distance, which updateDistanceValue treats as meters by dividing it by 1000. It is
     * written by onLocationChanged when no speed sensor is connected, and by onDistanceChanged
     * otherwise.
     */
    private double distanceRecord;
    /**
     * Data behind the four graphs. Each appendData call caps its series at 900 points, and
     * resetGraphSeries empties them.
     */
    private LineGraphSeries<DataPoint> graphAltitudeSeries;
    private LineGraphSeries<DataPoint> graphHeartRateSeries;
    private LineGraphSeries<DataPoint> graphCadenceSeries;
    private LineGraphSeries<DataPoint> graphSpeedSeries;
    /**
     * Saved sensor identifiers, read once in onCreate and compared with "name - address" strings
     * in the broadcast receiver. A changed preference is only picked up when the activity is
     * created again.
     */
    private String preferredCadenceSensor;
    private String preferredHRSensor;
    /**
     * One GATT callback is shared by every sensor connection, whether it comes from the selection
     * dialog or from auto-connect. It is reset together with the records.
     */
    private MainBluetoothGattCallback bluetoothGattCallback;
    private String preferredSpeedSensor;
    /**
     * A single list adapter is shared between the device selection dialog and the ACTION_FOUND
     * handler, so devices found while the dialog is open appear in it.
     */
    private BluetoothDevicesListAdapter discoveredBluetoothDevicesAdapter;
    // endregion

    GPXTracker.OnTimerTriggerListener timerTriggerListener = new GPXTracker.OnTimerTriggerListener() {
        // The GPXTracker built in onCreate calls this on each timer tick with the waypoint to fill
        // and the seconds of tracking so far.
        @Override
        public void onTimerTriggered(Waypoint waypoint, int secondsSinceTrackingStarted) {
            // Tracking is limited to 15 minutes. At 901 seconds the ride is paused and a dialog
            // appears, while a tick at exactly 900 seconds is still recorded normally.
            if (secondsSinceTrackingStarted > 60 * 15 /*15 minutes*/) {
                pauseTracking();
                // The dialog is built inside runOnUiThread because it must be shown from the UI
                // thread. pauseTracking posts its own button changes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder
                                .setTitle(R.string.hey_wait_a_minute)
                                .setMessage(R.string.free_version_speech)
                                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens a store listing. The ride stays paused, with the
                                        // stop button visible.
                                        navigateToProAppOnStore();
                                    }
                                })
                                .setNegativeButton(R.string.nope_your_app_is_worth_nothing, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Goes through the same path as the save choice in the
                                        // stop dialog, so the ride is written and then cleared.
                                        stopTracking();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        // With both cancel routes disabled, the back key and touches outside
                        // cannot dismiss the dialog, so the user must choose one of the two
                        // buttons.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });

            } else {
                // The latest values are read once here, so the waypoint and the graphs get the
                // same snapshot for this tick.
                int currentCadenceRecord = cadenceRecords.last();
                int currentHeartRateRecord = heartRateRecords.last();
                Location currentLocationRecord = locationRecords.last();
                double currentSpeedRecord = speedRecords.last();

                // The waypoint time is the wall clock at the moment of the tick, not a time
                // derived from the elapsed seconds.
                waypoint.setTime(new Date());
                waypoint.addExtensionData("hr", currentHeartRateRecord);
                waypoint.addExtensionData("cad", currentCadenceRecord);
                waypoint.addExtensionData("speed", currentSpeedRecord);

                // Before the first GPS fix the waypoint keeps its position and elevation unset,
                // but it still carries the sensor extensions.
                if (currentLocationRecord != null) {
                    waypoint.setLatitude(currentLocationRecord.getLatitude());
                    waypoint.setLongitude(currentLocationRecord.getLongitude());
                    waypoint.setElevation(currentLocationRecord.getAltitude());
                }

                // updateDuration posts itself to the UI thread, so it can be called from whatever
                // thread runs this listener.
                updateDuration(secondsSinceTrackingStarted);
                // Start of a 900-second window. For example, 1000 seconds would give 100, but in
                // this branch the seconds never exceed 900, so the value is 0 and the graphs show
                // the whole ride.
                int minX = Math.max(0, secondsSinceTrackingStarted - 60 * 15);

                //region GRAPHS
                if (App.isGPSConnected && currentLocationRecord != null) {
                    graphAltitude.getViewport().setMinX(minX);
                    graphAltitude.getViewport().setMaxX(secondsSinceTrackingStarted);
                    // The true argument scrolls the graph to the newest point, and 900 is the
                    // largest number of points kept, so the oldest point is dropped past that.
                    graphAltitudeSeries.appendData(new DataPoint(secondsSinceTrackingStarted, (int) currentLocationRecord.getAltitude()), true, 60 * 15);
                }
                // Cadence is plotted only while a cadence sensor is flagged as connected, so its
                // graph stays empty otherwise.
                if (App.isCadenceSensorConnected) {
                    graphCadence.getViewport().setMinX(minX);
                    graphCadence.getViewport().setMaxX(secondsSinceTrackingStarted);
                    graphCadenceSeries.appendData(new DataPoint(secondsSinceTrackingStarted, currentCadenceRecord), true, 60 * 15);
                }
                // Speed is plotted when either source is available, because speedRecords is fed by
                // GPS or by the speed sensor, depending on which is connected.
                if (App.isGPSConnected || App.isSpeedSensorConnected) {
                    graphSpeed.getViewport().setMinX(minX);
                    graphSpeed.getViewport().setMaxX(secondsSinceTrackingStarted);
                    graphSpeedSeries.appendData(new DataPoint(secondsSinceTrackingStarted, currentSpeedRecord), true, 60 * 15);
                }
                // Heart rate is plotted only while a heart rate sensor is connected.
                if (App.isHeartRateSensorConnected) {
                    graphHeartRate.getViewport().setMinX(minX);
                    graphHeartRate.getViewport().setMaxX(secondsSinceTrackingStarted);
                    graphHeartRateSeries.appendData(new DataPoint(secondsSinceTrackingStarted, currentHeartRateRecord), true, 60 * 15);
                }
                //endregion
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // App.init runs right after the layout is set, before App.isGPSEnabled is read below, so
        // the flag reflects the stored settings.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //region Do Not Turn Screen Off
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //endregion

        //region Init Application Context & Preferences
        App.init(this);
        //endregion

        //region Google APIs
        // Create a GoogleApiClient instance
        if (App.isGPSEnabled && googleApiClient == null) {
            // The Play services client is built only when GPS is enabled in the settings.
            // connect() returns at once, and the outcome arrives in onConnected or
            // onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        }
        //endregion

        //region Start Bluetooth Discovery
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, the app runs without Bluetooth: no enable prompt and no discovery.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // Asks the user to turn Bluetooth on. The answer comes back in onActivityResult
                // under REQUEST_ENABLE_BLUETOOTH.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            }

            // Discovery is started even while the enable prompt is pending. onActivityResult
            // starts it again once Bluetooth is on.
            bluetoothAdapter.startDiscovery();
        }
        //endregion

        //region Init records
        ascendingElevationRecord = new AscendingElevationRecord();
        // The records are created here, before the GPXTracker that takes timerTriggerListener,
        // because every tick reads them.
        cadenceRecords = new CadenceRecords();
        heartRateRecords = new HeartRateRecords();
        locationRecords = new LocationRecords();
        slopeRecords = new SlopeRecords();
        speedRecords = new SpeedRecords();
        //endregion

        //region Init Panels Display Modes
        altitudePanelDisplayMode = AltitudePanelDisplayMode.ALTITUDE;
        // These starting modes are the same values that resetPanelsValue restores, so a fresh
        // screen and a reset screen look alike.
        cadencePanelDisplayMode = CadencePanelDisplayMode.INSTANTANEOUS;
        slopePanelDisplayMode = SlopePanelDisplayMode.INSTANTANEOUS;
        heartRatePanelDisplayMode = HeartRatePanelDisplayMode.INSTANTANEOUS;
        speedPanelMode = SpeedPanelDisplayMode.INSTANTANEOUS;
        //endregion

        //region Init GPX Tracker
        App.gpxTracker = new GPXTracker(getFilesDir(), timerTriggerListener);
        //endregion

        //region Register BroadcastReceiver from Bluetooth Service
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves two sources: system broadcasts for found devices and finished
        // discovery, and the local "yoopi" action. It is registered with both managers, so
        // onDestroy has to unregister it from both.
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(broadcastReceiver, bluetoothFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("yoopi"));
        //endregion

        //region Init Main Toolbar / Drawer Menu
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. syncState draws the icon for
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps go to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        //endregion

        //region Data Panels
        durationLayout = findViewById(R.id.durationLayout);
        durationValue = findViewById(R.id.durationValue);

        altitudeLabel = findViewById(R.id.altitudeLabel);
        altitudeValue = findViewById(R.id.altitudeValue);

        speedLabel = findViewById(R.id.speedLabel);
        speedValue = findViewById(R.id.speedValue);
        speedUnit = findViewById(R.id.speedUnit);
        distanceUnit = findViewById(R.id.distanceUnit);
        distanceValue = findViewById(R.id.distanceValue);
        distanceValueFraction = findViewById(R.id.distanceValueFraction);

        // For slope, the whole panel carries the listeners. The other panels attach them to their
        // label and value views.
        LinearLayout slopePanel = findViewById(R.id.slopePanel);
        slopeLabel = findViewById(R.id.slopeLabel);
        slopeValue = findViewById(R.id.slopeValue);

        cadenceLabel = findViewById(R.id.cadenceLabel);
        cadenceValue = findViewById(R.id.cadenceValue);

        heartRateLabel = findViewById(R.id.heartRateLabel);
        heartRateValue = findViewById(R.id.heartRateValue);
        //endregion

        //region Init Buttons
        startTrackingButton = findViewById(R.id.startTrackingButton);
        stopTrackingButton = findViewById(R.id.stopTrackingButton);
        //endregion

        //region Init Graphs
        graphAltitude = findViewById(R.id.graphAltitude);
        graphHeartRate = findViewById(R.id.graphHeartRate);
        graphCadence = findViewById(R.id.graphCadence);
        graphSpeed = findViewById(R.id.graphSpeed);

        // Only the altitude series is filled below its line. The others are plain colored lines.
        graphAltitudeSeries = new LineGraphSeries<>();
        graphAltitudeSeries.setColor(Color.parseColor("#eeeeee"));
        graphAltitudeSeries.setDrawBackground(true);
        graphAltitudeSeries.setBackgroundColor(Color.parseColor("#eeeeee"));

        graphCadenceSeries = new LineGraphSeries<>();
        graphCadenceSeries.setColor(Color.parseColor("#add8e6"));

        graphSpeedSeries = new LineGraphSeries<>();
        graphSpeedSeries.setColor(Color.parseColor("#98fb98"));

        graphHeartRateSeries = new LineGraphSeries<>();
        graphHeartRateSeries.setColor(Color.parseColor("#ff8080"));

        // Each graph gets the same setup. The X bounds are manual so the timer tick can slide the
        // viewport, and labels and grid lines are hidden to keep the graph as a background strip.
        graphAltitude.addSeries(graphAltitudeSeries);
        graphAltitude.setTitleColor(ActivityCompat.getColor(this, android.R.color.tab_indicator_text));
        graphAltitude.getViewport().setMinX(0.0);
        graphAltitude.getViewport().setMinY(0.0);
        // Altitude, heart rate and cadence share a fixed 0 to 240 Y range. Speed uses 0 to 100
        // below.
        graphAltitude.getViewport().setMaxY(240.0);
        graphAltitude.getViewport().setXAxisBoundsManual(true);
        graphAltitude.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphAltitude.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graphAltitude.getGridLabelRenderer().setHighlightZeroLines(false);
        graphAltitude.getGridLabelRenderer().setGridColor(Color.TRANSPARENT);

        graphHeartRate.addSeries(graphHeartRateSeries);
        graphHeartRate.setTitleColor(ActivityCompat.getColor(this, android.R.color.tab_indicator_text));
        graphHeartRate.getViewport().setMinX(0.0);
        graphHeartRate.getViewport().setMinY(0.0);
        graphHeartRate.getViewport().setMaxY(240.0);
        graphHeartRate.getViewport().setXAxisBoundsManual(true);
        graphHeartRate.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphHeartRate.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graphHeartRate.getGridLabelRenderer().setHighlightZeroLines(false);
        graphHeartRate.getGridLabelRenderer().setGridColor(Color.TRANSPARENT);

        graphCadence.addSeries(graphCadenceSeries);
        graphCadence.setTitleColor(ActivityCompat.getColor(this, android.R.color.tab_indicator_text));
        graphCadence.getViewport().setMinX(0.0);
        graphCadence.getViewport().setMinY(0.0);
        graphCadence.getViewport().setMaxY(240.0);
        graphCadence.getViewport().setXAxisBoundsManual(true);
        graphCadence.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphCadence.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graphCadence.getGridLabelRenderer().setHighlightZeroLines(false);
        graphCadence.getGridLabelRenderer().setGridColor(Color.TRANSPARENT);

        graphSpeed.addSeries(graphSpeedSeries);
        graphSpeed.setTitleColor(ActivityCompat.getColor(this, android.R.color.tab_indicator_text));
        graphSpeed.getViewport().setMinX(0.0);
        graphSpeed.getViewport().setMinY(0.0);
        graphSpeed.getViewport().setMaxY(100.0);
        graphSpeed.getViewport().setXAxisBoundsManual(true);
        graphSpeed.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphSpeed.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graphSpeed.getGridLabelRenderer().setHighlightZeroLines(false);
        graphSpeed.getGridLabelRenderer().setGridColor(Color.TRANSPARENT);
        // The speed graph alone turns off rounding of its axis labels and sets a color for its
        // horizontal labels.
        graphSpeed.getGridLabelRenderer().setHumanRounding(false);
        graphSpeed.getGridLabelRenderer().setHorizontalLabelsColor(ActivityCompat.getColor(this, android.R.color.tab_indicator_text));
        //endregion

        //region Start / Pause / Stop Buttons
        durationLayout.setVisibility(View.GONE);
        stopTrackingButton.setVisibility(View.GONE);

        // One button drives three transitions, chosen by the tracker state: a running ride is
        // paused, a paused ride is resumed, and a stopped tracker starts a new ride.
        startTrackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                durationLayout.setVisibility(View.VISIBLE);

                switch (App.gpxTracker.getState()) {
                    case STARTED:
                        pauseTracking();
                        break;
                    case PAUSED:
                        resumeTracking();
                        break;
                    case STOPPED:
                        startTracking();
                        break;
                }
            }
        });

        // This button is shown only by pauseTracking and hidden by startTracking and
        // resumeTracking, so the dialog can only open on a paused ride.
        stopTrackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.what_do_you_want_to_do)
                        .setPositiveButton(R.string.save_activity, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saves through stopTracking. If the file cannot be written, the
                                // ride stays paused and the dialog can be used again.
                                stopTracking();
                            }
                        })
                        .setNegativeButton(R.string.reset_activity, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Discards the ride: no file is written.
                                App.gpxTracker.delete();
                                // After the tracker data is deleted, the screen is cleared the
                                // same way a new ride would clear it.
                                reset();
                                durationLayout.setVisibility(View.GONE);
                            }
                        })
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Closes the dialog with no change, leaving the ride paused.
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        });
        //endregion

        //region Panels Click Listeners
        cadenceLabel.setOnClickListener(cadencePanelClickListener);
        cadenceLabel.setOnLongClickListener(cadencePanelLongClickListener);
        cadenceValue.setOnClickListener(cadencePanelClickListener);
        cadenceValue.setOnLongClickListener(cadencePanelLongClickListener);
        heartRateLabel.setOnClickListener(heartRatePanelClickListener);
        heartRateLabel.setOnLongClickListener(heartRatePanelLongClickListener);
        heartRateValue.setOnClickListener(heartRatePanelClickListener);
        heartRateValue.setOnLongClickListener(heartRatePanelLongClickListener);
        altitudeLabel.setOnClickListener(altitudePanelClickListener);
        altitudeLabel.setOnLongClickListener(altitudePanelLongClickListener);
        altitudeValue.setOnClickListener(altitudePanelClickListener);
        altitudeValue.setOnLongClickListener(altitudePanelLongClickListener);
        speedLabel.setOnClickListener(speedPanelClickListener);
        speedLabel.setOnLongClickListener(speedPanelLongClickListener);
        speedValue.setOnClickListener(speedPanelClickListener);
        speedValue.setOnLongClickListener(speedPanelLongClickListener);

        slopePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slope view only cycles while a ride is running. Before that, a tap only
                // shows a toast.
                if (App.gpxTracker.isStarted()) {
                    toggleSlopeDisplayMode();
                    updateSlopeDisplayValue();
                } else {
                    Toast.makeText(MainActivity.this, "TODO", Toast.LENGTH_SHORT).show();
                }
            }
        });
        slopePanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                if (App.gpxTracker.isStarted()) {
                    Toast.makeText(MainActivity.this, "TODO", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "TODO", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //endregion

        //region Init Bluetooth Device Handler
        bluetoothGattCallback = new MainBluetoothGattCallback(this);
        // The callback gets this activity, and the public on...Changed and updateLabelState
        // methods accept values from outside the UI thread.
        preferredCadenceSensor = SharedPreferencesHelper.getPreferredCadenceSensor(this);
        preferredHRSensor = SharedPreferencesHelper.getPreferredHeartRateSensor(this);
        preferredSpeedSensor = SharedPreferencesHelper.getPreferredSpeedSensor(this);
        // The list adapter is only assigned here, at the end of onCreate. The receiver registered
        // earlier checks it for null before use.
        discoveredBluetoothDevicesAdapter = new BluetoothDevicesListAdapter();
        //endregion Init Bluetooth Device Handler
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible again, for example after returning from
        // SettingsActivity. This picks up a changed measurement system and the graphs setting.
        updateSpeedValue();
        updateSpeedUnit();
        updateDistanceUnit();

        // Graph visibility follows App.isGraphsEnabled each time the screen becomes visible. Data
        // is still appended to hidden graphs by the timer listener.
        int graphsVisibility = App.isGraphsEnabled ? View.VISIBLE : View.GONE;
        graphAltitude.setVisibility(graphsVisibility);
        graphHeartRate.setVisibility(graphsVisibility);
        graphCadence.setVisibility(graphsVisibility);
        graphSpeed.setVisibility(graphsVisibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {

        // Discovery is cancelled while the screen is hidden. onStart does not restart it; a long
        // press on a sensor panel does, through discoverBluetoothDevices.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The GPS flag is cleared together with the disconnect, so the shared App state no longer
        // reports a connection.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            App.isGPSConnected = false;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

        // Unregister broadcast listeners
        unregisterReceiver(broadcastReceiver);
        // The second unregistration pairs with the local registration in onCreate. The line above
        // pairs with the system one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is handled here. Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.bluetooth_enabled, Toast.LENGTH_SHORT).show();
                    // The discovery requested while Bluetooth was off found nothing.
                    bluetoothAdapter.startDiscovery();
                } else {
                    Toast.makeText(this, R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The task is sent to the background instead of finishing the activity, so the activity
        // keeps its tracker and records while the user is away.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu. onOptionsItemSelected adds no handling of its own and leaves
        // every item to the superclass.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Each recognised drawer item opens its own screen with a plain intent. Other ids just
        // close the drawer.
        int id = item.getItemId();

        if (id == R.id.nav_manage) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_activities) {
            startActivity(new Intent(this, ActivitiesActivity.class));
        } else if (id == R.id.nav_breathing_rate) {
            startActivity(new Intent(this, BreathingRateTrackingActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed for every item, recognised or not, and returning true marks the
        // item as handled.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The GPS flag is set before GPS updates start. The speed and altitude labels are colored
        // to show that their source is live.
        App.isGPSConnected = true;
        updateLabelState(R.id.speedLabel, true, R.color.wallet_holo_blue_light);
        updateLabelState(R.id.altitudeLabel, true, R.color.wallet_holo_blue_light);
        // Despite its name, getLastLocation subscribes to continuous GPS updates and does not read
        // a single cached fix.
        this.getLastLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // An empty result array, which Android gives for an interrupted request, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLastLocation();
                }
                break;
        }
    }

    private void getLastLocation() {
        // If the permission is missing, a request is started. The code still goes on to try the
        // subscription.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. If the user grants it, onRequestPermissionsResult calls
            // this method again.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A minimum time of 0 and a minimum distance of 0 ask for every GPS fix. Without the
            // permission the call throws SecurityException, which is only logged, and the grant
            // path retries later.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Every fix is stored, even when a Bluetooth sensor supplies speed, because altitude,
            // slope and the waypoint position come from locationRecords.
            locationRecords.add(location);

            // GPS speed and distance are used only when no speed sensor is connected.
            // onCyclingSpeedChanged covers the opposite case, so the two sources never feed
            // speedRecords together.
            if (!App.isSpeedSensorConnected) {
                speedRecords.add(locationRecords.getSpeed());
                distanceRecord = locationRecords.getDistance();
                updateSpeedValue();
                updateDistanceValue();
            }

            // Fixes without altitude update neither the climb total nor the slope, so
            // altitude-less fixes cannot skew them.
            if (location.hasAltitude()) {
                ascendingElevationRecord.update((int) location.getAltitude());
                slopeRecords.add(locationRecords.getSlope());
                updateAltitudeValue();
                updateSlopeDisplayValue();
            }
        }
    }

    /**
     * Public entry for distance from outside the GPS path. It posts to the UI thread and replaces
     * distanceRecord outright instead of adding to it.
     */
    public void onDistanceChanged(final double distance) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                distanceRecord = distance;
                updateDistanceValue();
            }
        });
    }

    /**
     * Speeds in km/h are dropped unless the speed sensor flag is set, which keeps them from mixing
     * with GPS speeds in speedRecords.
     */
    public void onCyclingSpeedChanged(final double kilometersPerHour) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (App.isSpeedSensorConnected) {
                    speedRecords.add(kilometersPerHour);
                    updateSpeedValue();
                }
            }
        });
    }

    /**
     * Cadence values are always recorded, with no flag check, and then shown according to the
     * current cadence mode.
     */
    public void onCrankRevolutionsChanged(final int crankRevolutionsPerMinute) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cadenceRecords.add(crankRevolutionsPerMinute);
                updateCadenceValue();
            }
        });
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Modes cycle INSTANTANEOUS to AVERAGE to MAX and back. Callers follow each toggle with
     * updateHeartRateValue so the label and value match the new mode.
     */
    private void toggleHeartRateDisplayMode() {
        switch (heartRatePanelDisplayMode) {
            case INSTANTANEOUS:
                heartRatePanelDisplayMode = HeartRatePanelDisplayMode.AVERAGE;
                break;
            case AVERAGE:
                heartRatePanelDisplayMode = HeartRatePanelDisplayMode.MAX;
                break;
            case MAX:
                heartRatePanelDisplayMode = HeartRatePanelDisplayMode.INSTANTANEOUS;
                break;
        }
    }

    /**
     * A 0 reading shows as "--" in the instantaneous and average views. The max view prints the
     * number as is, so it can show "0".
     */
    private void updateHeartRateValue() {
        switch (heartRatePanelDisplayMode) {
            case INSTANTANEOUS:
                int heartRate = heartRateRecords.last();
                heartRateLabel.setText(R.string.hr);
                heartRateValue.setText(heartRate == 0 ? "--" : String.valueOf(heartRate));
                break;
            case AVERAGE:
                int average = heartRateRecords.average();
                heartRateLabel.setText(R.string.hr_avg);
                heartRateValue.setText(average == 0 ? "--" : String.valueOf(average));
                break;
            case MAX:
                heartRateLabel.setText(R.string.hr_max);
                heartRateValue.setText(String.valueOf(heartRateRecords.max()));
                break;
        }
    }

    /**
     * Same three-step cycle as the heart rate panel.
     */
    private void toggleCadenceDisplayMode() {
        switch (cadencePanelDisplayMode) {
            case INSTANTANEOUS:
                cadencePanelDisplayMode = CadencePanelDisplayMode.AVERAGE;
                break;
            case AVERAGE:
                cadencePanelDisplayMode = CadencePanelDisplayMode.MAX;
                break;
            case MAX:
                cadencePanelDisplayMode = CadencePanelDisplayMode.INSTANTANEOUS;
                break;
        }
    }

    /**
     * Every cadence view shows "--" for 0, so no value is displayed before the first pedal reading
     * arrives.
     */
    private void updateCadenceValue() {
        switch (cadencePanelDisplayMode) {
            case INSTANTANEOUS:
                int cadence = cadenceRecords.last();
                cadenceLabel.setText(R.string.cadence);
                cadenceValue.setText(cadence == 0 ? "--" : String.valueOf(cadence));
                break;
            case AVERAGE:
                int average = cadenceRecords.average();
                cadenceLabel.setText(R.string.cadence_avg);
                cadenceValue.setText(average == 0 ? "--" : String.valueOf(average));
                break;
            case MAX:
                int max = cadenceRecords.max();
                cadenceLabel.setText(R.string.cadence_max);
                cadenceValue.setText(max == 0 ? "--" : String.valueOf(max));
                break;
        }
    }

    /**
     * The cycle order is ALTITUDE, MAX, ASCENDING_ELEVATION, which differs from the enum's
     * declaration order. It is set by this switch, not by ordinal.
     */
    private void toggleAltitudeDisplayMode() {
        switch (altitudePanelDisplayMode) {
            case ALTITUDE:
                altitudePanelDisplayMode = AltitudePanelDisplayMode.MAX;
                break;
            case MAX:
                altitudePanelDisplayMode = AltitudePanelDisplayMode.ASCENDING_ELEVATION;
                break;
            case ASCENDING_ELEVATION:
                altitudePanelDisplayMode = AltitudePanelDisplayMode.ALTITUDE;
                break;
        }
    }

    /**
     * The ALTITUDE view shows "--" when there is no fix yet or the last fix has no altitude. It
     * otherwise shows whole units.
     */
    private void updateAltitudeValue() {
        switch (altitudePanelDisplayMode) {
            case ALTITUDE:
                altitudeLabel.setText(R.string.altitude);
                Location location = locationRecords.last();

                if (location == null || !location.hasAltitude()) {
                    altitudeValue.setText("--");
                } else {
                    altitudeValue.setText(String.valueOf((int) location.getAltitude()));
                }
                break;
            case MAX:
                altitudeLabel.setText(R.string.altitude_max);
                altitudeValue.setText(String.valueOf(locationRecords.getMaxAltitude()));

                break;
            case ASCENDING_ELEVATION:
                altitudeLabel.setText(R.string.d_plus);
                altitudeValue.setText(String.valueOf(ascendingElevationRecord.getRecord()));
                break;
        }
    }

    /**
     * Same three-step cycle as the other panels. Slope is not part of resetPanelsValue, so its
     * mode carries over between rides.
     */
    private void toggleSlopeDisplayMode() {
        switch (slopePanelDisplayMode) {
            case INSTANTANEOUS:
                slopePanelDisplayMode = SlopePanelDisplayMode.AVERAGE;
                break;
            case AVERAGE:
                slopePanelDisplayMode = SlopePanelDisplayMode.MAX;
                break;
            case MAX:
                slopePanelDisplayMode = SlopePanelDisplayMode.INSTANTANEOUS;
                break;
        }
    }

    /**
     * Slope values are printed as returned, with no placeholder for zero.
     */
    private void updateSlopeDisplayValue() {
        switch (slopePanelDisplayMode) {
            case INSTANTANEOUS:
                slopeLabel.setText(R.string.slope);
                slopeValue.setText(String.valueOf(slopeRecords.last()));
                break;
            case AVERAGE:
                slopeLabel.setText(R.string.slope_avg);
                slopeValue.setText(String.valueOf(slopeRecords.average()));
                break;
            case MAX:
                slopeLabel.setText(R.string.slope_max);
                slopeValue.setText(String.valueOf(slopeRecords.max()));
                break;
        }
    }

    private void toggleSpeedDisplayMode() {
        switch (speedPanelMode) {
            case INSTANTANEOUS:
                speedPanelMode = SpeedPanelDisplayMode.AVERAGE;
                break;
            case AVERAGE:
                speedPanelMode = SpeedPanelDisplayMode.MAX;
                break;
            case MAX:
                speedPanelMode = SpeedPanelDisplayMode.INSTANTANEOUS;
                break;
        }
    }

    /**
     * Speeds are converted to the chosen unit system and then truncated. For example, 25.9 km/h
     * shows as 25 in metric, and about 16.09 mph shows as 16 in imperial. A result of 0 shows
     * "--".
     */
    private void updateSpeedValue() {
        switch (speedPanelMode) {
            case INSTANTANEOUS:
                int speed = (int) convertSpeed(speedRecords.last());
                speedLabel.setText(R.string.speed);
                speedValue.setText(speed == 0 ? "--" : String.valueOf(speed));
                break;
            case AVERAGE:
                int average = (int) convertSpeed(speedRecords.average());
                speedLabel.setText(R.string.speed_avg);
                speedValue.setText(average == 0 ? "--" : String.valueOf(average));
                break;
            case MAX:
                int max = (int) convertSpeed(speedRecords.max());
                speedLabel.setText(R.string.speed_max);
                speedValue.setText(max == 0 ? "--" : String.valueOf(max));
                break;
        }
    }

    /**
     * The unit label is read from preferences on each call. Any value other than imperial falls to
     * km/h.
     */
    private void updateSpeedUnit() {
        switch (SharedPreferencesHelper.getMeasurementSystem(this)) {
            case App.MEASUREMENT_SYSTEM_IMPERIAL:
                speedUnit.setText(R.string.mph);
                break;
            case App.MEASUREMENT_SYSTEM_METRICS:
            default:
                speedUnit.setText(R.string.kmh);
                break;
        }
    }

    /**
     * convertSpeed is reused for distance because kilometers to miles uses the same factor as km/h
     * to mph. For example, 12345 m gives 12.345 km, so the whole part shown is "12", and the
     * fraction view gets MathUtils.fractionalPart(distance, 1).
     */
    private void updateDistanceValue() {
        double distance = convertSpeed(this.distanceRecord / 1000d);
        distanceValue.setText(String.valueOf((int) distance));
        distanceValueFraction.setText(String.valueOf(MathUtils.fractionalPart(distance, 1)));
    }

    /**
     * Mirrors updateSpeedUnit, so the speed and distance units always come from the same
     * preference.
     */
    private void updateDistanceUnit() {
        switch (SharedPreferencesHelper.getMeasurementSystem(this)) {
            case App.MEASUREMENT_SYSTEM_IMPERIAL:
                distanceUnit.setText(R.string.mi);
                break;
            case App.MEASUREMENT_SYSTEM_METRICS:
            default:
                distanceUnit.setText(R.string.km);
                break;
        }
    }

    /**
     * Four panels return to their first mode and redraw from the records. After resetRecords,
     * those records are empty.
     */
    private void resetPanelsValue() {
        altitudePanelDisplayMode = AltitudePanelDisplayMode.ALTITUDE;
        this.updateAltitudeValue();
        cadencePanelDisplayMode = CadencePanelDisplayMode.INSTANTANEOUS;
        this.updateCadenceValue();
        heartRatePanelDisplayMode = HeartRatePanelDisplayMode.INSTANTANEOUS;
        this.updateHeartRateValue();
        speedPanelMode = SpeedPanelDisplayMode.INSTANTANEOUS;
        this.updateSpeedValue();
    }

    /**
     * The GATT callback is reset along with the records. distanceRecord is zeroed here because it
     * is a plain field, not a record object.
     */
    private void resetRecords() {
        cadenceRecords.reset();
        heartRateRecords.reset();
        locationRecords.reset();
        slopeRecords.reset();
        speedRecords.reset();
        ascendingElevationRecord.reset();
        distanceRecord = 0d;

        bluetoothGattCallback.reset();
    }

    private void resetGraphSeries() {
        graphAltitudeSeries.resetData(new DataPoint[0]);
        graphHeartRateSeries.resetData(new DataPoint[0]);
        graphCadenceSeries.resetData(new DataPoint[0]);
        graphSpeedSeries.resetData(new DataPoint[0]);
    }

    /**
     * Records are cleared first so the panel and distance redraws that follow read empty data.
     * updateDuration(0) shows "00:00:00".
     */
    private void reset() {
        resetRecords();
        resetPanelsValue();
        resetGraphSeries();
        updateDuration(0);
        updateDistanceValue();
    }

    /**
     * The list is emptied before the dialog opens, so it only shows devices found by this
     * discovery run. Duplicates are filtered in the receiver.
     */
    private void discoverBluetoothDevices() {
        discoveredBluetoothDevicesAdapter.clear();

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.select_device)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setAdapter(discoveredBluetoothDevicesAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row's position indexes the same adapter that the receiver
                        // fills.
                        BluetoothDevice device = discoveredBluetoothDevicesAdapter.getItem(which);
                        Toast.makeText(MainActivity.this, getString(R.string.connecting_to_device, device.getName()), Toast.LENGTH_SHORT).show();
                        // The false argument asks for a direct connection rather than background
                        // auto-connect. Results arrive in the shared bluetoothGattCallback.
                        device.connectGatt(MainActivity.this, false, bluetoothGattCallback);
                    }
                })
                .show();

        // Discovery is started after the dialog is shown. ACTION_FOUND broadcasts fill the list
        // while it is open. Without Bluetooth the list stays empty.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Like the other sensor entry points, it posts to the UI thread, because the record and the
     * text view are only touched there.
     */
    public void onHeartRateChanged(final int value) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartRateRecords.add(value);
                updateHeartRateValue();
            }
        });
    }

    /**
     * Reset comes first so the new ride starts from empty records and graphs before the tracker
     * starts ticking.
     */
    private void startTracking() {
        reset();
        App.gpxTracker.start();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startTrackingButton.setImageResource(android.R.drawable.ic_media_pause);
                stopTrackingButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The tracker is paused first. The UI then shows the play icon and reveals the stop button,
     * which opens the save or reset dialog.
     */
    private void pauseTracking() {
        App.gpxTracker.pause();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startTrackingButton.setImageResource(android.R.drawable.ic_media_play);
                stopTrackingButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverses pauseTracking's UI change without touching the records, so the averages and
     * maximums carry on across the pause.
     */
    private void resumeTracking() {
        App.gpxTracker.resume();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startTrackingButton.setImageResource(android.R.drawable.ic_media_pause);
                stopTrackingButton.setVisibility(View.GONE);
            }
        });
    }

    private void stopTracking() {
        // The tracker is stopped before the records are cleared, so no tick can read half-reset
        // records. A ride that could not be written stays paused, so saving can be tried again.
        if (!App.gpxTracker.stop()) {
            Toast.makeText(this, R.string.ride_not_saved, Toast.LENGTH_LONG).show();
            return;
        }

        // The screen is reset only after a successful stop. The failure branch above leaves every
        // record in place.
        reset();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                durationLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * For example, 3725 seconds gives h = 1, m = 2 and s = 5, which shows "01:02:05". %02d is a
     * minimum width, so 100 hours or more prints three digits.
     */
    private void updateDuration(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int h = seconds / 3600;
                int m = (seconds % 3600) / 60;
                int s = seconds % 60;
                durationValue.setText(String.format("%02d:%02d:%02d", h, m, s));
            }
        });
    }

    /**
     * Uses colorAccent as the active color. Inactive labels always get tab_indicator_text.
     */
    public void updateLabelState(final int id, final boolean isActive) {
        updateLabelState(id, isActive, R.color.colorAccent);
    }

    public void updateLabelState(final int id, final boolean isActive, final int activeColor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label is found by id on the UI thread, so this works for any TextView in the
                // layout.
                TextView label = findViewById(id);
                label.setTextColor(ContextCompat.getColor(MainActivity.this, isActive ? activeColor : android.R.color.tab_indicator_text));
            }
        });
    }

    /**
     * There is no default branch, so any measurement system other than imperial returns the value
     * unchanged, just as metric does.
     */
    private double convertSpeed(double kilometersPerHour) {
        double theValue = kilometersPerHour;

        switch (SharedPreferencesHelper.getMeasurementSystem(this)) {
            case App.MEASUREMENT_SYSTEM_IMPERIAL:
                theValue = MetricUtils.kilometersToMiles(theValue);
                break;
            case App.MEASUREMENT_SYSTEM_METRICS:
                // Do nothing
                break;
        }

        return theValue;
    }

    /* region OnClickListeners */

    private View.OnClickListener cadencePanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on an unconnected cadence panel only shows the long-press hint. Modes cycle
            // only once a sensor is connected and a ride is running.
            if (!App.isCadenceSensorConnected) {
                Toast.makeText(MainActivity.this, R.string.long_press_to_connect_bt_sensor, Toast.LENGTH_SHORT).show();
            } else if (App.gpxTracker.isStarted()) {
                toggleCadenceDisplayMode();
                updateCadenceValue();
            }
        }
    };

    private View.OnLongClickListener cadencePanelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            // Discovery is offered only while no cadence sensor is connected. The press is
            // consumed either way.
            if (!App.isCadenceSensorConnected) {
                discoverBluetoothDevices();
            }

            return true;
        }
    };

    private View.OnClickListener heartRatePanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same rule as the cadence panel: hint when no sensor is connected, and cycle only
            // during a ride.
            if (!App.isHeartRateSensorConnected) {
                Toast.makeText(MainActivity.this, R.string.long_press_to_connect_bt_sensor, Toast.LENGTH_SHORT).show();
            } else if (App.gpxTracker.isStarted()) {
                toggleHeartRateDisplayMode();
                updateHeartRateValue();
            }
        }
    };

    private View.OnLongClickListener heartRatePanelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            // Opens the shared device dialog. The device list is not filtered by sensor type.
            if (!App.isHeartRateSensorConnected) {
                discoverBluetoothDevices();
            }

            return true;
        }
    };

    private View.OnClickListener altitudePanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Altitude has no sensor check, because its data comes only from GPS.
            if (App.gpxTracker.isStarted()) {
                toggleAltitudeDisplayMode();
                updateAltitudeValue();
            }
        }
    };

    private View.OnLongClickListener altitudePanelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Consume the long press without any action
            return true;
        }
    };

    private View.OnClickListener speedPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The ride check comes before the sensor check, so speed views cycle during a ride
            // even with GPS alone. The hint appears only outside a ride when no sensor is
            // connected.
            if (App.gpxTracker.isStarted()) {
                toggleSpeedDisplayMode();
                updateSpeedValue();
            } else if (!App.isSpeedSensorConnected) {
                Toast.makeText(MainActivity.this, R.string.long_press_to_connect_bt_sensor, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnLongClickListener speedPanelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            // Opens the device dialog only while no speed sensor is connected.
            if (!App.isSpeedSensorConnected) {
                discoverBluetoothDevices();
            }

            return true;
        }
    };

    /* endregion OnClickListeners */

    private void navigateToProAppOnStore() {
        // Tries the market: scheme first. If no app handles it, ActivityNotFoundException falls
        // back to the https listing in a browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyrevik.ceeclo.free.pro")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyrevik.ceeclo.free.pro")));
        }
    }

    // BroadcastReceiver for Bluetooth discovery and local "yoopi" events
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Handles both the system Bluetooth broadcasts and the local action, by matching on the
        // intent's action string.
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "yoopi":
                    Toast.makeText(MainActivity.this, "yoopi", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothDevice.ACTION_FOUND: {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Skip devices that are already listed
                    if (discoveredBluetoothDevicesAdapter != null && !discoveredBluetoothDevicesAdapter.hasDevice(device)) {
                        // Add the device to the adapter shown in the device selection dialog
                        discoveredBluetoothDevicesAdapter.addDevice(device);

                        // This "name - address" string must match the saved preference strings
                        // exactly for auto-connect to happen.
                        String deviceDescription = device.getName() + " - " + device.getAddress();

                        // Auto-connect to preferred sensors
                        if (deviceDescription.equals(preferredHRSensor) || deviceDescription.equals(preferredSpeedSensor) || deviceDescription.equals(preferredCadenceSensor)) {
                            // Each newly listed device matching any of the three saved sensors is
                            // connected right away, with the same callback the dialog uses.
                            device.connectGatt(MainActivity.this, false, bluetoothGattCallback);
                        }
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Only a toast is shown. Discovery is not restarted here.
                    Toast.makeText(MainActivity.this, "Discovery finished.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Speed panel views, cycled by toggleSpeedDisplayMode.
     */
    private enum SpeedPanelDisplayMode {
        INSTANTANEOUS,
        AVERAGE,
        MAX
    }

    /**
     * Heart rate panel views, cycled by toggleHeartRateDisplayMode.
     */
    private enum HeartRatePanelDisplayMode {
        INSTANTANEOUS,
        AVERAGE,
        MAX
    }

    /**
     * Cadence panel views, cycled by toggleCadenceDisplayMode.
     */
    private enum CadencePanelDisplayMode {
        INSTANTANEOUS,
        AVERAGE,
        MAX
    }

    /**
     * Slope panel views, cycled by toggleSlopeDisplayMode.
     */
    private enum SlopePanelDisplayMode {
        INSTANTANEOUS,
        AVERAGE,
        MAX
    }

    /**
     * Altitude panel views. The cycle order in toggleAltitudeDisplayMode does not follow this
     * declaration order.
     */
    private enum AltitudePanelDisplayMode {
        ALTITUDE,
        ASCENDING_ELEVATION,
        MAX
    }

}
