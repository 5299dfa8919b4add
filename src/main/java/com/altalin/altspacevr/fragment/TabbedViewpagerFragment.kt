/*
 * Builds a tab strip bound to a view pager. onCreateView inflates the layout, asks the subclass
 * for a filled ListViewPagerAdapter, and sets it on the pager. Only then does it link the
 * TabLayout, which takes its tab titles from the adapter's page titles.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.altalin.altspacevr.R

/**
 * Tabs over a view pager; the subclass gives the pages through setupViewPagerAdapter.
 */
abstract class TabbedViewpagerFragment : AnalyticsTrackedFragment() {

    abstract fun setupViewPagerAdapter(): ListViewPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tabbed_viewpager, container, false)
        val viewPager = view.findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = setupViewPagerAdapter()
        // The adapter is set before this call so that the tabs are created from its titles when
        // the pager is linked.
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
        return view
    }

    /**
     * Pages in the order they are added, each with its tab title.
     */
    class ListViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Pages and titles share an index: addFragment appends to both lists, so position n gives
         * the nth fragment and its title.
         */
        private val mFragments = ArrayList<Fragment>()
        private val mTitles = ArrayList<String>()

        fun addFragment(fragment: Fragment, title: String) {
            mFragments.add(fragment)
            mTitles.add(title)
        }

        override fun getItem(position: Int): Fragment = mFragments[position]

        override fun getCount(): Int = mFragments.size

        override fun getPageTitle(position: Int): CharSequence = mTitles[position]
    }
}
