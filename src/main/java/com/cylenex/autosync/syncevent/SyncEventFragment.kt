/*
 * Shows a paged list of sync events from the local database, switching between all events and
 * recent events according to a saved setting. updateEventSource cancels the current collection job
 * and starts a new Pager whose data is handed to the adapter. The adapter's data observer cancels
 * collection when new rows arrive while the fragment is inactive, and setActive restarts it on
 * resume and can return to the top. Between onStart and onStop an EventBus subscription keeps the
 * sync menu icon in step with sync state. A menu provider switches the event source and clears the
 * event table.
 */
package com.cylenex.autosync.syncevent

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.SystemInfo
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.DividerDecoration
import app.ui.FragmentInjector
import app.ui.HeaderFooterAdapter
import app.ui.MenuController

class SyncEventFragment : Fragment() {
    @Inject
    lateinit var settings: SyncSettings

    @Inject
    lateinit var systemInfo: SystemInfo

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var syncEventAdapter: SyncEventAdapter
    /**
     * True only between onResume and onPause, as set through setActive; it decides whether inserts
     * scroll the list or stop collection.
     */
    private var isActive = false
    /**
     * Recorded when the fragment goes inactive; starts true so the first resume shows the top of
     * the list.
     */
    private var wasAtTop = true
    /**
     * Set in onCreateMenu and null until then; MenuController.updateSyncIcon receives it even
     * while null.
     */
    private var menuItem: MenuItem? = null

    // Holds the paging collection job so that it can be cancelled and restarted
    private var eventJob: Job = Job()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fills settings and systemInfo before onCreateView and the menu provider read them.
        FragmentInjector.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_latest_events, container, false)

        recyclerView = view.findViewById(R.id.recycler_view)
        layoutManager = LinearLayoutManager(recyclerView.context).also {
            recyclerView.layoutManager = it
        }

        // Throws if the fragment is not attached; onCreateView runs after onAttach.
        val context = this.context!!
        ContextCompat.getDrawable(context, R.drawable.recycler_divider).let {
            val decoration = DividerDecoration(it, false)
            recyclerView.addItemDecoration(decoration)
        }

        syncEventAdapter = SyncEventAdapter(context)
        // The header slot is null; the footer view is inflated for the load state.
        recyclerView.adapter = HeaderFooterAdapter(syncEventAdapter,
                null,
                inflater.inflate(R.layout.view_load_state_footer, recyclerView, false))

        syncEventAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // New rows arriving while inactive stop the database collection; setActive(true)
                // restarts it later, including after inserts that land before the first onResume.
                if (!isActive && eventJob.isActive) eventJob.cancel()
                if (isActive && positionStart == 0) {
                    // Example: with 3 rows inserted at 0 and the first visible position 2, 2 <= 3
                    // so the list jumps to 0; a user scrolled to position 50 stays where they are.
                    val firstPosition = layoutManager.findFirstVisibleItemPosition()
                    // Scroll up only for newly inserted items at top
                    if (firstPosition <= itemCount) recyclerView.scrollToPosition(0)
                }
            }
        })

        updateEventSource()

        return view
    }

    override fun onStart() {
        super.onStart()

        // Registering twice would make EventBus throw; the error is reported to Crashlytics and
        // the existing registration is kept.
        if (EventBus.getDefault().isRegistered(this))
            Firebase.crashlytics.recordException(IllegalStateException("Can't register same object as EventBus subscriber twice"))
        else
            EventBus.getDefault().register(this)

        // State changes while stopped were not delivered, so the icon is refreshed here.
        MenuController.updateSyncIcon(menuItem)
    }

    // The pager resumes only the tab on screen: the list follows new events while it is shown.
    override fun onResume() {
        super.onResume()
        setActive(true)
    }

    override fun onPause() {
        setActive(false)
        super.onPause()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    /**
     * Delivered on the main thread because it touches the menu; only the fact of a change matters,
     * not the event's contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onSyncStartStop(event: SyncState.StateChangedEvent) {
        MenuController.updateSyncIcon(menuItem)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupMenu()
    }

    private fun setupMenu() {
        // Tied to viewLifecycleOwner at RESUMED, so the items appear only while this fragment's
        // view is resumed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clears items left by other providers before inflating this fragment's menu.
                menu.clear()
                menuInflater.inflate(R.menu.main, menu)
                menuItem = menu.findItem(R.id.syncMenu)

                MenuController.updateSyncIcon(menuItem)

                if (systemInfo.isUltimate())
                    menu.removeItem(R.id.upgrade)
            }

            override fun onPrepareMenu(menu: Menu) {
                // Reads the shared SyncSettings instance, not the injected settings field.
                val syncSettings = SyncSettings.getInstance()
                // Example: showAllEvents true gives onlyRecentEvents false, so only the "show
                // recent" item is visible.
                val onlyRecentEvents = !syncSettings.showAllEvents
                menu.findItem(R.id.action_show_all_events)?.isVisible = onlyRecentEvents
                menu.findItem(R.id.action_show_recent_events)?.isVisible = !onlyRecentEvents
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.action_show_recent_events -> {
                        settings.showAllEvents = false
                        updateEventSource()
                        // The menu then offers the other choice.
                        requireActivity().invalidateMenu()
                        true
                    }
                    R.id.action_show_all_events -> {
                        settings.showAllEvents = true
                        updateEventSource()
                        requireActivity().invalidateMenu()
                        true
                    }
                    R.id.action_clear_events -> {
                        // The delete runs on the IO dispatcher in lifecycleScope, so it is
                        // cancelled if the fragment is destroyed.
                        lifecycleScope.launch {
                            withContext(Dispatchers.IO) {
                                SyncEventDb.getInstance().syncEventDao.deleteAll()
                            }
                        }
                        true
                    }
                    else ->
                        // Return false so that other fragments and activity menu handlers can do their thing
                        false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun updateEventSource() {
        // Only one collection may submit to the adapter; the old one is stopped first.
        if (eventJob.isActive)
            eventJob.cancel()

        val syncEventDao = SyncEventDb.getInstance().syncEventDao
        // Pages of 100 rows with placeholders, and at most 1000 items kept in memory.
        val pagingConfig = PagingConfig(pageSize = 100, enablePlaceholders = true, maxSize = 1000)
        syncEventAdapter.refresh()

        eventJob = lifecycleScope.launch {
            // The factory runs for each new paging source, so it reads showAllEvents again
            // whenever the source is rebuilt.
            Pager(pagingConfig) {
                if (settings.showAllEvents)
                    syncEventDao.allEventsPagingSource()
                else
                    syncEventDao.recentEventsPagingSource()
            }.flow.collectLatest { pagingData ->
                syncEventAdapter.submitData(pagingData)
            }
        }
    }

    fun scrollToTop() {
        // Callers may reach this before onCreateView, so the view must exist first.
        if (::recyclerView.isInitialized)
            recyclerView.scrollToPosition(0)
    }

    fun setActive(active: Boolean) {
        // Repeated calls with the same value do nothing, so the saved position is not overwritten.
        if (isActive == active)
            return

        isActive = active

        if (!active) {
            if (::layoutManager.isInitialized)
                // Saves whether the first item was visible so that the next resume can return
                // there.
                wasAtTop = layoutManager.findFirstVisibleItemPosition() == 0
        } else {
            // Before the view exists there is nothing to restart; onCreateView starts collection
            // itself.
            if (::recyclerView.isInitialized) {
                if (!eventJob.isActive)
                    updateEventSource()

                if (wasAtTop)
                    scrollToTop()
            }
        }
    }
}
