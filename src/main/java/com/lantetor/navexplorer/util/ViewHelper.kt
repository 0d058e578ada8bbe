/*
 * Collects every descendant of a view group whose tag, as a string, contains the given text. The
 * search is depth first, so a nested group's matches come before the group itself. Untagged views
 * are skipped. The match is a substring test, so the tag "row" also finds "row_2".
 */
package com.lantetor.navexplorer.util

import android.view.View
import android.view.ViewGroup

class ViewHelper {
    companion object {
        fun getViewsByTag(root: ViewGroup, tag: String): ArrayList<View> {
            val views: ArrayList<View> = ArrayList<View>()
            val childCount = root.childCount
            for (i in 0 until childCount) {
                val child = root.getChildAt(i)
                if (child is ViewGroup) {
                    views.addAll(getViewsByTag(child, tag))
                }
                val tagObj = child.getTag() ?: continue
                val tagAsStr = tagObj.toString()
                if (tagAsStr.contains(tag)) views.add(child)
            }
            return views
        }
    }
}
