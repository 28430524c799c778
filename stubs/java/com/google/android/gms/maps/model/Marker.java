package com.google.android.gms.maps.model;

/* Stand-in for the Maps Marker: a marker on the map, as its options gave it. */
public final class Marker {
  private final String title;
  private final LatLng position;
  private final BitmapDescriptor icon;

  public Marker(MarkerOptions options) {
    title = options.getTitle();
    position = options.getPosition();
    icon = options.getIcon();
  }

  public String getTitle() {
    return title;
  }

  public LatLng getPosition() {
    return position;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }
}
