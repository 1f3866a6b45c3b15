/*
 * Runs the core's asynchronous work items, each on a new named daemon thread.
 */
package com.microsoft.identity.internal.threading;

import com.microsoft.identity.internal.AsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    private final AtomicInteger mThreadCount = new AtomicInteger();

    public Thread startThread(final AsyncTask task) {
        final Thread thread = new Thread(task::execute, "identity-worker-" + mThreadCount.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
