package com.cyrevik.ceeclo.services.bluetoothlegatt;

/**
 * A package-private marker type shared by all the sensor wrappers.
 */
interface IDevice {
    // No method common to all devices
}
