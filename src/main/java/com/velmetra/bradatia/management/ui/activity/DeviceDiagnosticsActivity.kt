/*
 * Shows diagnostics for one device that arrives as a serialized string in the launching intent's
 * extras. The activity deserializes it and fills the header with the name and an upgrade link. It
 * then builds a three-page ViewPager of diagnostics fragments and highlights the tab for the
 * selected page. A loading indicator runs until the command-output fragment calls
 * DataLoadedListener.onDataLoaded, which reveals the results through showResults. The device must
 * be deserialized before the pager adapter is built, because the adapter's init reads it. The
 * companion holds shell command strings that are exposed read-only.
 */
package com.velmetra.bradatia.management.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import com.velmetra.bradatia.management.R
import databinding.DeviceDiagnosticsBinding
import diagnostics.BaseDiagnosticsFragment
import diagnostics.CommandOutputFragment
import diagnostics.NetworkInfoFragment
import diagnostics.SystemInfoFragment
import model.DeviceItem
import serialization.Serializer
import utils.LinkInfo
import utils.Snackbars
import utils.TextLinks

class DeviceDiagnosticsActivity : BaseActivity() {
    /**
     * Assigned in setupViews before SectionsPagerAdapter is constructed, since the adapter's init
     * passes it to newly created fragments.
     */
    private lateinit var device: DeviceItem
    /**
     * Filled only by the adapter's init and read by getItem by page position. For fresh fragments
     * the order is command output, system info, network info; reused fragments keep the fragment
     * manager's order.
     */
    private val fragments = ArrayList<BaseDiagnosticsFragment>()
    private lateinit var binding: DeviceDiagnosticsBinding

    private var serializedDevice: String? = null
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    private var finishing = false

    companion object {
        /**
         * Each backing field gets its value in the companion init block, and only the matching
         * getter below exposes it.
         */
        private var interfacesCommand: String
        private var ifconfigCommand: String

        private var dnsConfigCommand: String
        private var diskUsageCommand: String

        private var mountsCommand: String
        private var memInfoCommand: String

        private var cpuInfoCommand: String
        private var cpuStatCommand: String

        private var arpCommand: String

        private var placeholder = ".~."

        val arp: String
            get() = arpCommand

        val cpuInfo: String
            get() = cpuInfoCommand

        val diskUsage: String
            get() = diskUsageCommand

        val ifconfig: String
            get() = ifconfigCommand

        val interfaces: String
            get() = interfacesCommand

        val memInfo: String
            get() = memInfoCommand

        val mounts: String
            get() = mountsCommand

        val cpuStat: String
            get() = cpuStatCommand

        val dnsConfig: String
            get() = dnsConfigCommand

        init {
            // Lists interface names: the ifconfig -s table is piped through sed, which strips each
            // line from the first space or bell character onward and deletes empty lines.
            interfacesCommand = "ifconfig -s | sed 's/[ \\a].*//;/^$/d'"
            ifconfigCommand = "ifconfig"
            dnsConfigCommand = "cat /etc/resolv.conf"
            diskUsageCommand = "df -h"
            mountsCommand = "mount"
            memInfoCommand = "cat /proc/meminfo"
            cpuInfoCommand = "cat /proc/cpuinfo"
            cpuStatCommand = "cat /proc/stat"
            arpCommand = "arp -a"
        }
    }

    override val analyticsName: String?
        get() = "DeviceDiagnostic"

    interface DataLoadedListener {
        fun onDataLoaded()
    }

    /**
     * Hides the soft keyboard, using the decor view's window token, before the activity closes.
     */
    override fun finish() {
        finishing = true
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)

