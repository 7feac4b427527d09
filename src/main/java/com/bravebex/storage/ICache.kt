package com.bravebex.storage

import com.bravebex.infrastructure.storage.ILocalStorage

/**
 * Local storage that can also list its collection names and wipe them all.
 */
interface ICache : ILocalStorage {
    fun getAllCollectionsNames(): Set<String>

    fun clearCache()
}
