/*
 * Stores one integer video type per file path in a single SQLite table and reads it back by path.
 * A version change in either direction drops the table and recreates it, so stored rows do not
 * survive a schema change. addVideo and getVideoType log and swallow database exceptions, so
 * callers see only a missing write or a null result.
 */
package com.bravebex.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.bravebex.common.utils.HLog

class VideoDatabaseHelper(context: Context) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards every existing
         * row.
         */
        private var databaseVersion = 3
        private var databaseName = "vr.videos.db"
        private var tableName = "video"
        private var idColumn = "id"
        private var pathColumn = "path"
        private var typeColumn = "type"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
            "CREATE TABLE $tableName ($idColumn integer primary key autoincrement, " +
                "$pathColumn text not null unique, $typeColumn integer not null)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(db)
    }

    /**
     * Works as an upsert on the unique path column: it first updates the row with a matching path,
     * and only when no row changed does it insert; CONFLICT_IGNORE skips a duplicate path instead
     * of throwing.
     */
    fun addVideo(path: String, type: Int) {
        val database = writableDatabase
        try {
            val values = ContentValues()
            values.put(pathColumn, path)
            values.put(typeColumn, type)
            val updateResult = database.update(tableName, values, "$pathColumn=?", arrayOf(path))
            if (updateResult <= 0) {
                database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            }
        } catch (e: Exception) {
            HLog.e(e)
        }
    }

    /**
     * Returns the stored type for the exact path, or null when no row matches or the query fails;
     * the cursor is closed in both cases.
     */
    fun getVideoType(path: String): Int? {
        val database = readableDatabase
        var type: Int? = null
        var cursor: Cursor? = null
        try {
            cursor = database.query(
                tableName, arrayOf(typeColumn), "$pathColumn=?",
                arrayOf(path), null, null, null
            )
            if (cursor.moveToFirst()) {
                type = cursor.getInt(cursor.getColumnIndex(typeColumn))
            }
        } catch (e: Exception) {
            HLog.e(e)
        } finally {
            cursor?.close()
        }

        return type
    }
}
