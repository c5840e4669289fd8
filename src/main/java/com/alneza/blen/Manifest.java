package com.alneza.blen;

public final class Manifest {
  /**
   * The permission name ends in com.fenteno.china, the same value as BuildConfig.APPLICATION_ID.
   */
  public static final class permission {
    public static final String china = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.fenteno.china";
  }
}
