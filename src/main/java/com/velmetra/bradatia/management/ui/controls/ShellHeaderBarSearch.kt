/*
 * Hosts a search header, inflated from a binding and added to this vertical layout. Each tap on
 * its search button calls onSearch on the SearchListener from setListener. Taps are ignored while
 * no listener is set.
 */
package com.velmetra.bradatia.management.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import databinding.ShellHeaderBarSearchBinding

class ShellHeaderBarSearch(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private lateinit var binding : ShellHeaderBarSearchBinding
    init {
        setUpBinding()
    }

    private var listener : SearchListener? = null

    private fun setUpBinding() {

        binding = ShellHeaderBarSearchBinding.inflate(LayoutInflater.from(context))
        this.orientation = VERTICAL

        addView(binding.root)

        binding.searchButton.setOnClickListener { handleSearchClick(it) }
    }

    private fun handleSearchClick(view: View) {
        listener?.onSearch()
    }

    fun setListener(listener: SearchListener?) {
        this.listener = listener
    }

    interface SearchListener {
        fun onSearch()
    }
}
