/*
 * Stand-in for Google Play services' Geofence (Play services is a program on the phone, absent here).
 * A circle around a point with the transitions it reports; GeofencingClient watches it.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class Geofence {
  public static final int GEOFENCE_TRANSITION_ENTER = 1;
  public static final int GEOFENCE_TRANSITION_EXIT = 2;
  public static final long NEVER_EXPIRE = -1L;

  private final String requestId;
  private final double latitude;
  private final double longitude;
  private final float radius;
  final int transitionTypes;

  Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
    this.requestId = requestId;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.transitionTypes = transitionTypes;
  }

  public String getRequestId() {
    return requestId;
  }

  boolean contains(Location location) {
    float[] distance = new float[1];
    Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
    return distance[0] <= radius;
  }

  public static final class Builder {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int transitionTypes;

    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.radius = radius;
      return this;
    }

    /** The stand-in keeps fences until they are removed: the app's never expire. */
    public Builder setExpirationDuration(long durationMillis) {
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      this.transitionTypes = transitionTypes;
      return this;
    }

    /** The stand-in reports each location as the device's LocationManager delivers it. */
    public Builder setNotificationResponsiveness(int responsivenessMillis) {
      return this;
    }

    public Geofence build() {
      return new Geofence(requestId, latitude, longitude, radius, transitionTypes);
    }
  }
}
