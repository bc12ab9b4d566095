// Stand-in for TensorFlow Lite's InterpreterApi (the real engine runs only on Android): creation
// from a model file or buffer, and the calls that the SDK makes on an interpreter.
package org.tensorflow.lite;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

public interface InterpreterApi {
  class Options {}

  /**
   * Options is ignored here; TensorFlow Lite reads it for runtime and settings.
   */
  static InterpreterApi create(File modelFile, Options options) {
    return new Interpreter(modelFile);
  }

  static InterpreterApi create(ByteBuffer byteBuffer, Options options) {
    return new Interpreter(byteBuffer);
  }

  int getInputTensorCount();

  int getOutputTensorCount();

  Tensor getInputTensor(int index);

  Tensor getOutputTensor(int index);

  void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs);
}
