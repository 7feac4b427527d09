/*
 * Wraps a blocking storage so that each read, write, delete and clear runs as a task on the given
 * executor instead of on the caller's thread. Reads return nothing directly; once the storage call
 * finishes, their results are posted back to the caller's callback through executeInUiThread.
 * Writes return at once and give no signal when they finish. Any exception is logged through
 * appLogger and then rethrown inside the task unless muteException is set. A read issued after a
 * write sees that write only if the executor runs tasks in the order they were submitted.
 */
package com.bravebex.storage

import com.bravebex.helpers.IUiRoutines
import com.bravebex.infrastructure.IAppLogger
import com.bravebex.infrastructure.storage.ILocalStorage
import com.bravebex.infrastructure.storage.IStorageCollection
import com.bravebex.infrastructure.storage.StorageRecordIdentity
import java.util.concurrent.ExecutorService

open class UiLocalStorage(
        protected val routines: IUiRoutines,
        protected val executorService: ExecutorService,
        protected val realStorage: ILocalStorage,
        protected val appLogger: IAppLogger,
        private val muteException: Boolean = false,
) : IUiLocalStorage {

    override fun <T> setByIdentity(identity: StorageRecordIdentity, value: T) {
        executorService.execute {
            try {
                // A null value fails this cast to Any and reaches the catch block below, like any
                // storage error.
                realStorage.setByIdentity(identity, value as Any)
            } catch (ex: Exception) {
                appLogger.error("UiLocalStorage.setByIdentity", ex);
                if (!muteException) throw ex
            }
        }
    }

    override fun <T> getByIdentity(identity: StorageRecordIdentity, callback: (T?) -> Unit) {
        executorService.execute {
            try {
                val response: T? = realStorage.getByIdentity(identity)

                // The callback is posted only after a successful read, so if the read throws, the
                // callback is never called.
                routines.executeInUiThread {
                    callback(response)
                }
            } catch (ex: Exception) {
                appLogger.error("UiLocalStorage.getByIdentity", ex);
                if (!muteException) throw ex
            }
        }
    }

    override fun removeByIdentity(identity: StorageRecordIdentity) {
        executorService.execute {
            try {
                realStorage.removeIdentity(identity)
            } catch (ex: Exception) {
                appLogger.error("UiLocalStorage.removeByIdentity", ex);
                if (!muteException) throw ex
            }
        }
    }

    /**
     * The callback receives the existence check's result on the UI thread and is skipped if the
     * check throws.
     */
    override fun exists(identity: StorageRecordIdentity, callback: (Boolean) -> Unit) {
        executorService.execute {
            try {
                val existing: Boolean = realStorage.exists(identity)

                routines.executeInUiThread {
                    callback(existing)
                }
            } catch (ex: Exception) {
                appLogger.error("UiLocalStorage.getByIdentity", ex);
                if (!muteException) throw ex
            }
        }
    }

    override fun cleanCollection(name: String) {
        executorService.execute {
            try {
                realStorage.cleanCollection(name)
            } catch (ex: Exception) {
                appLogger.error("UiLocalStorage.cleanCollection", ex);
                if (!muteException) throw ex
            }
        }
    }

    override fun <T> getCollection(name: String, callback: (IStorageCollection<out T>) -> Unit) {
        executorService.execute {
            try {
                val response: IStorageCollection<out T> = realStorage.getCollection<T>(name) as IStorageCollection<out T>

                // The collection is read on the executor thread and then handed to the callback on
                // the UI thread.
                routines.executeInUiThread {
                    callback(response)
                }
            } catch (ex: Exception) {
                appLogger.error("UiLocalStorage.getCollection", ex);
                if (!muteException) throw ex
            }
        }
    }
}
