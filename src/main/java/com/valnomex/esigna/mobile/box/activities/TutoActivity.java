/*
 * Shows a tutorial of PAGE_COUNT swipeable pages, each a PageFragment that looks up its title,
 * description and image resources by the page's index. Below the pager is a row of icon-font dots,
 * one per page, and onPageSelected keeps them in step with the current page through updateDots.
 * The skip button opens MainActivity and closes the tutorial. setupViews must run after
 * setContentView because it finds the dots row, the pager and the button in that layout.
 */
package com.valnomex.esigna.mobile.box.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TutoActivity extends OrientationActivity {
    private boolean destroyed = false;

    /**
     * Holds one dot per page, and a dot's index in this list is the index of its page, so
     * updateDots can address dots by page position.
     */
    private ArrayList<TextView> dots = new ArrayList<>();

    /**
     * Marks dot num as filled at full size and every other dot as open at 0.8 scale. For example,
     * num 2 with six dots fills dot 2 and opens dots 0, 1, 3, 4 and 5.
     */
    private void updateDots(int num) {
        for (int i = 0; i < dots.size(); i++) {
            TextView dot = dots.get(i);

            if (i == num) {
                // The text check skips dots already in the right state, so their scale animation
                // is not started again on each call.
                if (!dot.getText().toString().equals(getString(R.string.fa_dot))) {
                    dot.setText(R.string.fa_dot);
                    dot.animate().scaleX(1);
                    dot.animate().scaleY(1);
                }
            } else {
                if (!dot.getText().toString().equals(getString(R.string.fa_dot_open))) {
                    dot.setText(R.string.fa_dot_open);
                    dot.animate().scaleX(0.8f);
                    dot.animate().scaleY(0.8f);
                }
            }
        }
    }

    private void setupViews() {
        // The list is rebuilt here so it matches only the dots added to the layout in this call.
        dots = new ArrayList<>();
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.dots);

        for (int i = 0; i < TutoPagerAdapter.PAGE_COUNT; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int quarterMargin = (int)getResources().getDimension(R.dimen.quarter_margin);
            layoutParams.setMargins(quarterMargin, 0, quarterMargin, 0);

            TextView dot = new TextView(this);
            dot.setLayoutParams(layoutParams);

            // The dots are glyphs of this icon font, so the fa_dot strings only show as dots with
            // this typeface set.
            Typeface typeface = BoxApplication.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");

            dot.setTypeface(typeface);
            dot.setGravity(Gravity.CENTER);
            dot.setTextColor(Color.WHITE);
            dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            // The dot goes into the list even if the row is missing from the layout, so the list
            // indices stay aligned with the pages.
            if (dotsLayout != null) {
                dotsLayout.addView(dot);
            }

            dots.add(dot);
        }

        // Marks the first page before any swipe takes place.
        updateDots(0);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        TutoPagerAdapter pagerAdapter = new TutoPagerAdapter(getSupportFragmentManager());

        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            // Rotates the pages around the Y axis while swiping
            pager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // position runs from -1 to 1 as a page moves across the screen, so at position
                    // 0.5 the page is turned by -15 degrees, and the centred page at 0 is not
                    // turned.
                    page.setRotationY(-30 * position);
                }
            });
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateDots(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        View omitirBtn = findViewById(R.id.omitir);
        if (omitirBtn != null) {
            omitirBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish closes the tutorial, so pressing back in MainActivity does not return
                    // to it.
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            });
        }
    }

    /**
     * Builds one tutorial page. Its index comes in through the arguments under the key "position",
     * which newInstance writes and onCreateView reads.
     */
    public static class PageFragment extends Fragment {
        private View rootView;

        public static PageFragment newInstance(int page) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();

            args.putInt("position", page);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_pagina_tutorial, container, false);

            bindPage(getArguments().getInt("position"));

            return rootView;
        }

        private void bindPage(int position) {
            // Resources are found by name from the 1-based page number. For example, position 0
            // looks up tuto1_tit, tuto1_desc and ic_tuto1.
            int titleId = getResources().getIdentifier("tuto" + (position + 1) + "_tit", "string", getActivity().getPackageName());
            int descriptionId = getResources().getIdentifier("tuto" + (position + 1) + "_desc", "string", getActivity().getPackageName());
            int imageId = getResources().getIdentifier("ic_tuto" + (position + 1), "drawable", getActivity().getPackageName());

            TextView titleView = (TextView) rootView.findViewById(R.id.header);
            titleView.setText(titleId);

            TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
            descriptionView.setText(descriptionId);

            // getIdentifier returns 0 when no resource has that name, so a page with no ic_tuto
            // drawable keeps an empty image.
            if (imageId > 0) {
                // This is 64 density-independent pixels in screen pixels. With a density of 2 it
                // gives 128, and the image is resized to 128 by 128.
                int imageSize = (int)(BoxApplication.getDensity(getContext()) * 64);

                Picasso.with(getActivity())
                        .load(imageId)
                        .resize(imageSize, imageSize)
                        .into((ImageView)rootView.findViewById(R.id.imagen));
            }
        }
    }

    public static class TutoPagerAdapter extends FragmentPagerAdapter {
        /**
         * This also sets how many dots setupViews creates.
         */
        public static final int PAGE_COUNT = 6;

        public TutoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment yet for the position,
            // so each page is built through newInstance with its index.
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuto);

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }
}
