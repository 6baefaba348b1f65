/*
 * Stand-in for Google Play services' GeofencingEvent (Play services is a program on the phone, absent here).
 * Reads back what GeofencingClient put in the PendingIntent's intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
  static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
  static final String EXTRA_ERROR = "com.google.android.gms.location.EXTRA_ERROR";
  static final String EXTRA_FENCES = "com.google.android.gms.location.EXTRA_FENCES";
  static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";

  private final Intent intent;

  private GeofencingEvent(Intent intent) {
    this.intent = intent;
  }

  /** Null for an intent that carries no geofencing event. */
  public static GeofencingEvent fromIntent(Intent intent) {
    if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) return null;
    return new GeofencingEvent(intent);
  }

  public boolean hasError() {
    return intent.hasExtra(EXTRA_ERROR);
  }

  public int getErrorCode() {
    return intent.getIntExtra(EXTRA_ERROR, -1);
  }

  public int getGeofenceTransition() {
    return intent.getIntExtra(EXTRA_TRANSITION, -1);
  }

  /** The crossed fences, known here by their request ids. */
  public List<Geofence> getTriggeringGeofences() {
    String[] ids = intent.getStringArrayExtra(EXTRA_FENCES);
    if (ids == null) return null;
    List<Geofence> fences = new ArrayList<>();
    for (String id : ids) fences.add(new Geofence(id, 0, 0, 0, getGeofenceTransition()));
    return fences;
  }

  public Location getTriggeringLocation() {
    return intent.getParcelableExtra(EXTRA_LOCATION);
  }
}
