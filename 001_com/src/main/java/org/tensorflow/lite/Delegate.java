package org.tensorflow.lite;

import java.io.Closeable;

/**
 * Delegate for Interpreter acceleration.
 *
 * <p>It is a layer binding between native delegate implementation and interpreter.
 *
 * <p>When delegate is no longer used by Interpreter, call close() to release the resources.
 */
public interface Delegate extends Closeable {
  /**
   * This is the native pointer the interpreter binds to the delegate.
   */
  public long getNativeHandle();

  /**
   * The default close does nothing. Delegates holding native resources must override it.
   */
  @Override
  default void close() {}
}
