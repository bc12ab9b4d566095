/*
 * Turns --name value pairs into example.* system properties and exits with 2 if a required one is
 * missing. It then runs DeviceRun through JUnit, prints every failure's trace and exits with 0 on
 * success or 1 otherwise.
 */
package com.example.host;

import java.util.Arrays;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the example under Robolectric, with DeviceRun playing the phone. Options: --reference,
 * --camera, --qr (image files), --url, --token, and --seconds (how long to wait, 30 by default).
 */
public class Launcher {
  public static void main(String[] args) {
    // Arguments are taken two at a time, so a trailing unpaired one is dropped: "--url U
    // --seconds" sets only example.url.
    for (int i = 0; i + 1 < args.length; i += 2) {
      System.setProperty("example." + args[i].replaceFirst("^--", ""), args[i + 1]);
    }
    for (String option : Arrays.asList("reference", "camera", "qr", "url", "token")) {
      if (System.getProperty("example." + option) == null) {
        System.err.println("Missing --" + option);
        System.exit(2);
      }
    }
    Result result = JUnitCore.runClasses(DeviceRun.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
