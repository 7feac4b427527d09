package com.bravebex.pulse.services.events.rss

import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.social.services.models.sources.TextSourceModel

class FindRssResponse(override val request: FindRssRequest,
                      override val status: Int,
                      val sources: List<TextSourceModel>) : IResponseEvent<FindRssRequest>
