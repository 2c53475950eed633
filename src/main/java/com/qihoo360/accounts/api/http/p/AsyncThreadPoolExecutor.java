/*
 * One shared cached pool with no upper bound: it creates threads on demand, reuses idle ones, and
 * is built when the class first loads.
 */
package com.qihoo360.accounts.api.http.p;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The pool that the library's background requests share. */
public class AsyncThreadPoolExecutor {

    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
}
