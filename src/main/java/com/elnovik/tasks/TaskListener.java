/*
 * Callback for a task that yields one result of type T, or an error.
 */
package com.elnovik.tasks;

public interface TaskListener<T> {
    void onSuccess(T result);

    void onError();
}
