package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* Stand-in for the Maps GoogleMap: draws nothing, keeps the markers and the camera it is given. */
public final class GoogleMap {
  private final List<Marker> markers = new ArrayList<Marker>();
  private CameraPosition cameraPosition;

  GoogleMap() {
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options);
    markers.add(marker);
    return marker;
  }

  /** Moves the camera at once (nothing is animated). */
  public void animateCamera(CameraUpdate update) {
    cameraPosition = update.position;
  }

  /** null until the camera was moved. */
  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  /** The markers added so far, oldest first. */
  public List<Marker> getMarkers() {
    // The Maps GoogleMap has no such method; only this stub keeps its markers.
    return Collections.unmodifiableList(markers);
  }
}
