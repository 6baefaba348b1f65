/*
 * Keeps the device's registered geofences in step with a list of sites from the server. install
 * first removes everything registered under the shared broadcast PendingIntent, then checks
 * location permissions, builds enter/exit fences from the list and adds them. It blocks on each
 * Play services task, so it must run off the main thread. Errors come back as short code strings
 * rather than exceptions; removeAll removes without waiting.
 */
package me.ellaren.app.presence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Installs native geofences from the server state. */
public final class GeofenceManager {
  private static final String TAG = "EllaRenGeofence";
  /**
   * Cap on fences built per install; sites beyond it are dropped in list order.
   */
  private static final int MAX_FENCES = 95;
  /**
   * Smaller radii from the server are raised to this, and a missing radiusM also yields 100.
   */
  private static final float MIN_RADIUS_M = 100f;

  private GeofenceManager() {}

  /**
   * All fences share this one PendingIntent, so removing by it clears every fence registered here.
   * From Android 12 it is mutable, so the system can add the transition data that GeofenceReceiver
   * reads.
   */
  static PendingIntent pendingIntent(Context context) {
    Intent intent = new Intent(context, GeofenceReceiver.class);
    int flags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
    return PendingIntent.getBroadcast(context, 7001, intent, flags);
  }

  /** Replaces all registered fences with the given set. Returns null on success, else an error code. */
  public static String install(Context context, JSONArray sites) {
    GeofencingClient client = LocationServices.getGeofencingClient(context);
    PendingIntent pending = pendingIntent(context);
    try {
      // A failed or timed-out removal is only logged, and installation continues.
      Tasks.await(client.removeGeofences(pending), 15, TimeUnit.SECONDS);
    } catch (Exception error) {
      Log.w(TAG, "removeGeofences failed: " + error.getMessage());
    }
    // A null or empty list just clears the fences and counts as success. The permission checks
    // come after removal, so losing permission still removes the old fences.
    if (sites == null || sites.length() == 0) return null; // cancel, install nothing
    if (!Locations.hasFine(context)) return "no_location_permission";
    if (!Locations.hasBackground(context)) return "no_background_permission";

    List<Geofence> fences = new ArrayList<>();
    // Non-object entries and entries without an id are skipped without using a slot. For example,
    // radiusM 50 becomes 100, while 250 stays 250.
    for (int index = 0; index < sites.length() && fences.size() < MAX_FENCES; index++) {
      JSONObject site = sites.optJSONObject(index);
      if (site == null) continue;
      String id = site.optString("id", "");
      if (id.isEmpty()) continue;
      float radius = Math.max(MIN_RADIUS_M, (float) site.optDouble("radiusM", 100));
      fences.add(
          new Geofence.Builder()
              .setRequestId(id)
              .setCircularRegion(site.optDouble("latitude"), site.optDouble("longitude"), radius)
              .setExpirationDuration(Geofence.NEVER_EXPIRE)
              .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
              .setNotificationResponsiveness(60_000)
              .build());
    }
    // If no entry was usable, nothing is added and success is reported.
    if (fences.isEmpty()) return null;

    GeofencingRequest request =
        new GeofencingRequest.Builder().setInitialTrigger(0).addGeofences(fences).build();
    try {
      Tasks.await(client.addGeofences(request, pending), 20, TimeUnit.SECONDS);
      Log.i(TAG, "installed " + fences.size() + " geofences");
      return null;
    } catch (Exception error) {
      Log.w(TAG, "addGeofences failed: " + error.getMessage());
      String message = String.valueOf(error.getMessage());
      // An exception message containing "1000" maps to "location_unavailable"; any other failure,
      // including a timeout, maps to "geofence_failed".
      return message.contains("1000") ? "location_unavailable" : "geofence_failed";
    }
  }

  /** Removes all fences. */
  public static void removeAll(Context context) {
    // The removal task is not awaited, so the catch only sees exceptions thrown while starting it.
    try {
      LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent(context));
    } catch (Exception ignored) {
      // Best effort.
    }
  }
}
