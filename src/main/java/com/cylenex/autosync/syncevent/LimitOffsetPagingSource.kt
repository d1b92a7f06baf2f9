/*
 * Loads pages of a Room query by wrapping it in a COUNT select and a LIMIT/OFFSET select. Both run
 * on Room's query executor inside one transaction, so the count and the rows come from the same
 * state of the table. Subclasses supply only convertRows to map the cursor. The first load adds a
 * weak invalidation observer for the given tables; a change invalidates this source, and the
 * callback registered in init removes the observer again.
 */
package com.cylenex.autosync.syncevent

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Pages of a DAO query read with LIMIT and OFFSET, the PagingSource a Room DAO returns (room-paging
 * has no release that goes with Room 2.6.1). The key is the position of the first row of a page.
 * When one of the tables changes, Room's InvalidationTracker invalidates it and Paging opens a new
 * one from the DAO.
 */
abstract class LimitOffsetPagingSource<Value : Any>(
    private val sourceQuery: RoomSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String,
) : PagingSource<Int, Value>() {
    private val observer = object : InvalidationTracker.Observer(tables) {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }
    /**
     * Makes sure the observer is added once, on the first load, even when loads run concurrently.
     */
    private val registered = AtomicBoolean(false)

    init {
        registerInvalidatedCallback { db.invalidationTracker.removeObserver(observer) }
    }

    protected abstract fun convertRows(cursor: Cursor): List<Value>

    override val jumpingSupported: Boolean
        get() = true

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> =
        withContext(db.queryExecutor.asCoroutineDispatcher()) {
            if (registered.compareAndSet(false, true)) {
                db.invalidationTracker.addWeakObserver(observer)
            }
            db.runInTransaction(Callable { loadPage(params) })
        }

    private fun loadPage(params: LoadParams<Int>): LoadResult<Int, Value> {
        val itemCount = queryItemCount()
        val key = params.key ?: 0
        // A prepend near the start shrinks the page so it ends at the key: key 10 with loadSize 30
        // reads rows 0-9 instead of overlapping the page after it.
        val limit = if (params is LoadParams.Prepend && key < params.loadSize) key else params.loadSize
        val offset = when (params) {
            is LoadParams.Prepend -> if (key < params.loadSize) 0 else key - params.loadSize
            is LoadParams.Append -> key
            is LoadParams.Refresh -> if (key >= itemCount) maxOf(0, itemCount - params.loadSize) else key
        }
        val rows = queryRows(limit, offset)
        val nextPosition = offset + rows.size
        // A null nextKey ends appending when the page came back short or reached the count: offset
        // 70 with 30 rows out of 100 gives nextPosition 100, which equals the count.
        val nextKey = if (rows.isEmpty() || rows.size < limit || nextPosition >= itemCount) null else nextPosition
        val prevKey = if (offset <= 0 || rows.isEmpty()) null else offset
        // A table change during the query makes these rows stale, so the page is dropped and
        // Paging reloads from a new source.
        if (invalid) return LoadResult.Invalid()
        // itemsBefore is the offset and itemsAfter is clamped at 0, so Paging can size
        // placeholders for the rest of the list.
        return LoadResult.Page(rows, prevKey, nextKey, offset, maxOf(0, itemCount - nextPosition))
    }

    private fun queryItemCount(): Int {
        // Wrapping the query as a subquery counts the rows of any SELECT; it reuses the source
        // query's bound arguments.
        val query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ( ${sourceQuery.sql} )", sourceQuery.argCount)
        query.copyArgumentsFrom(sourceQuery)
        try {
            db.query(query).use { cursor ->
                return if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } finally {
            query.release()
        }
    }

    private fun queryRows(limit: Int, offset: Int): List<Value> {
        val argCount = sourceQuery.argCount
        // LIMIT and OFFSET take the two argument slots after the source query's own arguments.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM ( ${sourceQuery.sql} ) LIMIT ? OFFSET ?", argCount + 2)
        query.copyArgumentsFrom(sourceQuery)
        query.bindLong(argCount + 1, limit.toLong())
        query.bindLong(argCount + 2, offset.toLong())
        try {
            db.query(query).use { cursor ->
                return convertRows(cursor)
            }
        } finally {
            query.release()
        }
    }

    /**
     * Centers the refresh on the anchor: anchor 50 with initialLoadSize 30 reloads from 35,
     * clamped at 0 near the top.
     */
    override fun getRefreshKey(state: PagingState<Int, Value>): Int? =
        state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
}
