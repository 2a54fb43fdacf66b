/*
 * Hosts the scanner header, whose secondary and toggle buttons pass taps to a ScannerListener. The
 * state property drives the secondary button: each assignment calls applyState, which shows or
 * hides that button and may change its icon.
 */
package com.velmetra.bradatia.management.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.velmetra.bradatia.management.R
import databinding.ShellHeaderBarScannerBinding

class ShellHeaderBarScanner(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    companion object {
        const val STATE_FIRST = 1
        const val STATE_SHOW_INSTRUCT = 2
        const val STATE_ERROR = 3
    }

    /**
     * The initial STATE_FIRST is stored without running the setter. The secondary button therefore
     * keeps its layout visibility until state is first assigned.
     */
    var state : Int = STATE_FIRST
        set(value) {
            field = value
            applyState()
        }

    private lateinit var binding : ShellHeaderBarScannerBinding
    init {
        setUpBinding()
    }

    private var listener : ScannerListener? = null

    private fun setUpBinding() {

        this.orientation = VERTICAL
        binding = ShellHeaderBarScannerBinding.inflate(LayoutInflater.from(context))

        addView(binding.root)

        binding.secondaryButton.setOnClickListener { handleSecondaryClick(it) }
        binding.toggleButton.setOnClickListener { handlePrimaryClick(it) }
    }

    private fun handleSecondaryClick(view: View) {
        listener?.onSecondaryClick()
    }

    private fun handlePrimaryClick(view: View) {
        listener?.onPrimaryClick()
    }

    private fun applyState() {
        // Any value other than STATE_FIRST or STATE_ERROR shows the button. Only
        // STATE_SHOW_INSTRUCT also sets the close icon, so any other shown value keeps the current
        // icon.
        binding.secondaryButton.visibility = if(state == STATE_FIRST || state == STATE_ERROR) GONE else VISIBLE

        if (state == STATE_SHOW_INSTRUCT) {
            binding.secondaryButton.setImageResource(R.drawable.ic_action_navigation_close)
        }
    }

    fun setHasToggle(hasToggle : Boolean) {
        binding.toggleButton.visibility = if(hasToggle) VISIBLE else GONE
    }

    fun setListener(listener: ScannerListener?) {
        this.listener = listener
    }

    interface ScannerListener {
        fun onSecondaryClick()
        fun onPrimaryClick()
    }
}
