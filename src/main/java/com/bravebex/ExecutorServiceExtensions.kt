/*
 * Adds execute variants that silently drop the task once the executor is shut down or terminated.
 */
package com.bravebex

import java.util.concurrent.ExecutorService

fun ExecutorService.executeSafe(runnable: Runnable) {
    if (!isShutdown() && !isTerminated()) {
        execute(runnable)
    }
}

fun ExecutorService.executeSafe(acton: () -> Unit) {
    if (!isShutdown() && !isTerminated()) {
        execute(acton)
    }
}
