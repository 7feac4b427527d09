package com.bravebex.pulse.services.events.rss

import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.social.services.models.sources.TextSourceModel

class ReadRssResponseEvent(
        override val request: ReadRssRequestEvent,
        override val status: Int,
        val items: List<ResourceModel> = emptyList(),
        var channel: TextSourceModel? = null
) : IResponseEvent<ReadRssRequestEvent> {
    var exception: Exception? = null
}
