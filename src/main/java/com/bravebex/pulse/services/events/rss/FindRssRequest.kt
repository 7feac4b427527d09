package com.bravebex.pulse.services.events.rss

import com.bravebex.infrastructure.concurrent.Prioritized
import com.bravebex.infrastructure.concurrent.Priority
import com.bravebex.infrastructure.events.IRequestEvent

class FindRssRequest(
        override val requestId: Int,
        val url: String,
        override val priority: Int = Priority.NORMAL
) : IRequestEvent, Prioritized
