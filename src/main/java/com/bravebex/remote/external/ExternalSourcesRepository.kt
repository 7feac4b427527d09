/*
 * Stores ExternalSource records in local storage under one fixed category, keyed by each source's
 * id, and reads them back one at a time or as the whole category.
 */
package com.bravebex.remote.external

import com.bravebex.infrastructure.storage.ILocalStorage
import com.bravebex.infrastructure.storage.StorageRecordIdentity

class ExternalSourcesRepository(
        private val storage: ILocalStorage
) {

    companion object {
        private var categoryName = "ExternalSources"

        val externalSourcesCategoryName: String
            get() = categoryName
    }

    fun setSource(source: ExternalSource) {
        storage.setByIdentity(
                StorageRecordIdentity(
                        externalSourcesCategoryName,
                        source.id
                ),
                source
        )

    }

    fun getAll(): List<ExternalSource> {
        // Each stored value is cast, so a record of another type in this category would throw
        // ClassCastException.
        return storage.getCollection<ExternalSource>(externalSourcesCategoryName).getItems.map { it.value as ExternalSource }
    }

    fun getById(id: String): ExternalSource? {
        return storage.getByIdentity(StorageRecordIdentity(externalSourcesCategoryName, id)) as ExternalSource?
    }

}
