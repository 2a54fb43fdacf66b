/*
 * Hosts the main shell header, whose four controls pass clicks to a ShellHeaderListener. It also
 * has a tab counter and an add-device button that the caller shows or hides. update reads the
 * default device from Manager on an IO coroutine. Then, on the main thread, it shows the first
 * button only when that device is active. It runs once during construction and again on each later
 * call.
 */
package com.velmetra.bradatia.management.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import data.Manager
import databinding.ShellHeaderBarBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ShellHeaderListener

class ShellHeaderBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private lateinit var binding : ShellHeaderBarBinding
    init {
        setUpBinding()
    }

    /**
     * Stays null until setListener is called, so clicks before then are ignored.
     */
    private var listener : ShellHeaderListener? = null

    private fun setUpBinding() {

        this.orientation = VERTICAL
        binding = ShellHeaderBarBinding.inflate(LayoutInflater.from(context))

        addView(binding.root)

        binding.tabCountView.visibility = GONE

        // A null transformation method shows the button text exactly as set, with no transform
        // such as all caps.
        binding.addDeviceButton.transformationMethod = null
        binding.firstButton.setOnClickListener { handleFirstClick(it) }
        binding.tabCountView.setOnClickListener { handleSecondClick(it) }
        binding.thirdButton.setOnClickListener { handleThirdClick(it) }
        binding.addDeviceButton.setOnClickListener { handleFourthClick(it) }

        update()
    }

    private fun handleFirstClick(view: View) {
        listener?.onFirstAction()
    }

    private fun handleSecondClick(view: View) {
        listener?.onSecondAction()
    }

    private fun handleThirdClick(view: View) {
        listener?.onThirdAction()
    }

    private fun handleFourthClick(view: View) {
        listener?.onFourthAction()
    }

    fun update() {
        CoroutineScope(Dispatchers.IO).launch {

            val device = Manager.getDefaultDevice()

            withContext(Dispatchers.Main) {
                // A null device and an inactive device both hide the button.
                binding.firstButton.visibility = if (device?.isActive() == true) VISIBLE else GONE
            }
        }
    }

    fun setAddDeviceButtonVisible(showAdd: Boolean) {
        binding.addDeviceButton.visibility = if (showAdd) VISIBLE else INVISIBLE
    }

    fun setListener(listener: ShellHeaderListener?) {
        this.listener = listener
    }

    fun setTabCount(tabCount: Int) {
        // A count of 0 or less hides the counter, though its text is still set, for example to
        // "0".
        binding.tabCountView.visibility = if(tabCount > 0) VISIBLE else GONE
        binding.tabCountView.text = tabCount.toString()
    }
}
