/*
 * Hosts a settings header with a primary and a secondary button, inflated from a binding and added
 * to this vertical layout. Each button's tap calls the matching SettingsListener method. Taps are
 * ignored while no listener is set.
 */
package com.velmetra.bradatia.management.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import databinding.ShellHeaderBarSettingsBinding

class ShellHeaderBarSettings(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private lateinit var binding : ShellHeaderBarSettingsBinding
    init {
        setUpBinding()
    }

    private var listener : SettingsListener? = null

    private fun setUpBinding() {
        this.orientation = VERTICAL

        binding = ShellHeaderBarSettingsBinding.inflate(LayoutInflater.from(context))

        addView(binding.root)

        binding.secondaryButton.setOnClickListener { handleSecondaryClick(it) }
        binding.primaryButton.setOnClickListener { handlePrimaryClick(it) }
    }

    private fun handleSecondaryClick(view: View) {
        listener?.onSecondaryClick()
    }

    private fun handlePrimaryClick(view: View) {
        listener?.onPrimaryClick()
    }

    fun setListener(listener: SettingsListener?) {
        this.listener = listener
    }

    /**
     * primaryButton maps to onPrimaryClick and secondaryButton to onSecondaryClick, so
     * implementers must handle both.
     */
    interface SettingsListener {
        fun onSecondaryClick()
        fun onPrimaryClick()
    }
}
