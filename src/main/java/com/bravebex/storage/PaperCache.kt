/*
 * Extends the Paper-backed storage so each write records its category in a meta record. That list
 * lets clearCache destroy every collection written so far. The name set is loaded from the meta
 * record when the object is built. It is rewritten whenever it changes, both on writes and on
 * cleanCollection.
 */
package com.bravebex.storage

import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.storage.StorageRecordIdentity

class PaperCache : PaperLocalStorage(), ICache {

    private val metaRecordIdentity = StorageRecordIdentity(COLLECTION_CACHE_META, ID_CACHE_COLLECTIONS)
    /**
     * Read once, at construction; if no meta record exists yet, it starts as an empty set.
     */
    private val cacheCollections: HashSet<String> = getByIdentity(metaRecordIdentity) ?: hashSetOf()

    override fun cleanCollection(name: String) {
        if (cacheCollections.remove(name)) {
            setByIdentity(metaRecordIdentity, cacheCollections)
        }

        super.cleanCollection(name)
    }

    override fun <T : Any> setByIdentity(identity: StorageRecordIdentity, value: T) {
        super.setByIdentity(identity, value)

        // Saving the meta record calls this same override. The first time, the meta category
        // itself is added and the set is saved again. On that second pass the add returns false,
        // so the recursion stops after one extra write.
        if (cacheCollections.add(identity.category)) {
            setByIdentity(metaRecordIdentity, cacheCollections)
        }
    }

    /**
     * Returns a copy, so callers cannot change the set, and clearCache can iterate over it while
     * it clears the live set.
     */
    override fun getAllCollectionsNames(): Set<String> = cacheCollections.toSet()

    override fun clearCache() {
        // Calls the parent's cleanCollection, which skips the override that would rewrite the meta
        // record once per collection. The set is cleared and saved once afterwards. That save adds
        // the meta category back into the set.
        getAllCollectionsNames().forEach { collectionName ->
            super.cleanCollection(collectionName)
        }
        cacheCollections.clear()
        setByIdentity(metaRecordIdentity, cacheCollections)

        HLog.d(TAG, "============ cache cleared ============")
    }

    companion object {
        val TAG: String = PaperCache::class.java.simpleName
        private const val COLLECTION_CACHE_META = "__cache_meta"
        private const val ID_CACHE_COLLECTIONS = "__collections"
    }
}
