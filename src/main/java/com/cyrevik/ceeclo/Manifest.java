/*
 * Exposes one custom permission name as a nested constant.
 */
package com.cyrevik.ceeclo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.ceeclo.free.permission.C2D_MESSAGE";
  }
}
