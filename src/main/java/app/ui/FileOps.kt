package app.ui

import com.cylenex.autosync.util.StorageUtils
import java.io.File
import java.util.Locale

/**
 * Checks on local folders: the root of the removable SD card, whether a path lies on it, and
 * write probes.
 */
object FileOps {
    /** Root folder of the mounted removable SD card, or null when there is none. */
    val sdCardPath: String?
        get() = StorageUtils.getStorages().firstOrNull {
            it.storageType() == Codes.SD_CARD_TYPE && it.isMounted
        }?.path()

    fun isOnSdCard(path: String): Boolean {
        val sdPath = sdCardPath ?: return false
        val lowerPath = path.lowercase(Locale.getDefault())
        val root = sdPath.lowercase(Locale.getDefault())
        return lowerPath == root || lowerPath.startsWith("$root/")
    }

    /** Creates the file and deletes it again; true when it could be created. */
    fun tryCreateFile(file: UnifiedFile): Boolean {
        val created = file.createNewFile()
        if (created) file.delete()
        return created
    }

    /** True when a file can be created in the folder. */
    fun isWritable(folder: String): Boolean {
        val probe = UnifiedFile(File(folder, ".#ttxwrite.tst"))
        return probe.delete() && tryCreateFile(probe)
    }
}
