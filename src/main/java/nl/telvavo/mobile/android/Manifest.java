/*
 * Exposes one app-scoped permission name as a compile-time string constant.
 */
package nl.telvavo.mobile.android;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="nl.telvavo.mobile.android.permission.MAPS_RECEIVE";
  }
}
