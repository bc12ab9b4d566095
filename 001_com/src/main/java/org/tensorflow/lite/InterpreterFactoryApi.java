package org.tensorflow.lite;

import java.io.File;
import java.nio.ByteBuffer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/** An interface for factory classes used for constructing new TFLite interpreters. */
public interface InterpreterFactoryApi {
  /**
   * Reports the version of the runtime behind this factory.
   */
  String runtimeVersion();

  /**
   * Reports the model schema version that this factory's runtime handles.
   */
  String schemaVersion();

  /** Creates the implementation of an NNAPI delegate for the given options. */
  NnApiDelegate.PrivateInterface createNnApiDelegateImpl(NnApiDelegate.Options options);

  /**
   * Creates a new {@link InterpreterApi}.
   *
   * @param modelFile a file containing pre-trained TensorFlow Lite model data.
   * @param options a set of options for customizing interpreter behavior.
   */
  InterpreterApi create(@NonNull File modelFile, InterpreterApi.Options options);

  /**
   * Creates a new {@link InterpreterApi}.
   *
   * @param modelBuffer a {@code ByteBuffer} containing pre-trained TensorFlow Lite model data.
   * @param options a set of options for customizing interpreter behavior.
   */
  InterpreterApi create(@NonNull ByteBuffer modelBuffer, InterpreterApi.Options options);
}
