// Stand-in for TensorFlow Lite's Tensor (the real engine runs only on Android): a tensor's shape.
package org.tensorflow.lite;

public interface Tensor {
  int[] shape();
}
