/*
 * Callback for a task that yields two results on success, or an error.
 */
package com.elnovik.tasks;

public interface TaskListener2<T1, T2> {
    void onSuccess(T1 first, T2 second);

    void onError();
}
