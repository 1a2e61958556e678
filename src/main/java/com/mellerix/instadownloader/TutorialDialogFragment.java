/*
 * Shows a dialog with a swipeable picture tutorial. A ViewPager displays one image per page from a
 * fixed list of drawables, and a tab strip above it shows the matching title from the string array
 * R.array.titles. A new adapter is created each time the dialog is built, and it reads the titles
 * from the activity's resources.
 */
package com.mellerix.instadownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TutorialDialogFragment extends DialogFragment {

    class TutorialPagerAdapter extends PagerAdapter {

        /**
         * Loaded in the constructor, so the adapter needs the fragment to be attached to an
         * activity when it is created.
         */
        private String[] titles = null;
        /**
         * Holds only the most recently created page.
         */
        private ImageView currentImage = null;
        private int[] backgroundResIds = new int[] {
                R.drawable.bg1,
                R.drawable.bg2,
                R.drawable.bg3,
                R.drawable.bg4,
                R.drawable.bg5
        };

        public TutorialPagerAdapter() {
            titles = TutorialDialogFragment.this.getActivity().getResources().getStringArray(R.array.titles);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            currentImage = new ImageView(TutorialDialogFragment.this.getActivity());
            currentImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            currentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            currentImage.setImageResource(backgroundResIds[position]);
            // The view is added at index 0 and returned as the page's key object, which
            // isViewFromObject matches by identity.
            container.addView(currentImage, 0);
            return currentImage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager discards that page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Must match backgroundResIds in length, or instantiateItem indexes past the end.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.tutor, null);
        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewpager_tutor);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) root.findViewById(R.id.pagerTabStrip_tutor);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColorResource(R.color.blue);
        // The adapter is built here, after the fragment is attached, so getActivity() in its
        // constructor is available.
        viewPager.setAdapter(new TutorialPagerAdapter());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);
        return builder.create();
    }
}
