/*
 * Shows a three-page intro before login, with a row of page indicators kept in step with the
 * ViewPager and buttons that open the email login and sign-up screens. Each page is a
 * PlaceholderFragment that picks a layout by device type and orientation, sets its title and
 * description from its section number, and loads its picture in the background once its image area
 * has a width. All fragments share one MetricsProvider held statically. Finishing the activity,
 * including after a login, records in prefs that the intro was shown.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.core.common.BitmapUtils;
import com.core.common.ui.MetricsProvider;
import com.core.threading.FastAsyncTask;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import java.util.HashMap;

public class PresentationActivity extends AbstractRoboActivity {

    private static final String PAGE_NAME = "Intro";
    static MetricsProvider _staticMetrics;
    ViewPager viewPager;
    Button loginButton;
    Button signUpButton;
    View switchView;
    DTPTextView switchText;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ImageView one;
    ImageView zero;
    ImageView two;
    ImageView[] indicators;
    int page =  0;

    /**
     * Created lazily on first use and then shared by every fragment; the application context is
     * used so the static field holds no activity.
     */
    static MetricsProvider getMetrics(Context context) {
        if(_staticMetrics == null) {
            _staticMetrics = new MetricsProvider(context.getApplicationContext());
        }
        return _staticMetrics;
    }

    @Override
    public void onLoginDone() {
        finish();
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();

        // Lets this screen open without a logged-in user.
        setDoesNotRequireLogin(true);

        // requestFeature only works before content is set, which is why it sits in this early
        // hook.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        // Null check: there may be no support action bar to hide at this point.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_presentation;
    }

    @Override
    protected String getGAPageName() {
        return PAGE_NAME;
    }

    @Override
    protected String getTackingPageKey() {
        return "time_intro_page";
    }

    @Override
    protected void prepareViews() {
        viewPager = findViewById(R.id.viewPager);
        // The limit is above the three pages, so the pager never drops an off-screen page.
        viewPager.setOffscreenPageLimit(6);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        zero   = findViewById(R.id.intro_indicator_0);
        one   = findViewById(R.id.intro_indicator_1);
        two = findViewById(R.id.intro_indicator_2);

        // Order matters: index i lights up for page i, so zero, one, two match pages 0 to 2.
        indicators = new ImageView[] {zero, one, two};

        loginButton = findViewById(R.id.loginButton);
        signUpButton = findViewById(R.id.signUpButton);
        switchView = findViewById(R.id.switchView);
        switchText = findViewById(R.id.switchText);
        switchView.setOnClickListener((v) -> actionSignout(true));

        // The label names the mode you would switch to, so it reads "Use Production API" while dev
        // mode is on.
        switchText.setText(prefs.getDevMode() ? "Use Production API" : "Use DEV API");

        switchView.setVisibility(View.GONE);

        // These open new screens on top of the intro, which stays in place until it is finished.
        loginButton.setOnClickListener((v) -> startActivity(new Intent(this, LoginEmailActivity.class)));
        signUpButton.setOnClickListener((v) -> startActivity(new Intent(this, SignupEmailActivity.class)));

        viewPager.setAdapter(mSectionsPagerAdapter);

        viewPager.setCurrentItem(page);

        // Highlights the first indicator to match the start page, since onPageSelected does not
        // fire for the first item.
        updateIndicators(page);

        // MULTIPLY tints the button's existing background with this yellow instead of replacing
        // it.
        signUpButton.getBackground().setColorFilter(Color.parseColor("#f3c409"), PorterDuff.Mode.MULTIPLY);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicators in step with swipes and programmatic page changes.
                updateIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        adaptToOrientation();

        // Starts App Center analytics and crash reporting each time the views are prepared.
        AppCenter.start(getApplication(), "<APP_CENTER_SECRET>",
                Analytics.class, Crashes.class);
    }

    private void adaptToOrientation() {
        // Sets the same adapter again so the pager lays its pages out anew after a rotation.
        viewPager.setAdapter(mSectionsPagerAdapter);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adaptToOrientation();
    }

    @Override
    public void finish() {
        // Written before the real finish, so every path that calls finish stores the flag.
        prefs.setShownIntro(true);
        super.finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void updateIndicators(int selectedIndex) {
        // Example: selectedIndex 1 marks indicator 1 selected and 0 and 2 unselected; an index
        // outside 0..2 leaves all three unselected.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(i == selectedIndex ?
                    R.drawable.indicator_selected : R.drawable.indicator_unselected);
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            // Positions outside 0..2 have no title.
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Both wrappers are set in onCreateView and resized by updateViewsToOrientation.
         */
        View imageWrapper;

        View descriptionWrapper;

        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        ImageView img;
        /**
         * One picture per section, indexed by section number minus one.
         */
        int[] bgs = new int[] { R.drawable.placeholder1, R.drawable.placeholder2, R.drawable.placeholder3 };

        public PlaceholderFragment() {
        }

        FragmentActivity getLifecycleActivity() {
            // May return null once the fragment is detached; updateViewsToOrientation checks for
            // that.
            return getActivity();
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Kept in the arguments Bundle so onCreateView can read it when the view is built.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Decodes a picture resource off the main thread, scales it to the given width and then
         * puts it on the target ImageView.
         */
        private class LoadImageTask extends FastAsyncTask {
            int imageResource;
            ImageView view;
            private Bitmap finalBitmap;
            int width;

            LoadImageTask(int imageResource, ImageView view, int width) {
                this.imageResource = imageResource;
                this.view = view;
                this.width = width;
            }

            @Override
            protected Object doInBackground(Object[] params) {

                // Reuses a bitmap this fragment has already decoded, so repeated layout changes
                // only rescale it.
                Bitmap bitmap = loadedBitmaps.get(imageResource);

                if(bitmap == null) {
                    bitmap = BitmapUtils.decodeSampledBitmapFromResourceInt(
                            getResources(), imageResource);
                    loadedBitmaps.put(imageResource, bitmap);
                }

                // Integer.MAX_VALUE as the height bound leaves width as the only limit on the
                // scale.
                finalBitmap = BitmapUtils.scaleBitmap(width, Integer.MAX_VALUE, bitmap);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                view.setImageBitmap(finalBitmap);
            }
        }

        /**
         * The cache is per fragment and keyed by drawable resource id.
         */
        private HashMap<Integer, Bitmap> loadedBitmaps = new HashMap<>();

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            updateViewsToOrientation();
        }

        private void updateViewsToOrientation() {

            // Skips the work when the fragment has no activity or its activity is closing.
            if(getLifecycleActivity() == null || getLifecycleActivity().isFinishing()) {
                return;
            }

            // Only tablets are adjusted here; phones get their landscape look from a separate
            // layout in onCreateView.
            if(getMetrics(getLifecycleActivity()).isTablet()) {
                int pixels;
                if(getMetrics(getLifecycleActivity()).getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // dp values become pixels with the display density; at density 2.0, 77 dp
                    // gives 154 px here and 150 dp gives 300 px in portrait.
                    pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            77, getLifecycleActivity().getResources().getDisplayMetrics());

                    descriptionWrapper.getLayoutParams().height = pixels;
                    imageWrapper.setPadding(0,0,0,40);
                } else {
                    imageWrapper.setPadding(0,0,0,0);
                    pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            150, getLifecycleActivity().getResources().getDisplayMetrics());

                    descriptionWrapper.getLayoutParams().height = pixels;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView;

            // Only a phone in landscape gets the dedicated layout; tablets in either orientation
            // and phones in portrait share fragment_pager.
            if(!getMetrics(getLifecycleActivity()).isTablet() &&
                    getMetrics(getLifecycleActivity()).getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                rootView = inflater.inflate(R.layout.fragment_pager_phone_land, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_pager, container, false);
            }


            TextView textView = rootView.findViewById(R.id.section_label);
            TextView descriptionView = rootView.findViewById(R.id.descriptionView);

            imageWrapper = rootView.findViewById(R.id.imageWrapper);
            descriptionWrapper = rootView.findViewById(R.id.descriptionFrame);

            imageWrapper.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

                // The new left and right edges give the width, e.g. left 0 and right 720 give
                // width 720.
                int width = right - left;

                // Early layouts with no width are skipped, so scaling always has a positive target
                // width.
                if(width <= 0) {
                    return;
                }

                // Reads img when the callback fires, not when it is registered, so the assignment
                // further down is already done by then.
                new LoadImageTask(bgs[getArguments().getInt(ARG_SECTION_NUMBER) - 1], img, width).execute();
            });

            String text = "";
            String description = "";

            // Section numbers other than 1 to 3 leave the title and description empty.
            if(sectionNumber == 1) {
                text = getString(R.string.dtp_intro_title_1);
                description = getString(R.string.dtp_intro_desc_1);
            } else if(sectionNumber == 2) {
                text = getString(R.string.dtp_intro_title_2);
                description = getString(R.string.dtp_intro_desc_2);
            } else if(sectionNumber == 3){
                text = getString(R.string.dtp_intro_title_3);
                description = getString(R.string.dtp_intro_desc_3);
            }

            textView.setText(text);
            descriptionView.setText(description);

            img = rootView.findViewById(R.id.section_img);
            img.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // Posted so the orientation tweak runs after onCreateView returns and the view is in
            // place, once the wrappers are set.
            img.post(() -> updateViewsToOrientation());

            return rootView;
        }
    }

}
