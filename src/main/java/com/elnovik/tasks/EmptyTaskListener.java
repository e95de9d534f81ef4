/*
 * Outcome callback for a task that returns no value: success or error.
 */
package com.elnovik.tasks;

public interface EmptyTaskListener {
    void onSuccess();

    void onError();
}
