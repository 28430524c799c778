package com.google.android.gms.maps.model;

/* Stand-in for the Maps BitmapDescriptor: names the drawable resource of a marker icon. */
public final class BitmapDescriptor {
  private final int resourceId;

  BitmapDescriptor(int resourceId) {
    this.resourceId = resourceId;
  }

  public int getResourceId() {
    return resourceId;
  }
}
