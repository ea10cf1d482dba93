/*
 * Pairs an int status with a value of any type T, both fixed at construction, so one class can
 * carry every call's outcome.
 */
package com.qiniu.droid.media;

/**
 * A status code (0 for success) and the value a call produced.
 */
public class Result<T> {
  private final int code;
  private final T value;

  public Result(int code, T value) {
    this.code = code;
    this.value = value;
  }

  public int getCode() {
    return code;
  }

  public T getValue() {
    return value;
  }
}
