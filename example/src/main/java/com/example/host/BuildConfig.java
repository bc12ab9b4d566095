package com.example.host;

/** The host app's BuildConfig: the SDK reads APPLICATION_ID from it. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.host";
}
