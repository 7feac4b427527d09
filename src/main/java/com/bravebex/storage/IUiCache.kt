package com.bravebex.storage

/**
 * Callback-based storage that can also list its collection names and wipe them all.
 */
interface IUiCache : IUiLocalStorage {
    fun getAllCollectionsNames(): Set<String>

    fun clearCache()
}
