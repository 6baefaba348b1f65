/*
 * Stand-in for Google Play services' LocationServices (Play services is a program on the phone, absent here):
 * its clients work on the device's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  private LocationServices() {}

  public static GeofencingClient getGeofencingClient(Context context) {
    return new GeofencingClient(context);
  }

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
