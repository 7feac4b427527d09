// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the callback types that
// generated interfaces use for their replies.
package org.chromium.mojo.bindings;

/** Reply callbacks of mojo interface methods. */
public interface Callbacks {
    /** A reply with two values. */
    interface Callback2<T1, T2> {
        void call(T1 arg1, T2 arg2);
    }
}
