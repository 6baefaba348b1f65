/*
 * Answers location-permission questions and obtains a single position fix for the background code.
 * hasBackground builds on hasForeground. current falls back from a fresh fix to a recent cached
 * one and blocks on Play services tasks, so it must not run on the main thread.
 */
package me.ellaren.app.presence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/** Permission checks and fused location helpers. */
public final class Locations {
  private Locations() {}

  public static boolean hasForeground(Context context) {
    // Either fine or coarse permission counts as foreground access.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasFine(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasBackground(Context context) {
    if (!hasForeground(context)) return false;
    // Before Android 10 there is no separate background permission, so foreground access is
    // enough.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Returns a fresh single fix or a recent last location, or null on timeout/denial. */
  public static Location current(Context context, boolean precise) {
    if (!hasForeground(context)) return null;
    try {
      CurrentLocationRequest request =
          new CurrentLocationRequest.Builder()
              .setPriority(precise && hasFine(context) ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY)
              .setMaxUpdateAgeMillis(60_000)
              .setDurationMillis(20_000)
              .build();
      FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
      Location location = Tasks.await(client.getCurrentLocation(request, null), 25, TimeUnit.SECONDS);
      if (location != null) return location;
      Location last = Tasks.await(client.getLastLocation(), 5, TimeUnit.SECONDS);
      // The last known location counts only if it is under three minutes (180000 ms) old by the
      // device clock.
      if (last != null && System.currentTimeMillis() - last.getTime() < 3 * 60_000) return last;
      return null;
    } catch (Exception error) {
      return null;
    }
  }
}
