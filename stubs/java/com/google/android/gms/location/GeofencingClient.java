/*
 * Stand-in for Google Play services' GeofencingClient (Play services is a program on the phone, absent here).
 * Keeps the fences of each PendingIntent and watches the device's locations through Android's LocationManager:
 * a location that enters or leaves fences sends their PendingIntent with the transition, the fences and that
 * location. Switching the device's location setting off drops every fence and sends error 1000, as Play services does.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
  /** Play services' status code for "geofencing not available" (location is off). */
  static final int GEOFENCE_NOT_AVAILABLE = 1000;

  /** The fences of each PendingIntent, each with whether the device was last seen inside it. */
  private static final Map<PendingIntent, Map<Geofence, Boolean>> FENCES = new HashMap<>();
  private static Watcher watcher;

  private final Context context;
  private final LocationManager manager;

  GeofencingClient(Context context) {
    this.context = context.getApplicationContext();
    this.manager = this.context.getSystemService(LocationManager.class);
  }

  public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
    if (!manager.isLocationEnabled()) {
      return Tasks.forException(new ApiException(new Status(GEOFENCE_NOT_AVAILABLE, "geofencing not available")));
    }
    // Where the device already stands is where it starts: it fires nothing (initial trigger 0).
    Location here = FusedLocationProviderClient.newest(manager);
    synchronized (FENCES) {
      Map<Geofence, Boolean> fences = FENCES.computeIfAbsent(pendingIntent, key -> new HashMap<>());
      for (Geofence fence : request.geofences) {
        fences.keySet().removeIf(old -> old.getRequestId().equals(fence.getRequestId()));
        fences.put(fence, here != null && fence.contains(here));
      }
      if (watcher == null) {
        watcher = new Watcher(context, manager);
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, watcher, Looper.getMainLooper());
        ContextCompat.registerReceiver(context, watcher, new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED);
      }
    }
    return Tasks.forResult(null);
  }

  public Task<Void> removeGeofences(PendingIntent pendingIntent) {
    synchronized (FENCES) {
      FENCES.remove(pendingIntent);
      if (FENCES.isEmpty() && watcher != null) watcher.stop();
    }
    return Tasks.forResult(null);
  }

  private static void send(Context context, PendingIntent pendingIntent, int transition, List<String> ids, Location location) {
    Intent event = new Intent()
        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
        .putExtra(GeofencingEvent.EXTRA_FENCES, ids.toArray(new String[0]))
        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
    send(context, pendingIntent, event);
  }

  private static void send(Context context, PendingIntent pendingIntent, Intent event) {
    try {
      pendingIntent.send(context, 0, event);
    } catch (PendingIntent.CanceledException canceled) {
      synchronized (FENCES) {
        FENCES.remove(pendingIntent);
      }
    }
  }

  /** Watches the device's locations, and its location setting. */
  private static final class Watcher extends BroadcastReceiver implements LocationListener {
    private final Context context;
    private final LocationManager manager;

    Watcher(Context context, LocationManager manager) {
      this.context = context;
      this.manager = manager;
    }

    void stop() {
      manager.removeUpdates(this);
      context.unregisterReceiver(this);
      watcher = null;
    }

    @Override
    public void onLocationChanged(Location location) {
      Map<PendingIntent, List<String>> entered = new HashMap<>();
      Map<PendingIntent, List<String>> exited = new HashMap<>();
      synchronized (FENCES) {
        for (Map.Entry<PendingIntent, Map<Geofence, Boolean>> owner : FENCES.entrySet()) {
          for (Map.Entry<Geofence, Boolean> fence : owner.getValue().entrySet()) {
            boolean inside = fence.getKey().contains(location);
            if (inside == fence.getValue()) continue;
            fence.setValue(inside);
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((fence.getKey().transitionTypes & transition) == 0) continue;
            (inside ? entered : exited).computeIfAbsent(owner.getKey(), key -> new ArrayList<>())
                .add(fence.getKey().getRequestId());
          }
        }
      }
      entered.forEach((pending, ids) -> send(context, pending, Geofence.GEOFENCE_TRANSITION_ENTER, ids, location));
      exited.forEach((pending, ids) -> send(context, pending, Geofence.GEOFENCE_TRANSITION_EXIT, ids, location));
    }

    /** The location setting changed: switched off, every fence is dropped and its owner told. */
    @Override
    public void onReceive(Context ignored, Intent intent) {
      if (manager.isLocationEnabled()) return;
      List<PendingIntent> owners;
      synchronized (FENCES) {
        owners = new ArrayList<>(FENCES.keySet());
        FENCES.clear();
        stop();
      }
      for (PendingIntent pending : owners) {
        send(context, pending, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GEOFENCE_NOT_AVAILABLE));
      }
    }
  }
}
