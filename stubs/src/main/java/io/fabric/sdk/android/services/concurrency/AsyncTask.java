// Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask: only its THREAD_POOL_EXECUTOR is used.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;

public abstract class AsyncTask {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
}
