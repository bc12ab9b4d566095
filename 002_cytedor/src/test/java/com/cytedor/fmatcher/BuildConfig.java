package com.cytedor.testhost;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cytedor.testhost";
}
