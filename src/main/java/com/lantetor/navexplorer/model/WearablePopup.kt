/*
 * Shows a fragment popup over a wearable activity with an optional image, optional text and
 * accept/deny buttons, and removes itself when a button is tapped or the popup is swiped away. The
 * nested Builder fills the public fields of one instance, show() attaches it to the activity's
 * drawer_layout container, and onCreateView then reads those fields once to decide which views to
 * reveal and which listeners to wire, so they must be set before the view is created.
 */
package com.lantetor.navexplorer.model

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.wear.widget.SwipeDismissFrameLayout
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.activity.MainActivityWear

class WearablePopup : Fragment() {

    /**
     * On button taps both listeners receive the popup's root view, not the tapped button; a swipe
     * dismissal passes the deny button to negativeListener instead.
     */
    var negativeListener : View.OnClickListener? = null
    var positiveListener : View.OnClickListener? = null
    /**
     * -1 means no image; any other value goes to setImageResource.
     */
    var resourceId = -1
    var text = String()
    /**
     * When false, a swipe dismissal also finishes mainActivity.
     */
    var dismissible = true

    /**
     * Assigned only in show(), so it is uninitialized if the fragment is attached any other way.
     */
    lateinit var mainActivity : MainActivityWear

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.wearable_popup, container, false)

        val image = view.findViewById<ImageView>(R.id.image)
        if (resourceId != -1) {
            image.visibility = View.VISIBLE
            image.setImageResource(resourceId)
        }

        val textView = view.findViewById<TextView>(R.id.text)
        if (!text.isBlank()) {
            textView.visibility = View.VISIBLE
            textView.text = text
        }

        val buttons = view.findViewById<FrameLayout>(R.id.accept_deny_buttons)
        if (positiveListener != null) {
            buttons.visibility = View.VISIBLE
            val accept : ImageButton = view.findViewById(R.id.accept)
            accept.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    positiveListener?.onClick(this@WearablePopup.view)
                    hide()
                }
            })
        }

        // The button row is revealed when either listener is set, but only the accept button's
        // handler depends on positiveListener.
        if (negativeListener != null) {
           buttons.visibility = View.VISIBLE
        }

        val deny = view.findViewById<ImageButton>(R.id.deny)
        // Deny always removes the popup, with or without a negativeListener.
        deny.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                negativeListener?.onClick(this@WearablePopup.view)
                hide()
            }
        })

        val swipeDismiss = view.findViewById<SwipeDismissFrameLayout>(R.id.swipe_dismiss)
        // A swipe counts as a deny: the frame is hidden at once, the negative listener runs, and
        // then the fragment is removed.
        swipeDismiss.addCallback(object : SwipeDismissFrameLayout.Callback() {
            override fun onDismissed(layout: SwipeDismissFrameLayout) {
                super.onDismissed(layout)
                swipeDismiss.visibility = View.GONE
                negativeListener?.onClick(deny)
                hide()
                if (!dismissible) mainActivity.finish()
            }
        })

        return view
    }

    fun hide() {
        // If the fragment is no longer attached, activity is null and nothing happens.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    fun show(mainActivity : MainActivityWear) {
        this.mainActivity = mainActivity
        val transaction = mainActivity.supportFragmentManager.beginTransaction()
        // 0 leaves the exit animation unset.
        transaction.setCustomAnimations(R.animator.slide_in, 0)
        transaction.add(R.id.drawer_layout, this)
        transaction.commitAllowingStateLoss()
        Log.d("tag", "wearable popup shown")
    }

    class Builder {
        /**
         * Every setter writes into this one instance, so build() returns the same object each
         * time.
         */
        private val wearablePopup : WearablePopup = WearablePopup()

        fun setImage(resourceId : Int) : Builder {
            wearablePopup.resourceId = resourceId
            return this
        }

        fun setText(text : String) : Builder {
            wearablePopup.text = text
            return this
        }

        fun setPositive(listener : View.OnClickListener) : Builder {
            wearablePopup.positiveListener = listener
            return this
        }

        fun setNegative(listener : View.OnClickListener) : Builder {
            wearablePopup.negativeListener = listener
            return this
        }

        fun setDismissible(dismissible: Boolean) : Builder {
            wearablePopup.dismissible = dismissible
            return this
        }

        fun build() : WearablePopup {
            return wearablePopup
        }
    }
}
