/*
 * Shows the devices that Device.sort produced as RecyclerView rows, and passes taps on a row back
 * to the listener the screen registers. setDevices replaces the whole list and redraws every row.
 * Each bind sets the name, the optional reason label, the highlight and fresh click handlers from
 * the row's current Device. The handlers read the listener at tap time, so taps before one is set
 * do nothing.
 */
package devices

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmetra.bradatia.management.R

/**
 * The widget's device list: one row per device, its name and, when it cannot be picked, why. The
 * picked row is highlighted.
 */
class DeviceAdapter(context: Context) : RecyclerView.Adapter<DeviceAdapter.Holder>() {

    interface DeviceClickListener {
        fun onDeviceClick(currentDevice: Device)

        fun onDeviceLongClick(device: Device)
    }

    private val inflater = LayoutInflater.from(context)
    private var devices: List<Device> = emptyList()
    private var clickListener: DeviceClickListener? = null

    fun setDevices(devices: List<Device>) {
        this.devices = devices
        // Every row is rebound, with no per-item diffing.
        notifyDataSetChanged()
    }

    fun setClickListener(listener: DeviceClickListener) {
        clickListener = listener
    }

    override fun getItemCount(): Int = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.adapter_searched_device, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val device = devices[position]
        holder.name.text = device.item.name
        val note = when {
            // Checked first because a device past the limit on a paying account also has
            // isSubscribed false; this order gives it the checkout label instead of the
            // subscription prompt.
            device.isCheckoutPending -> R.string.label_oversubscribed
            !device.isSubscribed -> R.string.subs_prompt_title
            else -> 0
        }
        // No string resource id is 0, so 0 means no label. Visibility is set in both cases because
        // a recycled holder keeps the last row's state.
        if (note != 0) holder.description.setText(note)
        holder.description.visibility = if (note != 0) View.VISIBLE else View.GONE
        // Both branches set a background, so a recycled holder never keeps an earlier row's
        // highlight.
        holder.itemView.setBackgroundResource(if (device.isSelected) R.color.divider else R.color.transparent)
        holder.itemView.setOnClickListener { clickListener?.onDeviceClick(device) }
        holder.itemView.setOnLongClickListener {
            clickListener?.onDeviceLongClick(device)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.requireViewById(R.id.deviceNameView)
        val description: TextView = view.requireViewById(R.id.deviceDescriptionView)
    }
}
