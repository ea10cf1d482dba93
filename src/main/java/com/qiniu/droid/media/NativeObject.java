/*
 * Base for wrappers of a native handle: it stores the handle and an ownership flag, and
 * finalization calls the subclass release as a last resort.
 */
package com.qiniu.droid.media;

public abstract class NativeObject {

  public enum Ownership {
    OWNER,
    BORROWER
  }

  protected long mNativeHandle;
  protected Ownership mOwnership;

  public NativeObject(Ownership ownership) {
    mOwnership = ownership;
  }

  public long getNativeHandle() {
    return mNativeHandle;
  }

  public abstract void release();

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    release();
  }

}
