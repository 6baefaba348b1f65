/*
 * Stand-in for Google Play services' fused location client (Play services is a program on the phone, absent
 * here): answers from the fixes that the device's LocationManager holds.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
  private final LocationManager manager;

  FusedLocationProviderClient(Context context) {
    this.manager = context.getApplicationContext().getSystemService(LocationManager.class);
  }

  /** The newest fix if it is no older than the request's max update age, else null. */
  public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
    Location newest = newest(manager);
    boolean fresh = newest != null && System.currentTimeMillis() - newest.getTime() <= request.maxUpdateAgeMillis;
    return Tasks.forResult(fresh ? newest : null);
  }

  public Task<Location> getLastLocation() {
    return Tasks.forResult(newest(manager));
  }

  static Location newest(LocationManager manager) {
    Location newest = null;
    for (String provider : manager.getProviders(false)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
    }
    return newest;
  }
}
