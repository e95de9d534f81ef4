/*
 * Callback for a task that yields three results on success, or an error.
 */
package com.elnovik.tasks;

public interface TaskListener3<T1, T2, T3> {
    void onSuccess(T1 first, T2 second, T3 third);

    void onError();
}
