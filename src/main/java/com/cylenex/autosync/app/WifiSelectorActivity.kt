/*
 * Lets the user choose Wi-Fi networks by SSID for an allowlist or a denylist, then hands the
 * chosen SSIDs back as the activity result. onCreate builds wifiList from the intent extras, the
 * saved networks and the current connection. onResume starts a scan once location permission is
 * held, and a receiver registered between onStart and onStop merges the networks that are in
 * range. Item clicks, the add dialog and the receiver all change the one shared list, then sort it
 * and refresh the adapter. In allowlist mode an entry with a null SSID stands for any network and
 * sorts to position 0.
 */
package com.cylenex.autosync.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cylenex.megasync.R
import app.ui.KeyboardHelper
import app.ui.Logger

class WifiSelectorActivity : BaseActivity() {
    private lateinit var locationRequestDelegate: LocationRequestDelegate
    private lateinit var wifiListAdapter: WifiListAdapter
    private lateinit var scanReceiver: ScanResultsReceiver
    private lateinit var scanningProgress: View

    private val wifiList: MutableList<WifiEntry> = mutableListOf()
    /**
     * Exists only in allowlist mode. Its null SSID makes comparesWith put it first, and the click
     * handler and getView both rely on it sitting at position 0.
     */
    private var anyWifiEntry: WifiEntry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wifi_selector_activity)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.home_as_up_icon)
        }

        locationRequestDelegate = LocationRequestDelegate(this)

        scanningProgress = findViewById<View>(R.id.scanningProgress)
        scanningProgress.visibility = View.GONE

        // Denylist mode gets no any-network entry, so every row can be toggled on its own.
        if (intent.getBooleanExtra(EXTRA_DENYLIST, false)) {
            setTitle(R.string.wifiDenylistTitle)
        } else {
            setTitle(R.string.wifiAllowlistTitle)
            anyWifiEntry = WifiEntry()
        }

        // Must run before the adapter is built, because the adapter wraps this same list instance.
        loadWifis()

        wifiListAdapter = WifiListAdapter(wifiList)
        val listView: ListView = findViewById<ListView>(R.id.wifiList)
        listView.adapter = wifiListAdapter
        listView.itemsCanFocus = true
        // While the any-network entry is selected, clicks on the other rows are ignored. Only row
        // 0 can be toggled then.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (position > 0 && anyWifiEntry?.selected == true) {
                return@OnItemClickListener
            }
            val entry = wifiList[position]
            Logger.debug("onItemClick: {}: {} -> {}", entry.ssid, entry.selected, !entry.selected)
            entry.selected = !entry.selected
            wifiListAdapter.notifyDataSetChanged()
        }

        scanReceiver = ScanResultsReceiver()
    }

    override fun onResume() {
        super.onResume()
        // False means the permission is already held, so the scan starts. Otherwise a dialog is
        // shown and no scan starts on this resume.
        val locGranted = locationRequestDelegate.promptLocationSettings()
        if (!locGranted) {
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // The progress view stays visible until ScanResultsReceiver hides it when results
            // arrive.
            wifiManager.startScan()
            scanningProgress.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter().apply { addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) }
        // Registered in onStart and removed in onStop, so results that arrive while the activity
        // is stopped are not received.
        registerReceiver(scanReceiver, intentFilter)
    }

    override fun onStop() {
        unregisterReceiver(scanReceiver)
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Adds entries in this order: the any-network entry, SSIDs preselected by the caller, saved
     * networks, then the connected network. It finishes with a sort.
     */
    private fun loadWifis() {
        anyWifiEntry?.let { wifiList.add(it) }

        val preSelectedWifis = intent.getStringArrayExtra(EXTRA_SELECTED_WIFIS)
        // A non-empty extra such as ["Home"] clears the any-network entry and adds Home as
        // selected. An empty array selects the any-network entry, which matches what doSelect
        // returns for it. A missing extra leaves it unselected.
        if (preSelectedWifis != null && preSelectedWifis.isNotEmpty()) {
            anyWifiEntry?.selected = false
            for (ssid in preSelectedWifis) {
                val entry = WifiEntry()
                entry.ssid = ssid
                entry.selected = true
                wifiList.add(entry)
            }
        } else if (preSelectedWifis != null) {
            anyWifiEntry?.selected = true
        }

        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val savedWifiList = wifiManager.configuredNetworks
        if (savedWifiList != null) {
            for (wc in savedWifiList) {
                val entry = WifiEntry()
                var ssid = wc.SSID ?: ""
                entry.ssid = ssid
                entry.configured = true

                // SSIDs may be reported wrapped in double quotes
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length - 1)
                }
                entry.ssid = ssid
                if (TextUtils.isEmpty(ssid) || ssid == "<unknown ssid>") continue

                // A saved network that was already preselected keeps its earlier entry. That entry
                // is then not marked configured, because the new entry is dropped.
                val alreadyInList = wifiList.any { TextUtils.equals(it.ssid, ssid) }
                if (!alreadyInList) {
                    wifiList.add(entry)
                }
            }
        }

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        var info: NetworkInfo? = null
        try {
            info = cm.activeNetworkInfo
        } catch (npe: NullPointerException) {
            Logger.error("Unexpected exception", npe)
        }

        if (info != null && info.type == ConnectivityManager.TYPE_WIFI) {
            val connectionInfo = wifiManager.connectionInfo
            var ssid = connectionInfo.ssid
            if (ssid != null) {
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length - 1)
                }
                if (!TextUtils.isEmpty(ssid) && ssid != "<unknown ssid>") {
                    var found = false
                    // Every entry with the same SSID is marked as connected. If none exists, the
                    // network is added as a connected but unselected entry.
                    for (be in wifiList) {
                        if (TextUtils.equals(be.ssid, ssid)) {
                            be.connected = true
                            found = true
                        }
                    }
                    if (!found) {
                        val entry = WifiEntry()
                        entry.ssid = ssid
                        entry.connected = true
                        wifiList.add(entry)
                    }
                }
            }
        }

        wifiList.sort()
    }

    /**
     * When the any-network entry is selected, the result is an empty array. Otherwise it holds the
     * selected SSIDs in the current sorted order, for example ["Home", "Office"].
     */
    fun doSelect(view: View) {
        val selectedWifis = mutableListOf<String?>()
        if (anyWifiEntry?.selected != true) {
            for (entry in wifiList) {
                if (entry.selected) {
                    selectedWifis.add(entry.ssid)
                }
            }
        }

        val intent = Intent().putExtra(EXTRA_SELECTED_WIFIS, selectedWifis.toTypedArray())
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    fun doAddWifi(view: View) {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.add_wifi_dialog, null)

        val wifiNameEdit = dialogView.findViewById<EditText>(R.id.wifiName)
        // The OK button gets no listener here. Its listener is replaced once the dialog shows, so
        // the keyboard's Done action and OK both go through handleOkButton.
        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setTitle(R.string.addWifiTitle)
            .setPositiveButton(R.string.addWifiOk, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // An SSID already in the list is marked selected rather than added again, using a
        // case-sensitive match. Blank input just closes the dialog.
        val handleOkButton = {
            val ssid = wifiNameEdit.text.toString().trim()
            if (ssid.isNotEmpty()) {
                var found = false
                for (entry in wifiList) {
                    if (TextUtils.equals(entry.ssid, ssid)) {
                        entry.selected = true
                        found = true
                    }
                }
                if (!found) {
                    val entry = WifiEntry()
                    entry.ssid = ssid
                    entry.selected = true
                    wifiList.add(entry)
                }
                wifiList.sort()
                wifiListAdapter.notifyDataSetChanged()
            }
            alertDialog.dismiss()
        }

        // Returns true for every editor action, so the field consumes them all, not only Done.
        wifiNameEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleOkButton()
            }
            true
        }

        alertDialog.setOnShowListener {
            wifiNameEdit.requestFocus()
            KeyboardHelper.showKeyboard(wifiNameEdit)

            // The dialog's buttons can only be fetched after it is shown, which is why this runs
            // in the show listener.
            val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button?.setOnClickListener { handleOkButton() }
        }

        alertDialog.show()
    }

    class WifiEntry : Comparable<WifiEntry> {
        /**
         * Null marks the any-network entry.
         */
        var ssid: String? = null
        var selected: Boolean = false
        var connected: Boolean = false
        var inRange: Boolean = false
        var configured: Boolean = false

        // Connected first, then selected, in range and configured; ties are ordered by name
        fun comparesWith(other: WifiEntry?): Int {
            // An entry with a null SSID always returns -1, which keeps the any-network entry at
            // the top. For example, a connected "beta" sorts before an unconnected "Alpha". Two
            // otherwise equal entries "beta" and "Alpha" compare case-insensitively, so Alpha
            // comes first.
            var result = -1
            if (ssid == null) {
                return result
            }
            if (other?.ssid == null) {
                return 1
            }
            if (connected && !other.connected) {
                return result
            }
            if (!connected && other.connected) {
                return 1
            }
            if (selected && !other.selected) {
                return result
            }
            if (!selected && other.selected) {
                return 1
            }
            if (inRange && !other.inRange) {
                return result
            }
            if (!inRange && other.inRange) {
                return 1
            }
            if (configured && !other.configured) {
                return result
            }
            if (!configured && other.configured) {
                return 1
            }
            return ssid!!.compareTo(other.ssid!!, ignoreCase = true)
        }

        override fun compareTo(other: WifiEntry): Int {
            return comparesWith(other)
        }
    }

    /**
     * Shares the activity's wifiList. getItem reads that list directly, so changes appear once
     * notifyDataSetChanged is called.
     */
    inner class WifiListAdapter(objects: MutableList<WifiEntry>) : ArrayAdapter<WifiEntry>(
        this@WifiSelectorActivity,
        R.layout.wifi_list_item,
        objects
    ) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.wifi_list_item, parent, false)
            }

            val entry = getItem(position)

            val ssid = view.findViewById<TextView>(R.id.wifiSsid)
            val checkBox = view.findViewById<CheckBox>(R.id.wifiSelected)

            ssid.text = entry.ssid ?: getString(R.string.anyWifi)
            // Row 0 is always enabled because it holds the any-network entry in allowlist mode. In
            // denylist mode row 0 is just the first network, which this branch treats the same
            // way.
            if (position == 0) {
                checkBox.isChecked = entry.selected
                checkBox.isEnabled = true
            } else {
                if (anyWifiEntry != null) {
                    // While the any-network entry is selected, the other rows are drawn checked
                    // and disabled. Their own selected flags stay untouched, so clearing the
                    // any-network entry brings back the earlier choices.
                    if (anyWifiEntry!!.selected) {
                        checkBox.isChecked = true
                        checkBox.isEnabled = false
                    } else {
                        checkBox.isChecked = entry.selected
                        checkBox.isEnabled = true
                    }
                } else {
                    checkBox.isChecked = entry.selected
                    checkBox.isEnabled = true
                }
            }

            // Only the any-network entry has a null SSID, so it alone is drawn in bold.
            if (entry.ssid == null) {
                ssid.setTypeface(Typeface.DEFAULT_BOLD)
            } else {
                ssid.setTypeface(Typeface.DEFAULT)
            }
            return view
        }

        override fun getItem(position: Int): WifiEntry {
            return wifiList[position]
        }
    }

    inner class ScanResultsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val wifiManager = context.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val action = intent.action
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action) {
                // Several scan results with the same SSID give one entry, because later ones find
                // the entry the first one added. Hidden networks report an empty SSID and are
                // skipped.
                for (sr in wifiManager.scanResults) {
                    val entry = WifiEntry()
                    Logger.debug("Found: {}", sr.SSID)
                    var ssid = sr.SSID ?: ""
                    entry.ssid = ssid

                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length - 1)
                    }
                    entry.ssid = ssid
                    if (TextUtils.isEmpty(ssid)) continue

                    var found = false
                    for (be in wifiList) {
                        // The first entry with the same SSID is marked in range. A network that is
                        // not yet listed is added as in range and unselected.
                        if (TextUtils.equals(be.ssid, ssid)) {
                            be.inRange = true
                            found = true
                            break
                        }
                    }
                    if (!found) {
                        entry.inRange = true
                        wifiList.add(entry)
                    }
                }
                wifiList.sort()
                wifiListAdapter.notifyDataSetChanged()
                // Hides the progress view that onResume showed.
                scanningProgress.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Read as the preselected SSIDs and written back as the result, so callers use the same
         * key both ways.
         */
        const val EXTRA_SELECTED_WIFIS = "com.cylenex.selectedWifis"
        const val EXTRA_DENYLIST = "com.cylenex.denylistMode"
    }
}
