/*
 * Binds paged SyncEvent rows into item_sync_event views for a RecyclerView. onBindViewHolder maps
 * the event type to a title through titleOf and formats the timestamp as an abbreviated date and
 * time. It hides the path and message views when they have no text. DIFF_CALLBACK matches items by
 * id and compares whole data class values, so a row rebinds only when one of its fields changed.
 */
package com.cylenex.autosync.syncevent

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.cylenex.autosync.R
import com.cylenex.autosync.util.Utils

/**
 * Rows of the sync history: what happened (from the event type), when, to which file and the
 * message that came with it. A row not loaded yet (placeholder) stays empty.
 */
class SyncEventAdapter(private val context: Context) :
    PagingDataAdapter<SyncEvent, SyncEventAdapter.ViewHolder>(DIFF_CALLBACK) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.event_title)
        val time: TextView = view.findViewById(R.id.event_time)
        val path: TextView = view.findViewById(R.id.event_path)
        val message: TextView = view.findViewById(R.id.event_message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sync_event, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = getItem(position)
        // A placeholder clears every view, so a recycled holder doesn't keep the text of the
        // previous event.
        if (event == null) {
            holder.title.text = null
            holder.time.text = null
            show(holder.path, null)
            show(holder.message, null)
            return
        }
        holder.title.setText(titleOf(event.type))
        holder.time.text = DateUtils.formatDateTime(context, event.timestamp,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH)
        // The local path wins over the remote one; the size is appended only when above 0, so the
        // -1 of events about no file shows no size.
        val path = event.localPath ?: event.remotePath
        show(holder.path, if (path != null && event.fileSize > 0) "$path (${Utils.formatBytes(event.fileSize)})" else path)
        show(holder.message, event.message)
    }

    private fun show(view: TextView, text: String?) {
        view.text = text
        // Null and empty text both hide the view instead of leaving a blank line.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** 4xx towards the cloud, 5xx towards the device, 6xx deletions, 7xx skipped files. */
    private fun titleOf(type: Int): Int = when (type) {
        101 -> R.string.sync_event_warning
        102 -> R.string.sync_event_error
        401, 402 -> R.string.sync_event_uploaded
        403 -> R.string.sync_event_upload_failed
        501 -> R.string.sync_event_downloaded
        502 -> R.string.sync_event_download_failed
        601 -> R.string.sync_event_deleted_remote
        602 -> R.string.sync_event_deleted_local
        // Exact codes are checked before the 700..799 range, so 712 reads as too large while an
        // unlisted code such as 799 gets the generic skipped title; codes outside every branch
        // show as a plain message.
        712, 732 -> R.string.sync_event_skipped_too_large
        713, 733 -> R.string.sync_event_skipped_excluded
        714, 736 -> R.string.sync_event_skipped_hidden
        in 700..799 -> R.string.sync_event_skipped
        else -> R.string.sync_event_message
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SyncEvent>() {
            override fun areItemsTheSame(oldItem: SyncEvent, newItem: SyncEvent) = oldItem.id == newItem.id

            // Data class equality compares every field, so any change to a stored event refreshes
            // its row.
            override fun areContentsTheSame(oldItem: SyncEvent, newItem: SyncEvent) = oldItem == newItem
        }
    }
}
