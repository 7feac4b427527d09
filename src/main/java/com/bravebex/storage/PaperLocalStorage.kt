/*
 * Maps the storage contract onto Paper: an identity's category names a Paper book, and its id is
 * the key inside that book. Every method opens the book and calls it directly, with no caching in
 * this class. The class is open so a subclass can intercept calls, as the cache does for writes.
 */
package com.bravebex.storage

import com.bravebex.infrastructure.storage.ILocalStorage
import com.bravebex.infrastructure.storage.IStorageCollection
import com.bravebex.infrastructure.storage.StorageRecord
import com.bravebex.infrastructure.storage.StorageRecordIdentity
import io.paperdb.Paper

open class PaperLocalStorage : ILocalStorage {

    /**
     * Holds a list of records built ahead of time; it does no further reads.
     */
    class PaperStorageCollection<T>(getItems: List<StorageRecord<T>>) : IStorageCollection<T> {
        override val getItems: List<StorageRecord<T>> = getItems
    }


    /**
     * Destroys the whole book, removing every key in that category.
     */
    override fun cleanCollection(name: String) {
        Paper.book(name).destroy();
    }

    override fun removeIdentity(identity: StorageRecordIdentity) {
        Paper.book(identity.category).delete(identity.id)
    }

    /**
     * Reads every key in the book right away and wraps each value with its identity; an empty book
     * gives an empty list.
     */
    override fun <T> getCollection(name: String): IStorageCollection<T> {
        val book = Paper.book(name)
        val getItems: List<StorageRecord<T>> = book.allKeys.map {
            StorageRecord(StorageRecordIdentity(name, it), book.read<T>(it))
        }
        return PaperStorageCollection(getItems)
    }

    override fun exists(identity: StorageRecordIdentity): Boolean {
        return Paper.book(identity.category).contains(identity.id)
    }

    override fun <T : Any> setByIdentity(identity: StorageRecordIdentity, value: T) {
        Paper.book(identity.category).write(identity.id, value)
    }

    /**
     * Passes null as the default, so a missing key returns null rather than throwing.
     */
    override fun <T> getByIdentity(identity: StorageRecordIdentity): T? {
        return Paper.book(identity.category).read(identity.id, null)
    }
}
