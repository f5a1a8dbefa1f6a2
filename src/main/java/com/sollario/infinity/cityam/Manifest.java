/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package com.sollario.infinity.cityam;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.sollario.infinity.cityam.permission.C2D_MESSAGE";
  }
}
