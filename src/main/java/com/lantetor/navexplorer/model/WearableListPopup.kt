/*
 * Shows a menu resource as a list of icon-and-title rows over MainActivityWear, configured through
 * the Builder before show is called. show adds the fragment into drawer_layout with a slide-in
 * animation. Tapping a row runs the listener mapped to that item's ID and then removes the popup.
 * A swipe also removes it, and finishes the main activity when the popup was built as not
 * dismissible. The menu ID, listener map and flag are read in onCreateView, so they must be set
 * before the fragment's view is created.
 */
package com.lantetor.navexplorer.model

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.SwipeDismissFrameLayout
import androidx.wear.widget.WearableRecyclerView
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivityWear

class WearableListPopup : Fragment() {
    /**
     * This is the menu resource ID inflated in onCreateView; it stays -1 unless the Builder sets
     * it.
     */
    var menu = -1
    /**
     * Keyed by menu item ID. An item with no entry still closes the popup when tapped, but does
     * nothing else.
     */
    var onClickListeners: Map<Int, View.OnClickListener>? = null
    /**
     * When false, swiping the popup away also finishes the main activity.
     */
    var dismissible = true

    /**
     * Assigned by show, which must run before a non-dismissible popup is swiped away, since the
     * swipe callback reads it.
     */
    lateinit var mainActivity: MainActivityWear

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_recycler, container, false)
        val recyclerView = rootView.findViewById<WearableRecyclerView>(R.id.sub_recycler_view)

        val adapter = MenuAdapter()
        // The popup itself is passed in so each row can close it after a tap.
        adapter.setToRecycler(recyclerView, menu, onClickListeners, this)

        // set up the swipe listener
        val swipeDismissFrameLayout = rootView.findViewById<SwipeDismissFrameLayout>(R.id.dismiss_layout)
        swipeDismissFrameLayout.addCallback(object : SwipeDismissFrameLayout.Callback() {
            override fun onDismissed(layout: SwipeDismissFrameLayout?) {
                super.onDismissed(layout)
                // The layout is hidden at once, before the removal transaction is committed.
                swipeDismissFrameLayout.visibility = View.GONE
                hide()

                if (!dismissible) {
                    mainActivity.finish()
                }
            }
        })

        return rootView
    }

    // hide the popup
    fun hide() {
        // No enter animation and slide_out on exit. The chain is null-safe, so a fragment no
        // longer attached to an activity removes nothing.
        val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(0,
                        R.animator.slide_out)
                ?.remove(this)
        // commitAllowingStateLoss does not throw after the activity has saved its state, as commit
        // would, but the change may then be lost on restore.
        transaction?.commitAllowingStateLoss()
    }

    // show the popup
    fun show(mainActivity: MainActivityWear) {
        this.mainActivity = mainActivity

        // Added to the drawer_layout container with slide_in on enter. Views are created only when
        // the transaction executes, after the Builder's settings are already in place.
        val transaction: FragmentTransaction? = mainActivity.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.animator.slide_in, 0)
                ?.add(R.id.drawer_layout, this)

        transaction?.commitAllowingStateLoss()

        Log.d("tag", "wearable popup shown")
    }

    /**
     * Each Builder wraps one popup instance, so build returns the same object every time, and
     * setters called after build still change it.
     */
    class Builder {

        private val wearablePopup = WearableListPopup()

        fun setMenu(menuId: Int) : Builder {
            wearablePopup.menu = menuId
            return this
        }

        fun setListeners(onClickListeners: Map<Int, View.OnClickListener>) : Builder {
            wearablePopup.onClickListeners = onClickListeners
            return this
        }

        fun setDismissible(dismissible: Boolean) : Builder {
            wearablePopup.dismissible = dismissible
            return this
        }

        fun build() : WearableListPopup {
            return wearablePopup
        }

    }


    // class for drawing a menu item to a view
    class MenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private lateinit var menu: Menu
        private lateinit var wearableListPopup: WearableListPopup
        private var onClickListeners: Map<Int, View.OnClickListener>? = null

        /**
         * Inflates the menu resource into a fresh MenuBuilder, then attaches a vertical
         * LinearLayoutManager and this adapter. The menu must be filled before the adapter is set,
         * because getItemCount reads the lateinit menu.
         */
        fun setToRecycler(recyclerView: WearableRecyclerView, menu: Int, onClickListeners: Map<Int, View.OnClickListener>?, popup: WearableListPopup) {
            this.wearableListPopup = popup

            // save the menu
            this.menu = MenuBuilder(recyclerView.context)
            this.onClickListeners = onClickListeners

            // inflate the menu view
            val menuInflater = MenuInflater(recyclerView.context)
            menuInflater.inflate(menu, this.menu)

            // set up the sub menu view
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = this
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_menu_item, parent, false)
            return MenuItemViewHolder(view)
        }

        /**
         * Counts only top-level items, so the contents of submenus are not listed as rows.
         */
        override fun getItemCount() = menu.size()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A missing map or a missing entry gives a null listener, which bind accepts.
            val menuItem: MenuItem = menu.getItem(position)
            (holder as MenuItemViewHolder).bind(menuItem, onClickListeners?.get(menuItem.itemId), wearableListPopup)
        }

        class MenuItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            private val imageView = view.findViewById<ImageView>(R.id.image_view)
            private val textView = view.findViewById<TextView>(R.id.text_view)
            fun bind(menuItem: MenuItem, onClickListener: View.OnClickListener?, wearableListPopup: WearableListPopup) {
                // Rows are recycled, so visibility is set both ways. INVISIBLE keeps the icon's
                // space, so the title keeps its position on rows without an icon.
                menuItem.icon?.let {
                    // set the icon, shown again on a row that had none
                    imageView.visibility = View.VISIBLE
                    // The white SRC_IN filter turns every opaque pixel of the icon white and keeps
                    // its transparency.
                    imageView.setImageDrawable(
                            menuItem.icon.apply { colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) }
                    )
                } ?: run { imageView.visibility = View.INVISIBLE }

                textView.text = menuItem.title

                // set the click listeners
                view.setOnClickListener(object : View.OnClickListener {
                    // The mapped listener runs first, while the popup is still attached. The popup
                    // then closes after every tap, even when no listener is mapped.
                    override fun onClick(v: View?) {
                        onClickListener?.onClick(v)
                        wearableListPopup.hide()
                    }

                })
            }
        }
    }
}
