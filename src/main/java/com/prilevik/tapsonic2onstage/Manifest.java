package com.prilevik.tapsonic2onstage;

public final class Manifest {

  public static final class permission {
    /**
     * Full permission name under the app package. This string must stay equal to the permission
     * declared for the app.
     */
    public static final java.lang.String C2D_MESSAGE="com.prilevik.tapsonic2onstage.permission.C2D_MESSAGE";
  }
}
