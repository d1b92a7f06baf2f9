/*
 * Finds the device's storage volumes and answers path questions against them. getStorages combines
 * volumes reported by StorageManager, read partly through reflection, with USB volumes from
 * getUsbVolumes. It falls back to a single internal entry when nothing is found, and it sorts the
 * list. findVolumeByPath matches a path to the first entry whose path is a case-insensitive
 * prefix, and abbreviatePath, getStorageType and getStorageIcon all build on that lookup.
 * showSdCardDialog explains SD card access and, on confirmation, starts a directory-tree picker,
 * while isStorageWriteable checks a path against a tree URI by writing a test file through one and
 * looking for it through the other.
 */
package com.cylenex.autosync.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.documentfile.provider.DocumentFile
import com.cylenex.autosync.app.AppDialogs
import com.cylenex.megasync.R
import app.ui.AppContextHolder
import app.ui.Codes
import app.ui.DocFileCreator
import app.ui.Logger
import app.ui.MessageBuilder
import app.ui.StorageEntry
import app.ui.VolumeLocation
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Nothing is cached here, so every lookup queries StorageManager again and reflects the volumes
 * present at call time.
 */
object StorageUtils {

    /**
     * Replaces the volume path prefix with [label]
     */
    @JvmStatic
    fun abbreviatePath(path: String?): String? {
        // Null or empty input is returned unchanged, which is also what makes the path!! below
        // safe to evaluate.
        if (TextUtils.isEmpty(path)) return path
        val externalStorage = findVolumeByPath(path!!)
        val volPath = externalStorage?.path()
        // A path on no known volume, on a volume without a path, or on a volume with an empty
        // label is returned as it is.
        if (externalStorage == null || volPath == null || TextUtils.isEmpty(externalStorage.label()))
            return path
        // The volume prefix was matched ignoring case, so it is cut by length rather than by text.
        // For example, volume path /storage/ABCD with label SD and input /storage/abcd/DCIM gives
        // [SD]/DCIM.
        var abbreviated = path.substring(volPath.length)
        abbreviated = "[${externalStorage.label()}]$abbreviated"
        return abbreviated
    }

    /**
     * Return type of the storage where the supplied file resides
     */
    @JvmStatic
    fun getStorageType(path: String?): Int {
        // Empty paths and paths on no known volume both map to Codes.UNKNOWN_TYPE.
        if (TextUtils.isEmpty(path)) {
            return Codes.UNKNOWN_TYPE
        }

        val volume = findVolumeByPath(path!!)
        return volume?.storageType() ?: Codes.UNKNOWN_TYPE
    }

    /**
     * Icon of the type of storage where the supplied file resides, 0 when the type is unknown
     */
    @JvmStatic
    fun getStorageIcon(path: String?): Int {
        // Only the internal, SD card and USB types have icons, and any other type code gives 0.
        return when (getStorageType(path)) {
            Codes.INTERNAL_TYPE -> Codes.INTERNAL_STORAGE_ICON
            Codes.SD_CARD_TYPE -> Codes.SD_CARD_ICON
            Codes.USB_TYPE -> Codes.USB_ICON
            else -> 0
        }
    }

    /**
     * The dialog body depends on the Android version. Below Q the step-by-step instructions are
     * shown. From Q on, the instructions and hint image are hidden and only the card image
     * remains, using a Q-specific icon on Q itself. The picker result is delivered to the callback
     * registered for the given launcher.
     */
    fun showSdCardDialog(activity: Activity, launcher: ActivityResultLauncher<Intent>, sdCardName: String?) {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.sd_card_access_dialog, null)

