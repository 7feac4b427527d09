package com.bravebex.infrastructure.services

import java.util.concurrent.ExecutorService

/**
 * Base of the hosted handlers whose work runs off the caller's thread, on the given executor.
 */
open class AsyncThreadHandler(private val executor: ExecutorService) {

    protected open fun executeOnThread(runnable: Runnable) {
        executor.execute(runnable)
    }
}
