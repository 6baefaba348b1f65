/*
 * Stand-in for Google Play services' CurrentLocationRequest (Play services is a program on the phone, absent here).
 */
package com.google.android.gms.location;

public final class CurrentLocationRequest {
  final long maxUpdateAgeMillis;

  private CurrentLocationRequest(long maxUpdateAgeMillis) {
    this.maxUpdateAgeMillis = maxUpdateAgeMillis;
  }

  public static final class Builder {
    private long maxUpdateAgeMillis = 60_000;

    /** The stand-in has one source for every priority: the device's LocationManager. */
    public Builder setPriority(int priority) {
      return this;
    }

    public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
      this.maxUpdateAgeMillis = maxUpdateAgeMillis;
      return this;
    }

    /** The stand-in answers at once from the fixes the device holds, so it never waits. */
    public Builder setDurationMillis(long durationMillis) {
      return this;
    }

    public CurrentLocationRequest build() {
      return new CurrentLocationRequest(maxUpdateAgeMillis);
    }
  }
}
