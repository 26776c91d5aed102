package com.cyrevik.ceeclo.services.bluetoothlegatt;

/**
 * Keeps the previous reading between calls, so each sensor needs its own instance.
 */
public class CSCRevolutionsHelper {

    private static final int INT16_SIZE = (int) Math.pow(2, 16);

    private boolean isFirstMeasurement = true;
    private int cumulativeRevolutionsSinceInstantiation = 0;
    private int savedCumulativeRevolutions = 0;
    private int savedLastEventTime = 0;

    public int getCumulativeRevolutionsSinceInstantiation() {
        return cumulativeRevolutionsSinceInstantiation;
    }

    /**
     * Returns -1 for the first reading. Returns 0 when the time or the count did not advance or
     * went backwards.
     */
    public int getRevolutionsPerMinute(ICSCDevice cscDevice) {
        int lastEventTime = cscDevice.getLastEventTime();
        int cumulativeRevolutions = cscDevice.getCumulativeRevolutions();
        int revolutionsPerMinute;

        if (isFirstMeasurement) {
            isFirstMeasurement = false;
            revolutionsPerMinute = -1;
            savedLastEventTime = lastEventTime;
            savedCumulativeRevolutions = cumulativeRevolutions;

        } else {
            int eventTimeDelta = getEventTimeDelta(lastEventTime);

            // Time delta is provided in 1/1024 seconds by the CSC protocol
            double eventTimeDeltaSec = (double) eventTimeDelta / 1024;
            int eventTimeDeltaMilliSec = (int) (eventTimeDeltaSec * 1000);

            int revolutionsDelta = cumulativeRevolutions - savedCumulativeRevolutions;
            cumulativeRevolutionsSinceInstantiation += revolutionsDelta;

            if (eventTimeDeltaMilliSec == 0 || revolutionsDelta == 0 || eventTimeDeltaMilliSec * revolutionsDelta < 0) {
                // need two measures to compute event-time/revolutions delta
                // when delta is negative, this is due to a one time sensor read issue, so ignore
                revolutionsPerMinute = 0;

            } else {
                // Integer division runs before the multiplication. 1024 ticks is 1000 ms, and 2
                // revolutions give 60000/1000*2 = 120. With 700 ms, 60000/700 = 85 and 85*2 = 170,
                // not 171.
                revolutionsPerMinute = (60 * 1000) / eventTimeDeltaMilliSec * revolutionsDelta;
            }

            savedCumulativeRevolutions = cumulativeRevolutions;
            savedLastEventTime = lastEventTime;
        }

        return revolutionsPerMinute;
    }

    private int getEventTimeDelta(int lastEventTime) {
        // as both values are in 1/1024 second, and temporally consecutive,
        // we can handle the 16 bit overflow by simply comparing time values
        // the overflow case is approximate but close to perfect due to high frequency of event-time sampling
        return lastEventTime >= savedLastEventTime ? lastEventTime - savedLastEventTime : INT16_SIZE - savedLastEventTime + lastEventTime;
    }
}
