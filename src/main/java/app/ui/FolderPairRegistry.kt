package app.ui

import com.cylenex.autosync.sync.FolderPair

/**
 * The folder pairs as last loaded from storage, by id.
 */
object FolderPairRegistry {
    private val pairs = HashMap<Long, FolderPair>()

    @JvmStatic
    @Synchronized
    fun register(pair: FolderPair) {
        pairs[pair.getId()] = pair
    }
}
