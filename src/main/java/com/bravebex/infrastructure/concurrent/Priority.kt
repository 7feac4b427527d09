/*
 * Named priority levels; larger values leave PriorityThreadPoolExecutor's queue earlier.
 */
package com.bravebex.infrastructure.concurrent

object Priority {
    const val NORMAL = 0
    const val LOW = -1000
    const val MEDIUM = 1000
    const val HIGH = 10000
}
