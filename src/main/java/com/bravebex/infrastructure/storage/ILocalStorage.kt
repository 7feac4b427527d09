/*
 * Contract for a record store in which each record is addressed by a category, naming its
 * collection, and by an id within that collection.
 */
package com.bravebex.infrastructure.storage

interface ILocalStorage {
    fun <T> getByIdentity(identity: StorageRecordIdentity): T?
    fun <T> getCollection(name: String): IStorageCollection<T?>
    fun <T : Any> setByIdentity(identity: StorageRecordIdentity, value: T)
    fun exists(identity: StorageRecordIdentity): Boolean
    fun removeIdentity(identity: StorageRecordIdentity)
    fun cleanCollection(name: String)
}
