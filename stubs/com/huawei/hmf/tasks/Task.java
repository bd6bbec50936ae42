// Stand-in for the task type of Huawei Wear Engine (the Huawei Health app and a Huawei watch are
// not on these machines): an answer that is already there, handed to its listeners on the main
// thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  public interface OnSuccessListener<T> {
    void onSuccess(T result);
  }

  public interface OnFailureListener {
    void onFailure(Exception e);
  }

  private static final Handler main = new Handler(Looper.getMainLooper());
  private final T result;
  private final Exception error;

  private Task(T result, Exception error) {
    this.result = result;
    this.error = error;
  }

  public static <T> Task<T> done(T result) {
    return new Task<>(result, null);
  }

  public static <T> Task<T> failed(Exception e) {
    return new Task<>(null, e);
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<T> l) {
    if (error == null) main.post(() -> l.onSuccess(result));
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener l) {
    if (error != null) main.post(() -> l.onFailure(error));
    return this;
  }
}
