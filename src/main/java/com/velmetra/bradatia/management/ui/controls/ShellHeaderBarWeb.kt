/*
 * Hosts a header with a single web button, inflated from a binding and added to this vertical
 * layout. Each tap calls onWeb on the WebListener from setListener. Taps do nothing while that
 * listener is null.
 */
package com.velmetra.bradatia.management.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import databinding.ShellHeaderBarWebBinding

class ShellHeaderBarWeb(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private lateinit var binding : ShellHeaderBarWebBinding
    init {
        setUpBinding()
    }

    private var listener : WebListener? = null

    private fun setUpBinding() {

        binding = ShellHeaderBarWebBinding.inflate(LayoutInflater.from(context))

        this.orientation = VERTICAL

        addView(binding.root)

        binding.webButton.setOnClickListener { handleWebClick(it) }
    }

    private fun handleWebClick(view: View) {
        listener?.onWeb()
    }

    fun setListener(listener: WebListener?) {
        this.listener = listener
    }

    interface WebListener {
        fun onWeb()
    }
}
