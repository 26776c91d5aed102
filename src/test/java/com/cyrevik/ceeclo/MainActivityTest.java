/*
 * Launches the main screen and checks its starting state: the toolbar title, placeholder values
 * for every metric with km/h as the speed unit, the duration and stop controls hidden, and the
 * speed graph shown. It also checks the keep-screen-on window flag. Finally it checks that back
 * moves the task to the background instead of finishing the activity.
 */
package com.cyrevik.ceeclo;

import static com.cyrevik.ceeclo.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsTheDashboardAndKeepsTheScreenOn() {
        MainActivity activity = Host.launch().get();

        assertEquals("Cycling Computer", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("--", text(activity, R.id.speedValue));
        assertEquals("km/h", text(activity, R.id.speedUnit));
        assertEquals("--", text(activity, R.id.altitudeValue));
        assertEquals("--", text(activity, R.id.cadenceValue));
        assertEquals("--", text(activity, R.id.heartRateValue));
        assertEquals(View.GONE, activity.findViewById(R.id.durationLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stopTrackingButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.graphSpeed).getVisibility());
        // The flag lives in the window's layout params, so it is read with a bit test.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // onBackPressed is called directly; the shadow then records a move to the back, and the
        // activity is not finishing.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
