/*
 * Adds cache operations to the UI-thread storage wrapper, using one cache object as both the
 * storage and the cache. Listing collection names runs synchronously on the caller's thread, while
 * clearing is queued on the executor.
 */
package com.bravebex.storage

import com.bravebex.helpers.IUiRoutines
import com.bravebex.infrastructure.IAppLogger
import java.util.concurrent.ExecutorService

class UiPaperCache(
        routines: IUiRoutines,
        executorService: ExecutorService,
        private val realCache: ICache,
        appLogger: IAppLogger,
        muteException: Boolean = false
) : UiLocalStorage(routines, executorService, realCache, appLogger, muteException), IUiCache {

    override fun getAllCollectionsNames(): Set<String> {
        return realCache.getAllCollectionsNames()
    }

    override fun clearCache() {
        executorService.submit {
            realCache.clearCache()
        }
    }
}
