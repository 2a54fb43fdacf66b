/*
 * Looks up the five views of the reboot widget's configure layout once, when the binding is built,
 * so a screen holds typed fields instead of searching the view tree again.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.velmetra.bradatia.management.R

/**
 * The views of activity_reboot_widget_configure, by id.
 */
class ActivityRebootWidgetConfigureBinding private constructor(val root: LinearLayout) {

    val searchInput: EditText = root.requireViewById(R.id.searchInput)
    val deviceList: RecyclerView = root.requireViewById(R.id.deviceList)
    val confirmButton: Button = root.requireViewById(R.id.confirmButton)
    val cancelButton: Button = root.requireViewById(R.id.cancelButton)
    val loadingView: ProgressBar = root.requireViewById(R.id.loadingView)

    companion object {
        // Inflates with a null parent, so the XML root's layout parameters have no parent to apply
        // to. requireViewById then throws at construction if any of the five ids is missing from
        // the layout.
        fun inflate(inflater: LayoutInflater): ActivityRebootWidgetConfigureBinding =
            ActivityRebootWidgetConfigureBinding(inflater.inflate(R.layout.activity_reboot_widget_configure, null, false) as LinearLayout)
    }
}
