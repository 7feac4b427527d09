/*
 * Factory functions for fixed-size thread pools, sized by default to the processor count plus one.
 */
package `in`.bravebex.launcher.utils

import com.bravebex.infrastructure.concurrent.PriorityThreadPoolExecutor

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * For example, 4 available processors give a limit of 5 threads.
 */
val DEFAULT_THREAD_POOL_MAX_SIZE = Runtime.getRuntime().availableProcessors() + 1

/**
 * Runs up to maxThreadsCount tasks at once; idle threads are released after 60 seconds, and
 * further tasks wait in an unbounded queue.
 */
fun newLimitedCachedThreadPool(maxThreadsCount: Int): ThreadPoolExecutor =
        ThreadPoolExecutor(maxThreadsCount, maxThreadsCount, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
                .apply { allowCoreThreadTimeOut(true) }

fun newLimitedCachedThreadPool(): ThreadPoolExecutor = newLimitedCachedThreadPool(DEFAULT_THREAD_POOL_MAX_SIZE)

/**
 * Uses the same core and maximum size and the same 60-second idle timeout as the pool above, but
 * is built through PriorityThreadPoolExecutor's four-argument constructor.
 */
fun newPriorityLimitedCachedThreadPool(maxThreadsCount: Int): PriorityThreadPoolExecutor =
        PriorityThreadPoolExecutor(maxThreadsCount, maxThreadsCount, 60L, TimeUnit.SECONDS)
                .apply { allowCoreThreadTimeOut(true) }

fun newPriorityLimitedCachedThreadPool(): PriorityThreadPoolExecutor =
        newPriorityLimitedCachedThreadPool(DEFAULT_THREAD_POOL_MAX_SIZE)
