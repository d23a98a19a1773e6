/*
 * Hands out one shared fixed-size thread pool for the process, sized to the processor count plus
 * one.
 */
package com.qihoo.freewifi.plugin.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolExecutorConfig {
    private static ExecutorService sFixedThreadPool = null;

    /**
     * Synchronized so concurrent first calls create only one pool; nThreads matters only on the
     * first call, and later calls return the existing pool whatever they pass.
     */
    private static synchronized ExecutorService newFixedThreadPool(int nThreads) {
        if (sFixedThreadPool == null) {
            sFixedThreadPool = Executors.newFixedThreadPool(nThreads);
        }
        return sFixedThreadPool;
    }

    public static ExecutorService newFixedThreadPool() {
        // For example, 4 processors give a pool of 5 threads.
        final int threadLevel = Runtime.getRuntime().availableProcessors() + 1;
        return newFixedThreadPool(threadLevel);
    }
}
