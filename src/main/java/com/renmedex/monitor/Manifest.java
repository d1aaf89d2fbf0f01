package com.renmedex.monitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission name string: the app package followed by permission.JPUSH_MESSAGE.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.renmedex.monitor.permission.JPUSH_MESSAGE";
  }
}
