/*
 * Base for Runnables carrying a fixed priority; fromRunnable wraps a plain Runnable and delegates
 * run to it.
 */
package com.bravebex.infrastructure.concurrent

abstract class PrioritizedTask(override val priority: Int) : Runnable, Prioritized {
    companion object {
        fun fromRunnable(runnable: Runnable, priority: Int): PrioritizedTask = object : PrioritizedTask(priority) {
            override fun run() {
                runnable.run()
            }
        }
    }
}
