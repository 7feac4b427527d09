package com.bravebex.storage

import com.bravebex.infrastructure.storage.IStorageCollection
import com.bravebex.infrastructure.storage.StorageRecordIdentity

/**
 * Storage contract in which reads return their results through callbacks, while cleaning, removal
 * and writes return nothing. Each record is addressed by an identity made of a category and an id.
 */
interface IUiLocalStorage {

    fun cleanCollection(name: String)

    fun removeByIdentity(identity: StorageRecordIdentity)

    fun <T> getCollection(name: String, callback: (IStorageCollection<T>) -> Unit)

    fun <T> getByIdentity(identity: StorageRecordIdentity, callback: (T?) -> Unit)

    fun <T> setByIdentity(identity: StorageRecordIdentity, value: T)

    fun exists(identity: StorageRecordIdentity, callback: (Boolean) -> Unit)
}
