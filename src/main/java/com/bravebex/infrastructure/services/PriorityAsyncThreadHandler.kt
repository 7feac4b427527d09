/*
 * Adds priority-aware submission: the runnable is wrapped with its priority by
 * PrioritizedTask.fromRunnable and then handed to the inherited executeOnThread.
 */
package com.bravebex.infrastructure.services

import com.bravebex.infrastructure.concurrent.PrioritizedTask
import com.bravebex.infrastructure.concurrent.PriorityThreadPoolExecutor

open class PriorityAsyncThreadHandler(priorityThreadExecutor: PriorityThreadPoolExecutor) : AsyncThreadHandler(priorityThreadExecutor) {

    protected open fun executeWithPriority(priority: Int, runnable: Runnable) {
        executeOnThread(PrioritizedTask.fromRunnable(runnable, priority))
    }
}
