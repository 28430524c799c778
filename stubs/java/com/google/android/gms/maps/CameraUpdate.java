package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/* Stand-in for the Maps CameraUpdate: the camera position to move to. */
public final class CameraUpdate {
  final CameraPosition position;

  CameraUpdate(CameraPosition position) {
    this.position = position;
  }
}
