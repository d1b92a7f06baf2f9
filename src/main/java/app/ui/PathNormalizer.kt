package app.ui

import java.text.Normalizer
import java.util.Locale

/**
 * Path names in one Unicode form, so that a name written in composed and in decomposed form (as
 * some file systems and cloud services return it) is the same name.
 */
object PathNormalizer {
    /** The name in NFC. */
    fun toNfc(path: String): String = Normalizer.normalize(path, Normalizer.Form.NFC)

    /** The key for maps and lookups: NFC in lower case, names that differ only in case match. */
    fun normalize(path: String): String = toNfc(path).lowercase(Locale.ROOT)
}
