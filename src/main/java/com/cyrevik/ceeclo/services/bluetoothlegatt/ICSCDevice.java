/*
 * Shared accessors for revolution counts and event times of wheel or crank data.
 */
package com.cyrevik.ceeclo.services.bluetoothlegatt;

public interface ICSCDevice extends IDevice {
    boolean isDataPresent();
    int getCumulativeRevolutions();
    int getLastEventTime();
}
