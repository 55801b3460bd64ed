/*
 * Hands out shared thread pools: a cached pool for general work and one single-thread executor,
 * each created lazily and replaced once it has been shut down.
 */
package com.quadara.yogrt.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorCreator {
    public static volatile ExecutorService mExecutor;
    public static ExecutorService getExecutor(){
        // The volatile field lets the unlocked check see a fully built pool, and the check under
        // the lock stops two threads from both creating one.
        if(mExecutor==null||mExecutor.isShutdown()){
            synchronized (ExecutorCreator.class) {
                if(mExecutor==null||mExecutor.isShutdown()){
                    mExecutor = Executors.newCachedThreadPool();
                }
            }
        }
        return mExecutor;
    }
    
    public static volatile ExecutorService mSingleExecutor;

    /**
     * Returns a new single-thread executor on every call; key is not read.
     */
    public static ExecutorService  createSingleExecutor(String key) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        return service;

    }
    public static ExecutorService  getSingleExecutor(String key) {
        if(mSingleExecutor==null||mSingleExecutor.isShutdown()){
            // Locks ExecutorService.class rather than ExecutorCreator.class, so it never waits on
            // getExecutor; key is not read, so every caller gets the same executor.
            synchronized (ExecutorService.class) {
                if(mSingleExecutor==null||mSingleExecutor.isShutdown()){
                    mSingleExecutor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return mSingleExecutor;

    }

}
