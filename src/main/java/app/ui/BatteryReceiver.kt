package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.cylenex.autosync.sync.SyncScheduler

/**
 * Keeps the last known battery state (charger attached, level in percent) for the sync
 * conditions. Registered by the monitoring service for ACTION_BATTERY_CHANGED; a change of either
 * value re-evaluates the autosync schedule, so waits for a charger or a battery level end.
 */
class BatteryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (update(intent)) {
            SyncScheduler.scheduleAutosyncUpdate()
        }
    }

    companion object {
        @Volatile
        private var charging = false

        /** 0 means unknown. */
        @Volatile
        private var level = 0

        fun isCharging(): Boolean = charging

        fun level(): Int = level

        /**
         * Reads the sticky ACTION_BATTERY_CHANGED broadcast, without rescheduling.
         */
        fun refresh() {
            val intent = AppContextHolder.INSTANCE.appContext
                .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (intent != null) update(intent)
        }

        /**
         * Returns true when the charger state or the level changed.
         */
        private fun update(intent: Intent): Boolean {
            val newCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            val rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val newLevel = if (rawLevel >= 0 && scale > 0) rawLevel * 100 / scale else 0
            val changed = newCharging != charging || newLevel != level
            charging = newCharging
            level = newLevel
            return changed
        }
    }
}
