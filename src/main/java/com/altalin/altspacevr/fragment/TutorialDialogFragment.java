/*
 * Presents a list of tutorial pages as a dialog that back presses and outside touches cannot
 * close. newInstance stores the list in the fragment arguments, onCreate reads it back, and
 * onCreateView wires a ViewPager, a circle indicator and one button. The pager adapter builds one
 * screen fragment per list entry. onPageSelected records the selected page in mCurrentPage and
 * activates the button only on the last page. onClick reads that same field either to move to the
 * next page or, on the last page, to notify the completion listener and dismiss.
 */
package com.altalin.altspacevr.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.vo.TutorialData;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class TutorialDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public ImageButton nextButton;
    public ViewPager mPager;
    public OnCompleteListener listener;
    /**
     * Written by onPageSelected and read by onClick; it stays 0, the pager's first page, until a
     * page change is reported.
     */
    public int mCurrentPage;
    private static final String KEY_DATA = "TutorialDialogFragment.data";

    /**
     * Replaced in onCreate by the list from the arguments, so the empty default only matters
     * before onCreate runs.
     */
    ArrayList<TutorialData> tutorialData = new ArrayList<>();

    /**
     * Stores the list as a Serializable argument, which the fragment keeps across recreation;
     * onCreate reads this argument, so create the fragment through this method.
     */
    public static TutorialDialogFragment newInstance(ArrayList<TutorialData> tutorialData) {
        TutorialDialogFragment f = new TutorialDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, tutorialData);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast; the value is the ArrayList that newInstance stored under KEY_DATA.
        tutorialData = (ArrayList<TutorialData>)getArguments().getSerializable(KEY_DATA);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tutorial_dialog, container, false);

        Log.d("onCreateView: ", "tutorial dialog created" );

        nextButton = (ImageButton)view.findViewById(R.id.tutorialIcon);
        nextButton.setOnClickListener(this);

        mPager = (ViewPager) view.findViewById(R.id.tutorialViewPager);
        // The child fragment manager makes the screen fragments belong to this dialog rather than
        // to the hosting activity.
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getChildFragmentManager());

        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(this);
        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.tutorialPageIndicator);
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(this);

        // Removing the title and making the window background transparent leaves only the inflated
        // layout visible.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Neither back nor an outside touch closes the dialog, so the button on the last page is
        // the exit this class provides.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    public void showDialog(FragmentManager fm) {

        FragmentTransaction ft = fm.beginTransaction();
        // show() commits the transaction itself and tags the fragment with its simple class name.
        this.show(ft, TutorialDialogFragment.class.getSimpleName());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d("pageSelected: ", String.valueOf(position));
        mCurrentPage = position;

        // With 3 pages, position 2 activates the button and positions 0 and 1 clear it; an empty
        // list gives size() - 1 = -1, which no position matches.
        if (position == tutorialData.size() - 1 ) {
          nextButton.setActivated(true);
        } else {
          nextButton.setActivated(false);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {

        int item = v.getId();

        if (item == R.id.tutorialIcon) {
            // Same last-page test as onPageSelected: on page 1 of 3 the pager moves to page 2, and
            // on page 2 the listener runs and the dialog closes.
            if (mCurrentPage == tutorialData.size() - 1) {
                Log.d("OnClick:", "close dialog");
                // The listener is optional and, when set, runs before the dismissal.
                if (listener != null) {
                    listener.onComplete();
                }

                getDialog().dismiss();

            } else {
                Log.d("OnClick:", "next page");
                mPager.setCurrentItem(mCurrentPage + 1);

            }
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Non-static so getItem and getCount read the outer fragment's tutorialData;
     * FragmentPagerAdapter calls getItem only when it has no fragment for that position yet.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.d("getTutorialScreen", String.valueOf(position));
            return TutorialScreenFragment.Companion.newInstance(tutorialData.get(position));
        }

        @Override
        public int getCount() {
            return tutorialData.size();
        }
    }

}
