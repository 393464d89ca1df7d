/*
 * Stand-in for the system TV provider (authority android.media.tv), which Robolectric does not
 * have: its Watch Next table, kept in memory. Rows are inserted on the table's uri, where the
 * provider gives each its _id and the calling package, read there or by row uri, and updated and
 * deleted by row uri. The start example and the tests register it with Robolectric.
 */
package com.android.providers.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import androidx.tvprovider.media.tv.TvContractCompat

class TvProvider : ContentProvider() {
    private val rows = sortedMapOf<Long, ContentValues>()
    private var next = 0L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val chosen = rows(uri)
        val columns = projection ?: chosen.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { chosen.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(uri == TvContractCompat.WatchNextPrograms.CONTENT_URI) { "Unknown uri $uri" }
        val id = synchronized(rows) {
            (++next).also {
                rows[it] = ContentValues(values).apply {
                    put(BaseColumns._ID, it)
                    put(TvContractCompat.WatchNextPrograms.COLUMN_PACKAGE_NAME, callingPackage ?: context!!.packageName)
                }
            }
        }
        return TvContractCompat.buildWatchNextProgramUri(id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        rows(uri).onEach { row -> row.getAsLong(BaseColumns._ID).let { row.putAll(values); row.put(BaseColumns._ID, it) } }.size

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        synchronized(rows) { rows(uri).count { rows.remove(it.getAsLong(BaseColumns._ID)) != null } }

    /** The whole table for its uri, or the one row of a row uri. */
    private fun rows(uri: Uri): List<ContentValues> = synchronized(rows) {
        when {
            uri == TvContractCompat.WatchNextPrograms.CONTENT_URI -> rows.values.toList()
            uri.pathSegments.dropLast(1) == TvContractCompat.WatchNextPrograms.CONTENT_URI.pathSegments ->
                listOfNotNull(rows[ContentUris.parseId(uri)])
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
    }
}
