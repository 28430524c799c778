/*
 * Declares the app's custom maps-receive permission name as a string constant.
 */
package com.ixnonix.app;

public final class Manifest {
  
  public static final class permission {
    public static final String MAPS_RECEIVE="com.ixnonix.app.permission.MAPS_RECEIVE";
  }
}
