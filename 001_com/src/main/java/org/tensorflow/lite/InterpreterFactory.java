package org.tensorflow.lite;

import java.io.File;
import java.nio.ByteBuffer;

import org.checkerframework.checker.nullness.qual.NonNull;

/** A factory for creating {@link InterpreterApi} instances. */
@Deprecated
public class InterpreterFactory {

  /** Create a new interpreter instance from a model file. */
  public InterpreterApi create(@NonNull File modelFile, InterpreterApi.Options options) {
    // Both overloads forward to the static InterpreterApi.create, so this factory holds no state
    // of its own.
    return InterpreterApi.create(modelFile, options);
  }

  public InterpreterApi create(@NonNull ByteBuffer byteBuffer, InterpreterApi.Options options) {
    return InterpreterApi.create(byteBuffer, options);
  }
}
