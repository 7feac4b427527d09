/*
 * Describes a Twitter request by id, requestMean and a stack of follow-up request codes, with an
 * optional bundle.
 */
package com.bravebex.social.services.events

import android.os.Bundle

import java.util.Stack

/**
 * Each instance gets its own new empty Stack unless one is passed in.
 */
class TwitterRequestEvent(val requestId: Int, val requestMean: Int, val nextRequests: Stack<Int> = Stack(), val bundle: Bundle? = null) {

    /**
     * Any code can read these values, but only this companion can reassign them; the three request
     * codes are 1, 2 and 3.
     */
    companion object {
        var STATUS = "Status"
            private set
        var REQUEST_TWITTER_ACCESS_TOKEN = 1
            private set
        var REQUEST_TWITTER_POST = 2
            private set
        var REQUEST_AUTH_URL = 3
            private set
    }
}
