/*
 * Event holding a request id and status; the two-argument constructor passes a null bundle to
 * SocialBaseEvent.
 */
package `in`.bravebex.social.events

import android.os.Bundle

class SocialReportResourceEvent : SocialBaseEvent {
    constructor(requestId: Int, status: Int) : this(requestId, status, null)

    constructor(requestId: Int, status: Int, bundle: Bundle?) : super(requestId, status, bundle)

}
