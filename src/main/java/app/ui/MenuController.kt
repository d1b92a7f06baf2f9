package app.ui

import android.view.MenuItem
import com.cylenex.autosync.sync.SyncState
import com.cylenex.megasync.R

/**
 * The sync item of the tabs' menus: "stop" while a sync runs, else "sync now".
 */
object MenuController {
    fun updateSyncMenuItem(item: MenuItem?) {
        if (item == null) return
        val running = SyncState.instance.isRunning
        item.setTitle(if (running) R.string.menu_stop_sync else R.string.menu_sync)
        item.setIcon(if (running) R.drawable.ic_fab_stop else R.drawable.ic_fab_sync)
    }

    fun updateSyncIcon(item: MenuItem?) = updateSyncMenuItem(item)
}
