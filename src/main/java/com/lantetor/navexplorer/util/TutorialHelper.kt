/*
 * Shows each hint as a long toast the first time it is asked for. It then stores true under the
 * hint's key in the default shared preferences, so later calls show nothing. Without an activity,
 * every call does nothing.
 */
package com.lantetor.navexplorer.util

import android.view.View
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivity

/**
 * Hints for a first use of the explorer. Each shows once; the preferences remember it.
 */
class TutorialHelper(private val activity: MainActivity?) {

    fun show(mobileFAB: View) = showOnce("tutorial_mobile_fab", R.string.tutorial_mobile_fab)

    fun showFirstSelection(fab: View) = showOnce("tutorial_first_selection", R.string.tutorial_first_selection)

    private fun showOnce(key: String, text: Int) {
        val activity = activity ?: return
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (!preferences.getBoolean(key, false)) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            // apply writes to disk later, but the in-memory value changes at once, so an immediate
            // second call already skips the toast.
            preferences.edit().putBoolean(key, true).apply()
        }
    }
}
