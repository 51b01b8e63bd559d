/*
 * Holds one custom permission name inside the app's package namespace.
 */
package com.brisavel.uvpatch;

public final class Manifest {
  public static final class permission {
    /**
     * Permission necessary for GCM.
     */
    public static final String C2D_MESSAGE="com.brisavel.uvpatch.permission.C2D_MESSAGE";
  }
}
