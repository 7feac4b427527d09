package com.bravebex.models

/**
 * Calling engage() twice before engaged() still yields only one true.
 */
class AutoResetFlag {
    private var set = false

    // Returns true once after engage() and clears the flag.
    fun engaged(): Boolean {
        if (set) {
            set = false
            return true
        }
        return false
    }

    fun engage() {
        set = true
    }
}
