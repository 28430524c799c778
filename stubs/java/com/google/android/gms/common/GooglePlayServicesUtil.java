package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/* Stand-in for Play services' GooglePlayServicesUtil: the services always report available. */
public final class GooglePlayServicesUtil {
  private GooglePlayServicesUtil() {
  }

  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  /** A plain dialog naming the error code (requestCode is not used). */
  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("Play services are not available (error " + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
