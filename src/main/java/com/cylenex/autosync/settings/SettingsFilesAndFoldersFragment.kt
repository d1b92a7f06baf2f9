package com.cylenex.autosync.settings

/**
 * The "files and folders" settings page.
 */
class SettingsFilesAndFoldersFragment : AbstractSettingsFilesAndFoldersFragment()
