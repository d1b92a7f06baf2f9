/*
 * Builds the support dialog: a message from a resource template filled with the app name, version
 * label and support address, plus buttons to e-mail support, open the user guide or cancel. Shown
 * through the companion's show, the dialog is rebuilt by onCreateDialog whenever the fragment
 * manager recreates the fragment.
 */
package com.cylenex.autosync.settings

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.ui.Logger
import app.ui.MessageBuilder
import com.cylenex.autosync.app.AppDialogs
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.megasync.R

/**
 * Support: the app's version and where to get help, the user guide or an e-mail to support.
 */
class SettingsSupportFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val systemInfo = SystemInfo.getInstance()
        val email = getString(R.string.supportEmail)
        val message = MessageBuilder.forResource(activity, R.string.supportMessage)
            .put("app_name", systemInfo.getAppName())
            .put("version", systemInfo.versionLabel)
            .put("email", email)
            .build()
        return AlertDialog.Builder(activity)
            .setTitle(R.string.supportTitle)
            .setMessage(message)
            .setPositiveButton(R.string.supportEmailButton) { _, _ -> sendEmail(activity, email, systemInfo) }
            .setNeutralButton(R.string.userGuide) { _, _ -> AppDialogs.instance.showHelp(activity) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private fun sendEmail(activity: FragmentActivity, email: String, systemInfo: SystemInfo) {
        // ACTION_SENDTO with a mailto URI is only handled by apps for that scheme. The subject is
        // the app name, a space, and the version label.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            .putExtra(Intent.EXTRA_SUBJECT, "${systemInfo.getAppName()} ${systemInfo.versionLabel}")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no mail app the tap only logs a warning. The dialog has already closed, so the
            // user sees no message.
            Logger.warn("No e-mail app to write to {}", email, e)
        }
    }

    companion object {
        fun show(activity: FragmentActivity) {
            // Shown under the tag "support" in the activity's fragment manager.
            SettingsSupportFragment().show(activity.supportFragmentManager, "support")
        }
    }
}
