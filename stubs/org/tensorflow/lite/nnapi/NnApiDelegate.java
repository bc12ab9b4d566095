// Stand-in for TensorFlow Lite's NNAPI delegate: only the names that InterpreterFactoryApi uses.
package org.tensorflow.lite.nnapi;

public class NnApiDelegate {
  /**
   * Empty here; TensorFlow Lite's Options has setters such as setAllowFp16.
   */
  public static class Options {}

  public interface PrivateInterface {}
}
