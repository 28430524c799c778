package com.google.android.gms.common;

/* Stand-in for Play services' ConnectionResult: only the SUCCESS code that the app compares with. */
public final class ConnectionResult {
  public static final int SUCCESS = 0;

  private ConnectionResult() {
  }
}
