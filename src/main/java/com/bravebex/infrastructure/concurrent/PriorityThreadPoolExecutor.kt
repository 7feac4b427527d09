/*
 * Thread pool whose unbounded queue hands out the highest-priority waiting task first. Ordering
 * only matters once all core threads are busy and tasks have to wait.
 */
package com.bravebex.infrastructure.concurrent

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class PriorityThreadPoolExecutor
constructor(corePoolSize: Int,
            maximumPoolSize: Int,
            keepAliveTime: Long,
            unit: TimeUnit,
            private val defaultPriority: Int = Priority.NORMAL)
    : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
        PriorityBlockingQueue<Runnable>(11, Prioritized.reversedComparator)) {

    // submit routes through here: a PrioritizedTask keeps its own priority, and other Runnables
    // get defaultPriority.
    override fun <T> newTaskFor(runnable: Runnable?, value: T): RunnableFuture<T> =
        if (runnable != null) PrioritizedFutureTask(
            runnable as? PrioritizedTask ?: PrioritizedTask.fromRunnable(runnable, defaultPriority),
            value)
        else super.newTaskFor(runnable, value)

    override fun execute(command: Runnable?) {
        // Futures built by newTaskFor are already Prioritized and pass through unchanged; null
        // passes through for the superclass to reject.
        val priorityCommand = if (command is Prioritized) command else command?.let { PrioritizedTask.fromRunnable(command, defaultPriority) }
        super.execute(priorityCommand)
    }
}
