package com.veldevex.androidapp.components.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Tutorial screen that pages through nine layouts with a circle indicator and a Next button. The
 * activity itself listens for page changes.
 */
public class TutorialActivity extends VeldevexSlidingActivity implements ViewPager.OnPageChangeListener {

    private final String TAG = getClass().getSimpleName();

    // Data
    private int[] layouts = {
            R.layout.tutorial_page_1,
            R.layout.tutorial_page_2,
            R.layout.tutorial_page_3,
            R.layout.tutorial_page_4,
            R.layout.tutorial_page_5,
            R.layout.tutorial_page_6,
            R.layout.tutorial_page_7,
            R.layout.tutorial_page_8,
            R.layout.tutorial_page_9
    };

    // UI
    private ViewPager pager;
    private CirclePageIndicator pagerIndicator;
    private Button nextButton;


    // Lifecycle
    // ---------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // UI lookup comes before binding and the pager setup, because both use the views found
        // here. All three run again on each resume; the pager keeps its adapter and page.
        setupUI();
        setupViewBinding();
        setupLayouts();
        setHeading(R.string.title_activity_tutorial);
    }


    // ViewPager.OnPageChangeListener Methods
    // ----------------------------------

    @Override
    public void onPageSelected(int position) {

        // Disable menu sliding if not on first screen
        getSlidingMenu().setSlidingEnabled(position == 0);

        // Update page indicator
        pagerIndicator.onPageSelected(position);

        // Last page, disable next button
        nextButton.setEnabled(position < layouts.length-1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The indicator no longer gets pager events directly (see setupLayouts), so scroll and
        // state changes are forwarded here.
        pagerIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        pagerIndicator.onPageScrollStateChanged(state);
    }


    // Setup
    // -----

    private void setupUI() {
        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pagerIndicator = (CirclePageIndicator) findViewById(R.id.tutorial_pager_indicator);
        nextButton = (Button) findViewById(R.id.next_button);
    }

    private void setupViewBinding() {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextScreen();
            }
        });


        // Config header
        // -------------

        // Back button
        configureHeaderLeftButtonBack();

        // Disable right button
        configureHeaderRightButton(null);
    }

    private void setupLayouts(){

        // Set up once: a new adapter would take the pager back to page one on every resume.
        if (pager.getAdapter() != null) {
            return;
        }

        // Init Pager
        MyPagerAdapter adapter = new MyPagerAdapter(this, layouts);
        pager.setAdapter(adapter);

        // Setup page indicator
        pagerIndicator.setViewPager(pager);
        // setViewPager makes the indicator the pager's listener. Setting this activity afterwards
        // replaces it, which is why every callback forwards to pagerIndicator. Reversing these two
        // lines would stop the slide-menu and Next-button updates.
        pager.setOnPageChangeListener(this);
    }


    // Business logic
    // --------------

    private void gotoNextScreen() {

        // Get current page
        Integer p = pager.getCurrentItem();


        // If not last page, go to next page
        // ----------------------------------
        if(p < layouts.length-1) {
            // p is at most length-2 here, so p+1 never passes the last page (index 8 of 9).
            pager.setCurrentItem(p+1);

        } else {

            // Else display toast
            Toast.makeText(TutorialActivity.this, R.string.toast_tutorial_end, Toast.LENGTH_LONG).show();
        }
    }


    // Viewpager Adapter
    // =================

    private class MyPagerAdapter extends PagerAdapter {

        private int[] layouts;
        private Context context;
        final LayoutInflater inflater;

        public MyPagerAdapter(Context context, int[] layouts) {

            this.layouts = layouts;
            this.context = context;
            inflater = (LayoutInflater) TutorialActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        // PagerAdapter overrides
        // ----------------------

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        /**
         * The inflated view itself is returned as the page key. destroyItem casts it to
         * RelativeLayout, so every tutorial page layout must have a RelativeLayout root.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            // Inflate item layout
            View v = inflater.inflate(layouts[position], null, false);

            // Add to viewpager container
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages match by identity because instantiateItem returns the view itself.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is kept; the page views are rebuilt from layout ids.
            return null;
        }
    }
}
