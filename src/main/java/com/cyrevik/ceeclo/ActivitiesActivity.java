package com.cyrevik.ceeclo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Lists the saved rides: the GPX files that GPXTracker.stop() writes into the files dir.
 */
public class ActivitiesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);

        String[] rides = getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("ride-") && name.endsWith(".gpx");
            }
        });
        // The names carry their date, so the newest ride comes last.
        Arrays.sort(rides);

        ListView activitiesList = findViewById(R.id.activitiesList);
        activitiesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rides));
    }
}
