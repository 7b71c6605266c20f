// Host-side stand-in for React Native's promise implementation (PromiseImpl, which hands the result to JavaScript), used by tests and the start command: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps what it was settled with. As a JavaScript promise, it settles once: later resolve or
 * reject calls change nothing, but are counted ({@link #getSettleCalls()}). Thread-safe.
 */
public class SettledPromise implements Promise {

  private final CountDownLatch settled = new CountDownLatch(1);
  private int settleCalls;
  private boolean resolved;
  private boolean rejected;
  private Object value;
  private String code;
  private String message;
  private Throwable throwable;

  @Override
  public synchronized void resolve(@Nullable Object value) {
    settleCalls++;
    if (isSettled()) {
      return;
    }
    this.value = value;
    this.resolved = true;
    settled.countDown();
  }

  @Override
  public void reject(String code, @Nullable String message) {
    settleRejected(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    settleRejected(code, throwable == null ? null : throwable.getMessage(), throwable);
  }

  @Override
  public void reject(String code, @Nullable String message, Throwable throwable) {
    settleRejected(code, message, throwable);
  }

  /** No code is given here: {@link #getCode()} stays null. */
  @Override
  public void reject(Throwable throwable) {
    settleRejected(null, throwable == null ? null : throwable.getMessage(), throwable);
  }

  private synchronized void settleRejected(@Nullable String code, @Nullable String message, @Nullable Throwable throwable) {
    settleCalls++;
    if (isSettled()) {
      return;
    }
    this.code = code;
    this.message = message;
    this.throwable = throwable;
    this.rejected = true;
    settled.countDown();
  }

  /** Waits until the promise is settled; true if it is. */
  public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
    return settled.await(timeout, unit);
  }

  public synchronized boolean isSettled() {
    return resolved || rejected;
  }

  public synchronized boolean isResolved() {
    return resolved;
  }

  public synchronized boolean isRejected() {
    return rejected;
  }

  /** The value it was resolved with (a WritableNativeMap, WritableNativeArray, String, Boolean, … or null). */
  @Nullable
  public synchronized Object getValue() {
    return value;
  }

  @Nullable
  public synchronized String getCode() {
    return code;
  }

  @Nullable
  public synchronized String getMessage() {
    return message;
  }

  @Nullable
  public synchronized Throwable getThrowable() {
    return throwable;
  }

  /** How many times resolve or reject was called, including the ignored calls after the first. */
  public synchronized int getSettleCalls() {
    return settleCalls;
  }

  @Override
  public synchronized String toString() {
    if (resolved) {
      return "resolved(" + value + ")";
    }
    if (rejected) {
      return "rejected(code=" + code + ", message=" + message + (throwable == null ? "" : ", " + throwable) + ")";
    }
    return "pending";
  }
}
