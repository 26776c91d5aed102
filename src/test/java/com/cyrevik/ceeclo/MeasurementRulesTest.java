/*
 * Unit checks of the measurement helpers on hand-built inputs: crank readings, record series,
 * location fixes, unit conversions and the statistics of empty arrays. Every expected value can be
 * worked out by hand from the numbers passed in, as the comments beside them show.
 */
package com.cyrevik.ceeclo;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.location.Location;

import com.cyrevik.ceeclo.models.AscendingElevationRecord;
import com.cyrevik.ceeclo.models.HeartRateRecords;
import com.cyrevik.ceeclo.models.LocationRecords;
import com.cyrevik.ceeclo.models.SlopeRecords;
import com.cyrevik.ceeclo.models.SpeedRecords;
import com.cyrevik.ceeclo.services.MathUtils;
import com.cyrevik.ceeclo.services.MetricUtils;
import com.cyrevik.ceeclo.services.bluetoothlegatt.CSCCadenceDevice;
import com.cyrevik.ceeclo.services.bluetoothlegatt.CSCRevolutionsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MeasurementRulesTest {

    @Test
    public void revolutionsPerMinuteNeedTwoReadingsAndHandleTheEventTimeRollover() {
        CSCRevolutionsHelper helper = new CSCRevolutionsHelper();
        // The first reading has nothing before it to compare with, so the helper answers -1.
        assertEquals(-1, helper.getRevolutionsPerMinute(crank(100, 64000)));
        // 64000 to 512 wraps the 16-bit time: 2048 ticks, two seconds, for 3 revolutions.
        assertEquals(90, helper.getRevolutionsPerMinute(crank(103, 512)));
        // Revolutions went up by 2 but the event time stayed at 512; with no elapsed time the
        // expected rate is 0.
        assertEquals(0, helper.getRevolutionsPerMinute(crank(105, 512)));
        // 1024 ticks, one second, passed with no new revolution, which gives 0 rpm.
        assertEquals(0, helper.getRevolutionsPerMinute(crank(105, 1536)));
        // 103 - 100 plus 105 - 103 makes 5. The first reading only sets the base.
        assertEquals(5, helper.getCumulativeRevolutionsSinceInstantiation());
    }

    @Test
    public void recordsAverageTruncateAndResetKeepsTheLastValueButNotTheMax() {
        // (90 + 91 + 0) / 3 is 60.33, truncated to 60. The zero counts in the average but not in
        // max, which is 91.
        HeartRateRecords heartRates = new HeartRateRecords().add(90).add(91).add(0);
        assertEquals(60, heartRates.average());
        assertEquals(91, heartRates.max());
        // reset keeps 95, the last value added, so the average becomes 95, while max starts again
        // from 0.
        heartRates.add(95).reset();
        assertEquals(95, heartRates.average());
        assertEquals(0, heartRates.max());

        // Speed averages keep fractions: (10 + 15) / 2 = 12.5.
        assertEquals(12.5, new SpeedRecords().add(10).add(15).average(), 0);
        // -9 / 3 is exactly -3. An empty series averages to 0 rather than dividing by zero.
        assertEquals(-3, new SlopeRecords().add(-4).add(-3).add(-2).average());
        assertEquals(0, new SlopeRecords().average());

        AscendingElevationRecord climb = new AscendingElevationRecord();
        // Only rises count: 100 to 105 adds 5, the drop to 102 adds nothing, and 102 to 110 adds
        // 8, for 13.
        for (int altitude : new int[]{100, 105, 102, 110}) {
            climb.update(altitude);
        }
        assertEquals(13, climb.getRecord());
        // After reset the next update only sets a new base, so 50 to 52 gives 2.
        climb.reset();
        climb.update(50);
        climb.update(52);
        assertEquals(2, climb.getRecord());
    }

    @Test
    public void locationDistanceSpansResetsAndSlopeLooksFiveFixesBack() {
        LocationRecords records = new LocationRecords();
        assertEquals(0, records.getSpeed(), 0);
        // Longitude stays at 6.0, so distance comes from latitude alone, and 0.001 degree of
        // latitude is about 111 m. A single fix has no slope.
        records.add(location(45.000, 100));
        assertEquals(0, records.getSlope());
        records.add(location(45.001, 101));
        assertEquals(111, records.getDistance(), 0);

        // Distance is not cleared by reset. The step from 45.001 adds another 111 m, reaching 222.
        records.reset();
        records.add(location(45.002, 102));
        assertEquals(222, records.getDistance(), 0);
        assertEquals(102, records.getMaxAltitude());

        for (int i = 3; i <= 7; i++) {
            records.add(location(45.000 + i / 1000d, 100 + i));
        }
        // 45.002 at 102 m to 45.007 at 107 m: 5 m up over 556 m.
        assertEquals(0, records.getSlope());
        // Five fixes back from 45.008 is 45.003 at 103 m. That is 47 m up over about 556 m, or 8.4
        // percent, kept as 8.
        records.add(location(45.008, 150));
        assertEquals(8, records.getSlope());
    }

    @Test
    public void metricConversions() {
        // 10 m/s times 3.6 is 36 km/h.
        assertEquals(36f, MetricUtils.metersPerSecondToKilometersPerHour(10f), 0.0001);
        // 90 rpm on a 2000 mm wheel: 90 x 2 m x 60 = 10800 m/h, which is 10.8 km/h.
        assertEquals(10.8, MetricUtils.computeKilometersPerHour(90, 2000), 0.0001);
        assertEquals(1, MetricUtils.kilometersToMiles(1.609344), 0.0001);
        // The real distance is about 111.2 m, yet the exact 111 with no tolerance shows that the
        // result comes back in whole metres.
        assertEquals(111, MetricUtils.distanceBetween(location(45.000, 0), location(45.001, 0)), 0);
    }

    @Test
    public void medianAndMaxOfNoValuesAreZeroAsTheAverageIs() {
        // Empty input gives 0 for the median and for both max overloads, matching the 0 of an
        // empty average.
        assertEquals(0, MathUtils.median(new double[0]), 0);
        assertEquals(0, MathUtils.max(new int[0]));
        assertEquals(0, MathUtils.max(new double[0]), 0);
    }

    private static CSCCadenceDevice crank(int revolutions, int eventTime) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // Flags byte 2 marks crank data only. It is followed by cumulative crank revolutions and
        // the last event time, each 16 bits, low byte first.
        characteristic.setValue(new byte[]{2, (byte) revolutions, (byte) (revolutions >> 8), (byte) eventTime, (byte) (eventTime >> 8)});
        return new CSCCadenceDevice(characteristic);
    }

    private static Location location(double latitude, double altitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(6.0);
        location.setAltitude(altitude);
        return location;
    }
}
