/*
 * Addresses a record: category names its collection, and id selects the record within it.
 */
package com.bravebex.infrastructure.storage

data class StorageRecordIdentity(val category: String, val id: String)
