package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/* Stand-in for the Maps CameraUpdateFactory. */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return new CameraUpdate(position);
  }
}
