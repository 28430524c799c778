/*
 * Holds a permission name as a string constant that code can reference.
 */
package eu.renvarel.android;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.ixnonix.app.permission.MAPS_RECEIVE";
    }
}
