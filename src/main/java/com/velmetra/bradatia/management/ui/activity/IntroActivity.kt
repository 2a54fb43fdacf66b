/*
 * Runs a three-page onboarding pager with login and signup buttons and page indicator dots.
 * IntroActivity builds the pager. Each SectionFragment page inflates a portrait or landscape
 * layout, fills its title and text by section number, and asks the activity's shared
 * IntroViewModel for an image sized to its laid-out width. The view model's images map and
 * currentPage value are the shared state: fragments observe images to swap in bitmaps, and the
 * activity observes currentPage to move the pager and indicators, while swipes feed back into it.
 * initViews must run only after onCreate has inflated the binding.
 */
package com.velmetra.bradatia.management.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.velmetra.bradatia.management.R
import base.BaseActivity
import viewmodel.IntroViewModel
import databinding.ActivityIntroBinding

class IntroActivity : BaseActivity() {
    private lateinit var binding: ActivityIntroBinding
    /**
     * Scoped to the activity, so every SectionFragment page reaches this same instance through
     * getViewModelOf and shares one images map.
     */
    private val viewModel: IntroViewModel by viewModels { IntroViewModel.Factory() }
    private var pagerAdapter: SectionsPagerAdapter? = null
    /**
     * Holds the three indicator dots in page order; updateIndicators indexes it by page position,
     * so its length has to match the adapter count.
     */
    lateinit var indicators: Array<ImageView>

    override fun getScreenName() = "Intro"

    companion object {
        @JvmStatic
        fun getViewModelOf(activity: IntroActivity) = activity.viewModel
        private fun onLoginClick(activity: IntroActivity, view: View) {
            activity.startActivity(Intent(activity, LoginEmailActivity::class.java))
        }

        private fun onSignupClick(activity: IntroActivity, view: View) {
            activity.startActivity(Intent(activity, SignupEmailActivity::class.java))
        }
        private fun onSkipIntroClick(activity: IntroActivity, view: View){
            activity.skipIntro(true)
        }

    }

    /**
     * Re-attaching the adapter resets the pager, so the page is restored from the view model
     * afterwards; the non-null assertion throws if currentPage has no value yet.
     */
    private fun syncPagerPosition() {
        binding.viewPager.adapter = pagerAdapter
        val position = viewModel.currentPage.value!!
        binding.viewPager.currentItem = position
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        syncPagerPosition()
    }

