package com.cylenex.autosync.sync

import android.content.Context
import com.cylenex.megasync.R
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * How a folder pair is synced. The order is the order of the sync method list in the folder pair
 * editor (array syncMethodEntries); a read-only local folder offers only the upload methods that
 * never write to it (array syncMethodEntriesReadOnly).
 */
enum class SyncMethod {
    TWO_WAY,
    UPLOAD_ONLY,
    UPLOAD_THEN_DELETE,
    UPLOAD_MIRROR,
    DOWNLOAD_ONLY,
    DOWNLOAD_THEN_DELETE,
    DOWNLOAD_MIRROR;

    fun canUpload(): Boolean = this == TWO_WAY || this == UPLOAD_ONLY || this == UPLOAD_THEN_DELETE || this == UPLOAD_MIRROR

    fun canDownload(): Boolean = this == TWO_WAY || this == DOWNLOAD_ONLY || this == DOWNLOAD_THEN_DELETE || this == DOWNLOAD_MIRROR

    fun toInt(): Int = ordinal

    /** Stores the method by name in the folder pairs' JSON; an unknown name reads as TWO_WAY. */
    class GsonAdapter : JsonSerializer<SyncMethod>, JsonDeserializer<SyncMethod> {
        override fun serialize(src: SyncMethod, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(src.name)

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SyncMethod =
            entries.firstOrNull { it.name == json.asString } ?: TWO_WAY
    }

    companion object {
        private val READ_ONLY_METHODS = listOf(UPLOAD_ONLY, UPLOAD_MIRROR)

        fun fromInt(code: Int): SyncMethod? = entries.getOrNull(code)

        fun fromPosition(position: Int, localFolderWritable: Boolean): SyncMethod =
            (if (localFolderWritable) entries else READ_ONLY_METHODS).getOrElse(position) { TWO_WAY }

        /** The spinner position of the method, or 0 when the list doesn't offer it. */
        fun toPosition(method: SyncMethod, localFolderWritable: Boolean): Int =
            (if (localFolderWritable) entries else READ_ONLY_METHODS).indexOf(method).coerceAtLeast(0)

        fun getDisplayName(context: Context, method: SyncMethod): String =
            context.resources.getStringArray(R.array.syncMethodEntries)[method.ordinal]
    }
}
