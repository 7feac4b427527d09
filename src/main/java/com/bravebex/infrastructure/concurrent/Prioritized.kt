/*
 * Attaches an integer priority to tasks and supplies comparators that order them by it.
 */
package com.bravebex.infrastructure.concurrent

import java.util.Comparator

interface Prioritized {
    val priority: Int

    companion object {
        /**
         * Items that are not Prioritized, null included, sort first and tie with each other; the
         * rest sort ascending by priority.
         */
        val comparator: Comparator<Any?> = Comparator { o1, o2 ->
            val pt1 = o1 as? Prioritized
            val pt2 = o2 as? Prioritized
            if (pt1 === pt2) 0
            else if (pt1 == null) -1
            else if (pt2 == null) 1
            else pt1.priority - pt2.priority
        }

        /**
         * Reverses the order, so higher priorities come first.
         */
        val reversedComparator: Comparator<Any?> = Comparator { o1, o2 -> comparator.compare(o2, o1) }
    }
}
