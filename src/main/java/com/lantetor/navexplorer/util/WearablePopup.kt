/*
 * Shows a popup fragment on a wear activity with an optional image, text and accept/deny buttons.
 * Builder sets the values before show, because onCreateView reads them once when it builds the
 * view. show adds the fragment to drawer_layout, and hide removes it. Every button press or swipe
 * ends in hide.
 */
package com.lantetor.navexplorer.util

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
    lateinit var mainActivity: MainActivityWear
    /**
     * -1 means no image; any other value is shown as a drawable resource.
     */
    var resourceId = -1
    var text = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.wearable_popup, container, false)
        val image = view.findViewById<ImageView>(R.id.image)
        if (resourceId != -1) {
            image.visibility = View.VISIBLE
            image.setImageResource(resourceId)
        }
        val textView = view.findViewById<TextView>(R.id.text)
        // Blank text leaves the text view as the layout defines it.
        if (text.isNotBlank()) {
            textView.visibility = View.VISIBLE
            textView.text = text
        }

        val acceptDenyBtns = view.findViewById<FrameLayout>(R.id.accept_deny_buttons)
        if (positiveListener != null) {
            acceptDenyBtns.visibility = View.VISIBLE
            val acceptButton = view.findViewById<ImageButton>(R.id.accept)
            acceptButton.setOnClickListener {
                positiveListener?.onClick(getView())
                hide()
            }
        }
        // Either listener reveals the whole button frame. A popup with only a negative listener
        // therefore still shows an accept button that has no click handler.
        if (negativeListener != null) {
            acceptDenyBtns.visibility = View.VISIBLE
        }
        // The deny handler is always attached; with no negative listener it only hides the popup.
        val denyButton = view.findViewById<ImageButton>(R.id.deny)
        denyButton.setOnClickListener {
            negativeListener?.onClick(getView())
            hide()
        }

        val swipeDismissLayout = view.findViewById<SwipeDismissFrameLayout>(R.id.swipe_dismiss)
        swipeDismissLayout.addCallback(object : SwipeDismissFrameLayout.Callback() {
            override fun onDismissed(layout: SwipeDismissFrameLayout) {
                super.onDismissed(layout)
                swipeDismissLayout.visibility = View.GONE
                // Here the negative listener receives the deny button, whereas a button click
                // passes the popup's root view.
                negativeListener?.onClick(denyButton)
                hide()
                // This path reads mainActivity, which only show sets.
                if (!dismissible) {
                    mainActivity.finish()
                }
            }
        })

        return view
    }

    var positiveListener: View.OnClickListener? = null
    var negativeListener: View.OnClickListener? = null
    var dismissible = true

    /**
     * With no attached activity, each safe call yields null and nothing is removed.
     * commitAllowingStateLoss lets the removal run even after the activity saved its state.
     */
    fun hide() {
        val transaction = activity
            ?.supportFragmentManager
            ?.beginTransaction()
            ?.remove(this)
            ?.commitAllowingStateLoss()
    }

    fun show(mainActivity: MainActivityWear) {
        this.mainActivity = mainActivity

        val transaction = mainActivity
            .supportFragmentManager
            ?.beginTransaction()
            ?.setCustomAnimations(R.animator.slide_in, 0)
            ?.add(R.id.drawer_layout, this)
            ?.commitAllowingStateLoss()

        Log.d("tag", "wearable popup shown")
    }

    /**
     * Every setter changes the one popup created with this Builder and returns the Builder for
     * chaining. build returns that same instance each time.
     */
    class Builder {
        private val wearablePopup = WearablePopup()
        fun setImage(id: Int) = this.apply { wearablePopup.resourceId = id }
        fun setText(text: String) = this.apply { wearablePopup.text = text }
        fun setPositive(listener: View.OnClickListener) =
            this.apply { wearablePopup.positiveListener = listener }

        fun setNegative(listener: View.OnClickListener) =
            this.apply { wearablePopup.negativeListener = listener }

        fun setDismissible(b: Boolean) =
            this.apply { wearablePopup.dismissible = b }

        fun build() = wearablePopup
    }
}
