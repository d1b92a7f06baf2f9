package com.cylenex.autosync.syncevent

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SyncEventDao {
    @Insert
    fun insert(event: SyncEvent)

    @Query("DELETE FROM SyncEvent")
    fun deleteAll()

    /** Drops the events logged before the cut-off time. */
    @Query("DELETE FROM SyncEvent WHERE timestamp < :cutoff")
    fun deleteOlderThan(cutoff: Long)

    /** Every event, newest first. */
    @Query("SELECT * FROM SyncEvent ORDER BY timestamp DESC, id DESC")
    fun allEventsPagingSource(): PagingSource<Int, SyncEvent>

    /** The events without the notes on skipped files (types 700-799), newest first. */
    fun recentEventsPagingSource(): PagingSource<Int, SyncEvent>
}
