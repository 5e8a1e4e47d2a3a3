/*
 * Permission name strings: one app-scoped C2D_MESSAGE permission and the Android flashlight
 * permission.
 */
package se.dalnetro.mymmxtc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "se.dalnetro.mymmxtc.ttrs.permission.C2D_MESSAGE";
    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
  }
}