        val message = contentView.findViewById<TextView>(R.id.sd_card_message)
        message.text = MessageBuilder.forResource(activity, R.string.sd_card_access_message)
            .put("sd_card_name", sdCardName)
            .build()
        val instructions = contentView.findViewById<TextView>(R.id.sd_card_instructions)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            instructions.text = MessageBuilder.forResource(activity, R.string.sd_card_access_instructions)
                .put("sd_card_name", sdCardName)
                .build()
        } else {
            instructions.visibility = View.GONE
            contentView.findViewById<ImageView>(R.id.sd_card_hint_image).visibility = View.GONE
            val image = contentView.findViewById<ImageView>(R.id.sd_card_image)
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                image.setImageResource(Codes.SD_CARD_ICON_Q)
            } else {
                image.setImageResource(Codes.SD_CARD_ICON)
            }
        }
        val tvSignUpLink = contentView.findViewById<TextView>(R.id.sign_up_link)
        val url = AppDialogs.instance.getSignUpHint()
        val sgnUpHtml = String.format(
            "<a href=\"%s\">%s</a>",
            url,
            activity.getString(R.string.sign_up_link_text)
        )
        tvSignUpLink.text = HtmlCompat.fromHtml(sgnUpHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)
        tvSignUpLink.movementMethod = LinkMovementMethod.getInstance()

        // Cancel only closes the dialog, and only the positive button opens the directory picker.
        AlertDialog.Builder(activity)
            .setTitle(R.string.grant_access)
            .setView(contentView)
            .setPositiveButton(R.string.grant_access) { dialog, which ->
                onOpenTreeClicked(launcher, activity, dialog, which)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onOpenTreeClicked(
        launcher: ActivityResultLauncher<Intent>,
        activity: Activity,
        dialog: DialogInterface,
        which: Int
    ) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.error("ACTION_OPEN_DOCUMENT_TREE not implemented by this device", e)
            Utils.showMessageById(activity, R.string.open_document_tree_not_supported)
        }
    }

    /**
     * Calls getStorages on each lookup and returns the first entry, in sorted order, whose
     * lowercased path is a prefix of the lowercased input. Primary volumes are therefore tried
     * first, entries without a path are skipped, and null means nothing matched.
     */
    fun findVolumeByPath(path: String): StorageEntry? {
        val lowerPath = path.lowercase(Locale.getDefault())
        val storages = getStorages()
        for (storage in storages) {
            val storagePath = storage.path() ?: continue
            val lowerStoragePath = storagePath.lowercase(Locale.getDefault())
            if (lowerPath.startsWith(lowerStoragePath)) return storage
        }
        return null
    }

    /**
     * Returns the list of visible storages on this device
     */
    fun getStorages(): List<StorageEntry> {
        val result = ArrayList<StorageEntry>()
        val appContext = AppContextHolder.INSTANCE.appContext
        val storageManager = appContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        var storageVolumes: List<StorageVolume>? = null
        // From N on, the public storageVolumes list is used. On older versions the list stays
        // null, so the hidden getVolumeList method is called by reflection instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) storageVolumes = storageManager.storageVolumes
        try {
            if (storageVolumes == null) {
                storageVolumes = ArrayList()
                val volumeList = storageManager.javaClass.getMethod("getVolumeList")
                    .invoke(storageManager) as Array<StorageVolume>
                storageVolumes.addAll(volumeList)
            }
            // On every version, the description, primary and removable flags, and state are read
            // by reflection for each volume.
            for (volume in storageVolumes) {
                val getDescription: Method = volume.javaClass.getMethod(
                    "getDescription", Context::class.java
                )
                val description = getDescription.invoke(volume, appContext) as String
                val isPrimary = volume.javaClass.getMethod("isPrimary").invoke(volume) as Boolean
                val isRemovable = volume.javaClass.getMethod("isRemovable").invoke(volume) as Boolean
                val state = volume.javaClass.getMethod("getState").invoke(volume) as String
                var path: String? = null
                // From R the path comes from the public directory, which can be null. Before R it
                // comes from the hidden getPath method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val directory = volume.directory
                    path = directory?.path
                } else {
                    val getPath = volume.javaClass.getMethod("getPath")
                    path = getPath.invoke(volume) as String
                }
                val location = VolumeLocation(description, path, volume)
                val externalStorage = StorageEntry(isPrimary, isRemovable, state, location)
                result.add(externalStorage)
            }
        } catch (e: IllegalAccessException) {
            Logger.error("Can't find available storage volumes", e)
        } catch (e: InvocationTargetException) {
            Logger.error("Can't find available storage volumes", e)
        } catch (e: NoSuchMethodException) {
            Logger.error("Can't find available storage volumes", e)
        }
        // A USB volume whose id equals an entry already found is not added twice. The existing
        // entry is marked mounted instead.
        val removables = getUsbVolumes()
        for (usbVolume in removables) {
            // if UUIDs are same - assume the same storage
            var exists = false
            for (existing in result) {
                if (TextUtils.equals(existing.id(), usbVolume.id())) {
                    existing.setMounted(true)
                    exists = true
                    break
                }
            }
            if (!exists) result.add(usbVolume)
        }
        // If nothing was found, a single primary, non-removable, mounted entry for the external
        // storage directory is added, so the returned list is never empty.
        if (result.isEmpty()) {
            val externalDir = Environment.getExternalStorageDirectory()
            val description = appContext.getString(R.string.internal_storage)
            val path = externalDir.path
            val location = VolumeLocation(description, path, "internal")
            val externalStorage = StorageEntry(true, false, "mounted", location)
            result.add(externalStorage)
        }

        // Entries are ordered primary first, then non-removable before removable, then by
        // description ignoring case. For example, two removable non-primary volumes described Beta
        // and alpha sort as alpha, Beta.
        result.sortWith(Comparator { first, second ->
            return@Comparator if (first.isPrimary && !second.isPrimary) -1
            else if (!first.isPrimary && second.isPrimary) 1
            else if (first.isRemovable && !second.isRemovable) 1
            else if (!first.isRemovable && second.isRemovable) -1
            else first.description.compareTo(second.description, true)
        })
        return result
    }


    /**
     * Returns list of USB mount points
     */
    fun getUsbVolumes(): List<StorageEntry> {
        // Calls the hidden StorageManager.getVolumes method and reads each volume's disk, fsLabel,
        // path, fsUuid and state fields by reflection. Any exception is logged, and the entries
        // gathered so far are returned.
        val result = ArrayList<StorageEntry>()
        val appContext = AppContextHolder.INSTANCE.appContext
        val storageManager =
            appContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val re = "".toRegex()
        try {
            Logger.debug("------ StorageUtils.getUsbVolumes:")
            val volumes: List<*> =
                storageManager.javaClass.getMethod("getVolumes").invoke(storageManager) as List<*>?
                    ?: return result
            for (volume in volumes) {
                if (volume == null) {
                    continue
                }
                val diskInfo = volume.javaClass.getField("disk")[volume]
                Logger.debug("VolumeInfo: {}", volume.toString().replace(re, " "))
                Logger.debug("DiskInfo: {}",  diskInfo?.toString()?.replace(re, " "))
                val isUsb: Boolean? =
                    if (diskInfo == null) null
                    else diskInfo.javaClass.getMethod("isUsb").invoke(diskInfo) as Boolean
                // Volumes without disk info, or whose disk does not report USB, are skipped.
                if (isUsb == null || !isUsb) continue
                // fsLabel is a var so that an empty label can be replaced below by the generic USB
                // storage string.
                var fsLabel = volume.javaClass.getField("fsLabel")[volume] as String?
                val path = volume.javaClass.getField("path")[volume] as String?
                val fsUuid = volume.javaClass.getField("fsUuid")[volume] as String?
                var state = volume.javaClass.getField("state")[volume] as Int?
                if (TextUtils.isEmpty(fsLabel))
                    fsLabel = AppContextHolder.INSTANCE.appContext
                        .getString(R.string.usb_storage)
                // Volumes missing any of path, UUID or state are dropped. The UUID is passed where
                // the internal fallback in getStorages passes "internal".
                if (fsLabel != null && path != null && fsUuid != null && state != null) {
                    // state 2 means the volume is mounted
                    val mounted = if (state == 2) "mounted" else "-"
                    val location = VolumeLocation(fsLabel, path, fsUuid)
                    // Every USB entry is built as non-primary and removable.
                    val externalStorage =
                        StorageEntry(false, true, mounted, location)
                    result.add(externalStorage)
                }
            }
            Logger.debug("------")
        } catch (e: Exception) {
            Logger.error("Exception in getUsbVolumes: ", e)
        }
        return result
    }

    /**
     * Checks whether the storage is writeable
     */
    fun isStorageWriteable(storagePath: String, storageUri: Uri): Boolean {
        Logger.info("StorageUtils.isStorageWriteable: path={}, uri={}", storagePath, storageUri)

        var res = false
        val inStoragePath = File(storagePath)
        // When the path cannot be read directly, the method returns true without touching the URI
        // at all.
        if (!inStoragePath.canRead()) {
            // can't read storage path directly, so assume we will access it via SAF
            Logger.info(
                "Storage path not visible, assume we can access it via SAF: path={}, uri={}",
                storagePath, storageUri
            )
            return true
        }

        val appContext = AppContextHolder.INSTANCE.appContext

        // When fromTreeUri gives null, no test file is written and the result stays false.
        val treeDocument = DocumentFile.fromTreeUri(appContext, storageUri)
        if (treeDocument == null) {
            Logger.info("Can't find DocumentFile for {}", storageUri)
        } else {
            // The name ends with the last five digits of the current time in milliseconds. For
            // example, 1234567890123 gives .#ttxwrite.tst90123.
            val testFileName =  ".#ttxwrite.tst${System.currentTimeMillis() % 100000}"
            val docFile = DocFileCreator.create(treeDocument, testFileName)
            if (docFile == null) {
                Logger.info("Can't create test DocumentFile {}", testFileName)
            } else {
                try {
                    val os = appContext.contentResolver.openOutputStream(docFile.uri)
                    if (os == null) {
                        Logger.info(
                            "Failed to open output stream for test DocumentFile {}", docFile.uri
                        )
                    } else {
                        // use closes the stream after writing, so the data is written out before
                        // the file is looked up by path.
                        os.use { it.write("testing".toByteArray(StandardCharsets.UTF_8)) }

                        // The result is true only if the file written through the URI is found
                        // under storagePath. This shows that the URI and the path refer to the
                        // same directory, so a successful write alone is not enough.
                        val outStoragePath = File(storagePath, testFileName)
                        if (outStoragePath.exists()) {
                            // test successful
                            Logger.info("Test file created {}", outStoragePath.path)
                            res = true
                        } else {
                            Logger.error(
                                "Storage path and URI do not match: path={}, uri={}",
                                storagePath, storageUri
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while opening or writing is logged and leaves the result
                    // false.
                    Logger.error(
                        "Failed to test storage writeability path={}, uri={}", storagePath, storageUri, e
                    )
                } finally {
                    // The test file is removed whether the check passed, failed or threw.
                    if (docFile.exists()) docFile.delete()
                }
            }
        }

        return res
    }
}
