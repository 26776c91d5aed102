package com.google.android.gms.location;

/**
 * Plain stand-in for Google Play services' location API key. The fixes themselves come from
 * Android's LocationManager.
 */
public class LocationServices {
    public static final Object API = new Object();
}
