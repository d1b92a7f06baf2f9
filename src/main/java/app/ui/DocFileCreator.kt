package app.ui

import androidx.documentfile.provider.DocumentFile

/**
 * Creates documents through SAF.
 */
object DocFileCreator {
    /**
     * Creates a file named [name] in the folder [parent]. The generic binary MIME type keeps the
     * provider from adding an extension to the name. Null when the provider refuses.
     */
    fun create(parent: DocumentFile, name: String): DocumentFile? =
        parent.createFile("application/octet-stream", name)
}
