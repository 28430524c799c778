package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*
 * Stand-in for the Maps SupportMapFragment: shows a plain light view instead of a map, and
 * gives one GoogleMap that keeps the markers and camera it is given.
 */
public class SupportMapFragment extends Fragment {
  private final GoogleMap map = new GoogleMap();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout view = new FrameLayout(inflater.getContext());
    view.setBackgroundColor(0xFFEDEAE2);
    return view;
  }

  public GoogleMap getMap() {
    return map;
  }
}
