/*
 * A FutureTask that exposes its wrapped task's priority, so a priority queue can order it.
 */
package com.bravebex.infrastructure.concurrent

import java.util.concurrent.FutureTask

class PrioritizedFutureTask<T>(runnable: PrioritizedTask, value: T) : FutureTask<T>(runnable, value), Prioritized {
    override val priority = runnable.priority
}
