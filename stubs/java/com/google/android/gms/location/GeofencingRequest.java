/*
 * Stand-in for Google Play services' GeofencingRequest (Play services is a program on the phone, absent here).
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
  final List<Geofence> geofences;

  private GeofencingRequest(List<Geofence> geofences) {
    this.geofences = geofences;
  }

  public static final class Builder {
    private final List<Geofence> geofences = new ArrayList<>();

    /** The stand-in knows the app's trigger, 0: a fence fires on crossings only, not for where the device stands. */
    public Builder setInitialTrigger(int initialTrigger) {
      return this;
    }

    public Builder addGeofences(List<Geofence> geofences) {
      this.geofences.addAll(geofences);
      return this;
    }

    public GeofencingRequest build() {
      return new GeofencingRequest(new ArrayList<>(geofences));
    }
  }
}
