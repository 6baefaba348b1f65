/*
 * Turns geofence broadcasts into queued work. An errored event asks StateSyncWorker to reconcile
 * with the server. An enter or exit event enqueues one PresenceWorker event per triggering fence,
 * passing the fence's request id (the site id set by GeofenceManager), the triggering location and
 * 0. Other transition types and events without fences are dropped.
 */
package me.ellaren.app.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/** Receives geofence transitions. */
public class GeofenceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    if (event == null) return;
    if (event.hasError()) {
      Log.w("EllaRenGeofence", "geofence error " + event.getErrorCode());
      // Reconcile from the server.
      StateSyncWorker.enqueue(context);
      return;
    }
    int transition = event.getGeofenceTransition();
    String name;
    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) name = "enter";
    else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) name = "exit";
    else return;

    List<Geofence> triggered = event.getTriggeringGeofences();
    if (triggered == null) return;
    Location triggeringLocation = event.getTriggeringLocation();
    for (Geofence geofence : triggered) {
      PresenceWorker.enqueueEvent(context, name, geofence.getRequestId(), triggeringLocation, 0);
    }
  }
}
