/*
 * Defines the four navigation tabs, each pairing a display label with a drawable resource id for
 * its icon.
 */
package com.mirolio.qiib.softpos.ui

import androidx.annotation.DrawableRes
import com.mirolio.qiib.softpos.R

internal enum class Tab(val label: String, @DrawableRes val icon: Int) {
    TERMINAL("Terminal", R.drawable.ic_tab_terminal),
    HISTORY("History", R.drawable.ic_tab_history),
    SYNC("Sync", R.drawable.ic_tab_sync),
    SETTINGS("Settings", R.drawable.ic_tab_settings),
}
