/*
 * Hosts a header with a single back button, inflated from its binding and added to this vertical
 * layout. Each tap calls onBack on the ManualListener given to setListener. Taps are dropped while
 * no listener is set.
 */
package com.velmetra.bradatia.management.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import databinding.ShellHeaderBarManualBinding

class ShellHeaderBarManual(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private lateinit var binding : ShellHeaderBarManualBinding
    init {
        setUpBinding()
    }

    private var listener : ManualListener? = null

    private fun setUpBinding() {

        this.orientation = VERTICAL
        binding = ShellHeaderBarManualBinding.inflate(LayoutInflater.from(context))

        addView(binding.root)

        binding.backButton.setOnClickListener { handleBackClick(it) }
    }

    private fun handleBackClick(view: View) {
        listener?.onBack()
    }

    fun setListener(listener: ManualListener?) {
        this.listener = listener
    }

    interface ManualListener {
        fun onBack()
    }
}
