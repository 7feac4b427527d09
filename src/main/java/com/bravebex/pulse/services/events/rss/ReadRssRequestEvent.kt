package com.bravebex.pulse.services.events.rss

import com.bravebex.infrastructure.concurrent.Prioritized
import com.bravebex.infrastructure.concurrent.Priority
import com.bravebex.infrastructure.events.IRequestEvent

class ReadRssRequestEvent(
        override val requestId: Int,
        val rssUrl: String,
        override val priority: Int = Priority.NORMAL
) : IRequestEvent, Prioritized
