package com.bravebex.social.services.events

import android.os.Bundle

import com.bravebex.social.services.models.sources.SourceModel

import `in`.bravebex.social.events.SocialBaseEvent

/**
 * Fired when adding new source completed
 *
 * Returning data:
 *      source is a new source, if any
 */
class SocialAddSourceResultEvent @JvmOverloads constructor(requestId: Int,
                                                           status: Int,
                                                           bundle: Bundle? = null,
                                                           val source: SourceModel? = null) : SocialBaseEvent(requestId, status, bundle)
