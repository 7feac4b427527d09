/*
 * Persists typed objects in Android shared preferences, with one preference key per collection.
 * Each key holds a JSON array of entries, and each entry has an id, the object serialized by
 * Jackson as a JSON string, and the object's class name. Reads parse the array with org.json, load
 * the class by its name and let Jackson rebuild the object. Every call reopens the same
 * preferences file, and every write stores the whole array again with commit.
 */
package com.bravebex.infrastructure.storage

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.bravebex.extensions.cast
import com.bravebex.extensions.toList

import org.json.JSONArray
import org.json.JSONObject

class SharedPrefStorage(private val context: Context, private val preferencesKey: String) : ILocalStorage {
    private val mapper: ObjectMapper = jacksonObjectMapper()

    /**
     * Shape of one stored entry; value already holds serialized JSON, so the array nests JSON
     * inside strings.
     */
    data class SharedPrefStorageItem(val id: String, val value: String, val type: String)

    class StorageCollection<out T>(override val getItems: List<StorageRecord<T>>) : IStorageCollection<T>


    override fun <T> getByIdentity(identity: StorageRecordIdentity): T? {
        val pref = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
        val collectionContent = pref.getString(identity.category, null)
        if (collectionContent != null) {
            val json = JSONArray(collectionContent)
            // singleOrNull gives null when no entry or more than one entry carries the id, so a
            // duplicated id reads as missing.
            val item: JSONObject? =
                json.toList().cast<JSONObject>()
                    .singleOrNull { i -> i.getString("id") == identity.id }
            return if (item != null) {
                val itemContent = item.getString("value")
                // The class comes from the stored name, not from T, so the cast is unchecked and a
                // mismatch only fails where the caller uses the value.
                val clazz = Class.forName(item.getString("type"))
                mapper.readValue(itemContent, clazz) as T?
            } else null
        } else {
            return null
        }
    }

    /**
     * A missing key yields an empty collection; each record's identity is rebuilt from the
     * collection name and its stored id.
     */
    override fun <T> getCollection(name: String): IStorageCollection<T?> {
        val pref = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
        val collectionContent = pref.getString(name, null)
        return if (collectionContent != null) {
            val json = JSONArray(collectionContent)
            // the type of the first record is used for every record of the collection
            var clazz: Class<*>? = null
            val result: List<StorageRecord<T>> =
                json.toList().cast<JSONObject>().map { i ->
                    val itemContent = i.getString("value")
                    if (clazz == null) {
                        clazz = Class.forName(i.getString("type"))
                    }
                    val id = i.getString("id")
                    val value =
                        mapper.readValue(itemContent, clazz) as T?
                            ?: throw TypeCastException("null cannot be cast to non-null type T")
                    val identity = StorageRecordIdentity(name, id)
                    StorageRecord(identity, value)
                }
            StorageCollection(result)
        } else {
            StorageCollection(emptyList())
        }
    }

    /**
     * Drops any entry with the same id and appends the new one, so an update moves the record to
     * the end: with entries a and b, writing a leaves b and then a.
     */
    override fun <T : Any> setByIdentity(identity: StorageRecordIdentity, value: T) {
        val pref = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
        val collection = pref.getString(identity.category, null)
        val items: List<SharedPrefStorageItem>
        if (collection != null) {
            val json = JSONArray(collection)
            val itemsList =
                json.toList().cast<JSONObject>().map { i ->
                    val v = i.getString("value")
                    val id = i.getString("id")
                    val type = i.getString("type")
                    SharedPrefStorageItem(id, v, type)
                }
            val filteredCollection =
                itemsList.filter { i -> i.id != identity.id }
            // The runtime class name is stored so that reads rebuild the concrete type rather than
            // T.
            val newVal = SharedPrefStorageItem(identity.id, mapper.writeValueAsString(value), value.javaClass.name)
            items = filteredCollection + newVal
        } else {
            items = listOf(SharedPrefStorageItem(identity.id, mapper.writeValueAsString(value), value.javaClass.name))
        }
        val writePref = pref.edit()
        // Jackson writes the data class list out with the id, value and type keys that the readers
        // look up.
        val collectionContent = mapper.writeValueAsString(items)
        writePref.putString(identity.category, collectionContent)
        writePref.commit()
    }

    override fun exists(identity: StorageRecordIdentity): Boolean {
        TODO("not implemented")
    }

    override fun removeIdentity(identity: StorageRecordIdentity) {
        val pref = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
        val collection = pref.getString(identity.category, null)
        if (collection != null) {
            val json = JSONArray(collection)
            // The loop keeps overwriting the index, so only the last entry with a matching id is
            // removed.
            var itemToRemove: Int = -1
            json.toList().cast<JSONObject>().forEachIndexed { ind, i ->
                if (i.getString("id") == identity.id) {
                    itemToRemove = ind
                }
            }
            // When no entry matches, nothing is written back.
            if (itemToRemove >= 0) {
                json.remove(itemToRemove)
                val writePref = pref.edit()
                writePref.putString(identity.category, json.toString())
                writePref.commit()
            }
        }
    }

    override fun cleanCollection(name: String) {
        // Removes the whole collection key; other collections are left untouched.
        val writePref = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE).edit()
        writePref.remove(name)
        writePref.commit()
    }
}