    /**
     * Pager positions 0 to 2 map to section numbers 1 to 3 through getItem, so position 2 builds
     * section 3; getPageTitle returns null for any other position.
     */
    class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int { return 3 }
        override fun getItem(position: Int): Fragment { return SectionFragment.newInstance(position + 1) }
        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "SECTION 1"
                1 -> return "SECTION 2"
                2 -> return "SECTION 3"
            }
            return null
        }
    }

    class SectionFragment : Fragment() {
        private  var sectionImage: ImageView? = null
        private  var descriptionFrame: View? = null
        private var imageWrapper: View? = null
        companion object {
            fun newInstance(sectionNumber: Int): SectionFragment {
                val fragment = SectionFragment()
                val args = Bundle()
                args.putInt("section_number", sectionNumber)
                fragment.arguments = args
                return fragment
            }
            /**
             * Images are keyed by the drawable resource ID of the page's placeholder, so page 1
             * (pageIndex 0) looks up placeholder1's ID; a missing entry leaves the current image
             * unchanged.
             */
            private fun onImagesLoaded(
                fragment: SectionFragment,
                imagesMap: HashMap<Int, Bitmap>,
            ) {
                if (imagesMap?.get(fragment.placeholders[fragment.pageIndex]) != null) {
                    fragment.sectionImage?.setImageBitmap(
                        imagesMap.get(fragment.placeholders[fragment.pageIndex])
                    )
                }
            }
            private fun onLayoutChanged(
                fragment: SectionFragment,
                v: View?,
                left: Int, top: Int, right: Int, bottom: Int,oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // A width of zero means the wrapper has not been laid out yet, so no load is
                // requested. Once it has, bounds 0 to 720 give 720, and the view model is asked
                // for this page's image at that width. This happens each time the listener fires.
                val imageWidth = right - left
                if (imageWidth > 0) {
                    // The casts throw if the fragment is not attached to an IntroActivity.
                    val activity = fragment.activity as IntroActivity
                    val imageResId = fragment.placeholders!![fragment.pageIndex]
                    getViewModelOf(activity)
                        .loadImage(imageResId, fragment.sectionImage!!, imageWidth)
                }
            }
            private fun onPostLayout(fragment: SectionFragment){
                fragment.adjustImageHeight()
            }
        }
        /**
         * sectionNumber is 1-based and comes from the arguments; pageIndex is the 0-based index
         * into placeholders, set in onCreateView before any listener reads it.
         */
        private var sectionNumber = 0
        private var pageIndex = 0
        private val placeholders =
            intArrayOf(R.drawable.placeholder1, R.drawable.placeholder2, R.drawable.placeholder3)

        /**
         * Adjusts only phones whose activity is not finishing. The description frame height is
         * converted from dp to pixels by screen density, so 150 dp at density 2.0 gives 300 px in
         * portrait.
         */
        private fun adjustImageHeight() {
            if (requireActivity().isFinishing) {
                return
            }
            val introActivity = activity as IntroActivity
            if (!introActivity.isPhone()) {
                return
            }
            val orientation = activity?.resources?.configuration?.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape: 77 dp description frame and 40 px bottom padding on the image wrapper
                val height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 77f, activity?.resources?.displayMetrics
                ).toInt()
                descriptionFrame!!.layoutParams.height = height
                imageWrapper!!.setPadding(0, 0, 0, 40)
            } else {
                // Clears the landscape padding so that rotating back to portrait does not keep the
                // 40 px gap.
                imageWrapper!!.setPadding(0, 0, 0, 0)
                // Portrait: 150 dp description frame
                val height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 150f, activity?.resources?.displayMetrics
                ).toInt()
                descriptionFrame!!.layoutParams.height = height
            }
        }

        /**
         * The views inflated in onCreateView stay in place on rotation; only their heights and
         * padding are changed here.
         */
        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            adjustImageHeight()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            sectionNumber = requireArguments().getInt("section_number")
            pageIndex = sectionNumber - 1
            // The landscape or portrait layout is chosen once, from the orientation at inflation
            // time.
            val orientation = activity?.resources?.configuration?.orientation
            val rootView = inflater.inflate(
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) R.layout.fragment_pager_phone_land
                else R.layout.fragment_pager, container, false
            )

            sectionImage = rootView.findViewById(R.id.section_img)
            val title = rootView.findViewById<TextView>(R.id.section_label)
            val description = rootView.findViewById<TextView>(R.id.descriptionView)
            imageWrapper = rootView.findViewById(R.id.imageWrapper)
            val introActivity = activity as IntroActivity
            // Observing with viewLifecycleOwner ties the observer to this page view, so it stops
            // when the view is destroyed and a new one is registered when it is re-created.
            getViewModelOf(introActivity).images.observe(viewLifecycleOwner)
            { imagesMap -> onImagesLoaded(this, imagesMap)}
            descriptionFrame = rootView.findViewById(R.id.descriptionFrame)
            // Image loading starts from this listener because the target width is only known after
            // layout.
            imageWrapper?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> onLayoutChanged(this, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) }
            var titleText = ""
            var descText = ""
            // A section number outside 1 to 3 leaves both texts empty.
            when (sectionNumber) {
                1 -> {
                    titleText = getString(R.string.dtp_intro_title_1)
                    descText = getString(R.string.dtp_intro_desc_1)
                }
                2 -> {
                    titleText = getString(R.string.dtp_intro_title_2)
                    descText = getString(R.string.dtp_intro_desc_2)
                }
                3 -> {
                    titleText = getString(R.string.dtp_intro_title_3)
                    descText = getString(R.string.dtp_intro_desc_3)
                }
            }
            title.text = titleText
            description.text = descText

            // Measuring with spec 0 (unspecified) gives the image a size before layout; the posted
            // call runs adjustImageHeight later on the UI thread, once the views are attached.
            sectionImage?.measure(0, 0)
            sectionImage?.post{onPostLayout(this)}

            return rootView
        }
    }
    private fun initViews() {
        // A limit of 6 is above the three pages, so every page stays created and each one's layout
        // listener can request its image even while off screen.
        binding.viewPager.offscreenPageLimit = 6
        pagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        indicators = arrayOf(binding.introIndicator0, binding.introIndicator1, binding.introIndicator2)
        binding.skipButton.setOnClickListener { onSkipIntroClick(this, it) }
        binding.skipButton.visibility = View.GONE
        // The label offers the opposite of the API currently in use, so it reads "Use Production
        // API" while on the dev API.
        val useDevEnvLabel = if (isDevApi())"Use Production API" else "Use DEV API"
        binding.apiLabel.text = useDevEnvLabel
        binding.loginButton.setOnClickListener {onLoginClick(this, it)}
        binding.signupButton.setOnClickListener { onSignupClick(this, it)}
        viewModel.currentPage.o(0)
        binding.viewPager.adapter = pagerAdapter
        // Each new currentPage value redraws the dots and moves the pager; swipes report back
        // through onPageSelected below, so either side can drive the page.
        viewModel.currentPage.observe(this) { position ->
            updateIndicators(position)
            binding.viewPager.currentItem = position
        }
        // The multiply filter tints the existing button background yellow; the assertion throws if
        // the button has no background.
        binding.signupButton.background!!.setColorFilter(Color.parseColor("#f3c409"), PorterDuff.Mode.MULTIPLY)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                viewModel.currentPage.m(position)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun finishActivity() { finish() }

    /**
     * binding must be assigned before initViews, which reads it throughout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullscreen(true)
        binding = ActivityIntroBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        initViews()
    }
    /**
     * The dot at position gets the selected drawable and every other dot the unselected one; a
     * position outside 0 to 2 leaves all three unselected.
     */
    fun updateIndicators(position: Int) {
        val length = indicators.size
        for (i in 0 until length) {
            indicators[i].setBackgroundResource(if (i == position) R.drawable.indicator_selected else R.drawable.indicator_unselected)
        }
    }
}
