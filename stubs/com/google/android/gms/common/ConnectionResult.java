package com.google.android.gms.common;

/**
 * Plain stand-in for Google Play services' connection result: the stand-in client never fails, so
 * nothing is made of one.
 */
public class ConnectionResult {
}
