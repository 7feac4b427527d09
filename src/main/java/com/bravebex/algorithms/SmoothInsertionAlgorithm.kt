/*
 * Keeps a list of view models in step with an incoming model list. Entries are matched with
 * equalityComparer and new ones are built with converter. applyDiff changes currentState in place
 * and reports each step to the listener as it happens, so every callback index refers to the list
 * as it stands right after that step.
 */
package com.bravebex.algorithms

class SmoothInsertionAlgorithm<M, VM>(private val equalityComparer: (M, VM) -> Boolean,
                                      private val converter: (M) -> VM,
                                      private val listener: Listener<in VM>) {

    /**
     * Persists between applyDiff calls, so each diff is computed against the result of the
     * previous one.
     */
    val currentState = ArrayList<VM>()

    // Brings currentState in line with items, reporting each insert, change, move and trailing removal
    fun applyDiff(items: List<M>) {
        var receivedItemPositionInCurrent: Int
        // Example: with currentState [A, B] and items [B, A], at index 0 B is found at 1 and moved
        // from 1 to 0, giving [B, A]; at index 1, A already sits at 1 and is only checked for
        // changes.
        items.forEachIndexed { targetIndex, item ->
            receivedItemPositionInCurrent = currentState.indexOfFirst { equalityComparer(item, it) }
            when {
                // With no match, the converted item is inserted at its target index and later
                // entries shift right.
                receivedItemPositionInCurrent < 0 -> {
                    converter(item).let {
                        currentState.add(targetIndex, it)
                        listener.inserted(targetIndex, it)
                    }
                }
                // A matched entry whose converted content differs is replaced.
                receivedItemPositionInCurrent == targetIndex -> {
                    val currentItem = currentState[receivedItemPositionInCurrent]
                    converter(item).let {
                        if (it != currentItem) {
                            currentState[receivedItemPositionInCurrent] = it
                            listener.changed(targetIndex, it)
                        }
                    }
                }
                else -> {
                    val currentItem = currentState[receivedItemPositionInCurrent]
                    converter(item).let {
                        if (it != currentItem) {
                            currentState[receivedItemPositionInCurrent] = it
                        }
                    }
                    // The entry, possibly replaced, is taken out and reinserted at targetIndex;
                    // the listener is told only of the move, not of a separate change.
                    currentState.add(targetIndex, currentState.removeAt(receivedItemPositionInCurrent))
                    listener.moved(receivedItemPositionInCurrent, targetIndex)
                }
            }
        }

        // Entries beyond items.size are leftovers removed from the end; for example, 3 entries and
        // 1 item drop 2, reported once as removed(1, 2).
        val removedItemsCount = currentState.size - items.size
        if (removedItemsCount > 0) {
            for (index in 0..removedItemsCount - 1) {
                currentState.removeAt(currentState.size - 1)
            }
            listener.removed(currentState.size, removedItemsCount)
        }
    }

    /**
     * removed gives the first removed index and the count. The in-projection on the constructor
     * lets a listener for a supertype of VM be passed.
     */
    abstract class Listener<VM> {
        abstract fun inserted(index: Int, item: VM)
        abstract fun changed(index: Int, item: VM)
        abstract fun moved(from: Int, to: Int)
        abstract fun removed(index: Int, count: Int)
    }
}
