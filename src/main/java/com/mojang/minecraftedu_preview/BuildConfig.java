package com.mojang.minecraftedu_preview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mojang.minecraftedu_preview";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 971803203;
  public static final String VERSION_NAME = "1.18.32.03";
}
