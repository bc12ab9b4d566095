package com.cytedor.fmatcher;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cytedor.fmatcher";
}
