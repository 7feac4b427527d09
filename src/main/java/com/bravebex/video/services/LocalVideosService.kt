/*
 * Hosts the search and type-detection handlers on one event bus, passing itself as their Context
 * and returning them through getHandlers.
 */
package com.bravebex.video.services

import com.bravebex.common.services.HostService
import com.bravebex.common.services.IHostedHandler
import de.greenrobot.event.EventBus

class LocalVideosService(eventBus: EventBus): HostService(eventBus) {
    val list: MutableCollection<IHostedHandler> = ArrayList(1)

    init {
        list.add(LocalVideoSearchHandler(eventBus, this))
        list.add(LocalVideoTypeDetectionHandler(eventBus, this))
    }

    /**
     * The no-argument constructor uses the process-wide default EventBus.
     */
    constructor() : this(EventBus.getDefault())

    override fun getHandlers(): Iterable<IHostedHandler> = list
}
