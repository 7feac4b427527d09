/*
 * List wrapper that queues writes while frozen, so the contents stay fixed while code walks them
 * by index. add, remove and clear run directly when unfrozen and are recorded when frozen.
 * unfreeze replays the recorded writes in a fixed order: clear, then adds, then removes. Writes
 * and freeze/unfreeze lock on the inner list, but the read methods and sort do not take that lock.
 */
package com.bravebex.common.specialized;

import com.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FreezableArrayList<E> {
    private final static String TAG = FreezableArrayList.class.getName();
    private final ArrayList<E> underlying = new ArrayList<>();
    private boolean freezed = false;
    private final ArrayList<E> delayedAddings = new ArrayList<>();
    private final ArrayList<E> delayedRemovings = new ArrayList<>();
    /**
     * Set by a clear call made while frozen. It is replayed before the queued adds, so items added
     * after that clear survive it.
     */
    private boolean scheduleClear = false;

    public void add(final E added) {
        synchronized (underlying) {
            if (freezed) {
                delayedAddings.add(added);
                HLog.d(TAG, "Add during freezed");
            } else {
                underlying.add(added);

            }
        }
    }

    public void remove(final E removed) {
        synchronized (underlying) {
            if (freezed) {
                delayedRemovings.add(removed);
                HLog.d(TAG, "Remove during freezed");
            } else {
                underlying.remove(removed);
            }
        }
    }

    public void remove(final int index) {
        synchronized (underlying) {
            if (freezed) {
                // The element at the index is captured now and later removed by equality, so every
                // element equal to it goes, not just this position.
                delayedRemovings.add(underlying.get(index));
                HLog.d(TAG, "Remove by index during freezed");
            } else {
                underlying.remove(index);
            }
        }
    }

    public void clear() {
        synchronized (underlying) {
            if (freezed) {
                this.scheduleClear = true;
                HLog.d(TAG, "Clear scheduled during freezed");
            } else {
                underlying.clear();
            }
        }
    }

    public int size() {
        return underlying.size();
    }

    public void sort(final Comparator<E> comparator) {
        Collections.sort(underlying, comparator);
    }

    public boolean contains(final E element) {
        return underlying.contains(element);
    }

    public E get(final int index) {
        return underlying.get(index);
    }

    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    public void freeze() {
        synchronized (underlying) {
            freezed = true;
        }
    }

    public void unfreeze() {
        synchronized (underlying) {
            // The queue is applied before the flag drops, all inside the lock, so no write can
            // slip in between and be lost.
            applyDelayed();
            freezed = false;
        }
    }

    private void applyDelayed() {
        if (scheduleClear) {
            underlying.clear();
            scheduleClear = false;
        }
        if (!delayedAddings.isEmpty()) {
            underlying.addAll(delayedAddings);
            delayedAddings.clear();
        }
        if (!delayedRemovings.isEmpty()) {
            // removeAll runs after addAll and removes every equal element, so an item both added
            // and removed while frozen ends up absent.
            underlying.removeAll(delayedRemovings);
            delayedRemovings.clear();
        }
    }
}
