package com.cylenex.autosync.app

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Process
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import app.ui.AppContextHolder
import app.ui.Logger
import com.cylenex.autosync.job.AppStarterJob
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.SystemInfo
import com.google.firebase.analytics.FirebaseAnalytics
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import toothpick.Toothpick
import toothpick.config.Module

/**
 * The Application: sets up the process-wide holders (context, toothpick app scope, event bus,
 * app configuration, theme), keeps track of whether an activity is in the foreground, and starts
 * the background jobs. WorkManager is initialized on demand from its configuration here. Open for
 * the tests' Application, which empties the process-wide holders first.
 */
open class SyncApp : Application(), Configuration.Provider {

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * When the process last came alive: its start, or the creation of a service in it.
     * MainActivity compares it with now to tell a cold start.
     */
    var lastAliveTime: Long = 0
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppContextHolder.INSTANCE.preinit(base)
    }

    override fun onCreate() {
        super.onCreate()
        lastAliveTime = System.currentTimeMillis()
        AppContextHolder.INSTANCE.init(this)
        Toothpick.openScope(this).installModules(AppModule(this))
        try {
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus()
        } catch (e: EventBusException) {
            // Only a second Application in one process (tests) finds the bus already installed.
            Logger.warn("Default EventBus already installed", e)
        }
        AppUpdateState.refresh()
        applyNightMode()
        registerActivityLifecycleCallbacks(ForegroundTracker)
        AppStarterJob.companion.scheduleSelf()
        SyncScheduler.scheduleMonitoringCheck()
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * The app scope: what the injectors of activities and fragments read.
     */
    private class AppModule(app: SyncApp) : Module() {
        init {
            bind(Context::class.java).toInstance(app)
            bind(SharedPreferences::class.java).toProviderInstance { AppContextHolder.INSTANCE.preferences }
            bind(SystemInfo::class.java).toProviderInstance { SystemInfo.getInstance() }
            bind(SyncState::class.java).toProviderInstance { SyncState.instance }
            bind(SyncSettings::class.java).toProviderInstance { SyncSettings.getInstance() }
        }
    }

    /**
     * Counts the started activities of the process.
     */
    private object ForegroundTracker : Application.ActivityLifecycleCallbacks {
        var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            startedActivities++
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        /**
         * Sets the night mode chosen in PREF_UI_THEME ("light", "dark", anything else follows the
         * system). AppCompat applies it to every activity, also before onCreate.
         */
        @JvmStatic
        fun applyTheme(activity: Activity) {
            applyNightMode()
        }

        private fun applyNightMode() {
            val mode = when (AppContextHolder.INSTANCE.preferences.getString("PREF_UI_THEME", null)) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            AppCompatDelegate.setDefaultNightMode(mode)
        }

        /**
         * For a component that may run before the Application has set up the holders.
         */
        fun ensureInitialized(context: Context) {
            if (!AppContextHolder.INSTANCE.isInitialized) {
                AppContextHolder.INSTANCE.init(context.applicationContext)
            }
        }

        fun onServiceCreated(service: Service) {
            ensureInitialized(service)
            (service.application as? SyncApp)?.lastAliveTime = System.currentTimeMillis()
        }

        fun isInForeground(): Boolean = ForegroundTracker.startedActivities > 0

        /**
         * Interstitial ads need an activity on screen.
         */
        fun canShowAds(): Boolean = isInForeground()

        /**
         * Errors go to the crash reporter, except from a debuggable build.
         */
        fun shouldReportErrors(): Boolean =
            (AppContextHolder.INSTANCE.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0

        fun onErrorDialogConfirmed() {
            Logger.info("Error dialog confirmed")
        }

        /**
         * Starts the app afresh in a new process, so that every holder reads the settings again
         * (after a settings backup was restored).
         */
        @JvmStatic
        fun restart() {
            val context = AppContextHolder.INSTANCE.appContext
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launch?.component != null) {
                context.startActivity(Intent.makeRestartActivityTask(launch.component))
            }
            Process.killProcess(Process.myPid())
        }
    }
}
