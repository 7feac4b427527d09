/*
 * Pairs a stored value with the identity it is filed under.
 */
package com.bravebex.infrastructure.storage

data class StorageRecord<out T>(val id: StorageRecordIdentity, val value: T)