        super.finish()
    }

    /**
     * The serialized device is read before super.onCreate. A missing intent or extra leaves
     * serializedDevice null, and setupViews then finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val intent = intent

        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                serializedDevice = extras.getString("serializedDevice")
            }
        }

        super.onCreate(savedInstanceState)

        binding = DeviceDiagnosticsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViews()
    }

    private fun setupViews() {
        // If deserialization yields null, finish() is called and setup stops, leaving the inflated
        // layout unpopulated.
        val obj = Serializer.deserialize(serializedDevice, DeviceItem::class.java)
                ?: return finish()
        device = obj

        binding.apply {
            // The limit of 6 is above the page count of 3, so every page stays alive once created.
            viewPager.offscreenPageLimit = 6
            tabOne.alpha = 1f
            tabTwo.alpha = 0.5f
            tabThree.alpha = 0.5f
            footer.visibility = View.INVISIBLE
            deviceName.text = device.name
            // The link text opens WebActivity only when the device reports the WebView feature;
            // otherwise a snackbar is shown instead.
            TextLinks.applyLinks(true, upgradeLink,
                    LinkInfo(Color.parseColor("#3366BB"), getString(R.string.lb_update_agent_message_2),
                            Runnable {
                                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                                    Snackbars.show("No web browser installed", Snackbars.Type.LIGTH, this@DeviceDiagnosticsActivity)
                                    return@Runnable
                                }

                                val i = Intent(this@DeviceDiagnosticsActivity, WebActivity::class.java)
                                i.putExtra("url", "http://docs.product.example/docs/upgrade")
                                i.putExtra("pageName", "Upgrade")
                                i.putExtra("trackingKey", "time_upgrade_content")
                                startActivity(i)
                            }))

            // The banner is made visible only when upgradeUrl is present; otherwise it keeps its
            // layout visibility.
            if (device.upgradeUrl != null) {
                upgradeBanner.visibility = View.VISIBLE
            }

            closeButton.setOnClickListener { finish() }
        }

        val mPageChangeListener : ViewPager.OnPageChangeListener =
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // Selecting a page drives the tab highlight, so swiping and the tab state stay in
                // step.
                override fun onPageSelected(position: Int) {
                    highlightTab(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            }

        binding.apply {
            viewPager.addOnPageChangeListener(mPageChangeListener)
            pagerContainer.visibility = View.VISIBLE
            resultsContainer.visibility = View.GONE
            mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
            viewPager.adapter = mSectionsPagerAdapter
            // Ends with the results area INVISIBLE while the indicator runs; it stays hidden until
            // showResults.
            resultsContainer.visibility = View.INVISIBLE
            loadingIndicator.start()
            // Posted so that page 0 is selected after the pager has been attached and laid out.
            viewPager.post { binding.viewPager.currentItem = 0 }
        }
    }

    /**
     * Resets all three tabs to gray at half alpha, then marks only the tab at position. Example:
     * position 1 makes tabTwo black at full alpha; any position outside 0..2 leaves every tab
     * dimmed.
     */
    private fun highlightTab(position: Int) {
        binding.apply {
            tabOne.setBackgroundResource(R.drawable.rounded_corners_gray)
            tabTwo.setBackgroundResource(R.drawable.rounded_corners_gray)
            tabThree.setBackgroundResource(R.drawable.rounded_corners_gray)

            tabOne.alpha = 0.5f
            tabTwo.alpha = 0.5f
            tabThree.alpha = 0.5f

            when (position) {
                0 -> {
                    tabOne.setBackgroundResource(R.drawable.rounded_corners_black_toast)
                    tabOne.alpha = 1f
                }
                1 -> {
                    tabTwo.setBackgroundResource(R.drawable.rounded_corners_black_toast)
                    tabTwo.alpha = 1f
                }
                2 -> {
                    tabThree.setBackgroundResource(R.drawable.rounded_corners_black_toast)
                    tabThree.alpha = 1f
                }
            }
        }
    }

    /**
     * Reached through the DataLoadedListener given to CommandOutputFragment. It hides and stops
     * the indicator, then shows the results and the footer.
     */
    fun showResults() {
        binding.apply {
            resultsContainer.visibility = View.VISIBLE
            loadingIndicator.visibility = View.GONE
            loadingIndicator.stop()
            footer.visibility = View.VISIBLE
        }
    }

    /**
     * Inner, so its init can read device, fragments and supportFragmentManager from this activity.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        init {
            val resultsCallback = object : DataLoadedListener {
                override fun onDataLoaded() {
                    showResults()
                }
            }
            // After the activity is recreated, the fragment manager may already hold the pages.
            // When it holds exactly three, they are reused, and only the command-output fragment
            // gets its callback reassigned so it reaches this instance's showResults.
            val savedFrags = supportFragmentManager.fragments
            // Reuse the fragments the fragment manager already holds instead of creating new ones
            if (savedFrags.size == 3) {
                for (frag in savedFrags) {
                    when (frag) {
                        is CommandOutputFragment -> {
                            fragments.add(frag)
                            frag.resultsCallback = resultsCallback
                        }
                        is SystemInfoFragment -> fragments.add(frag)
                        is NetworkInfoFragment -> fragments.add(frag)
                    }
                }
            } else {
                val cf = CommandOutputFragment.newInstance(resultsCallback, device)
                val sf = SystemInfoFragment.newInstance(device)
                val nf = NetworkInfoFragment.newInstance(device)
                fragments.add(cf)
                fragments.add(sf)
                fragments.add(nf)
            }
        }

        /**
         * The page count is fixed at 3, and getItem returns the fragment stored at that index of
         * fragments.
         */
        override fun getCount(): Int = 3

        override fun getItem(position: Int): Fragment {
            return fragments.get(position)
        }
    }
}
