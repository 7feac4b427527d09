/*
 * Read-only view of a collection's records, each paired with its identity.
 */
package com.bravebex.infrastructure.storage

interface IStorageCollection<out T> {
    val getItems: List<StorageRecord<T>>
}
