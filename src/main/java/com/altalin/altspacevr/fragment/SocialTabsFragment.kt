/*
 * Builds a tabbed pager of user lists. It returns an adapter holding three child fragments, titled
 * Everyone, Following and Followers, from setupViewPagerAdapter, which the TabbedViewpagerFragment
 * base class consumes.
 */
package com.altalin.altspacevr.fragment

import com.altalin.altspacevr.utils.SELogUtil

/**
 * Controller tabbed interface to switch between different lists of users
 */
class SocialTabsFragment : TabbedViewpagerFragment(){


    override fun setupViewPagerAdapter(): TabbedViewpagerFragment.ListViewPagerAdapter {
        log.d("setupViewPagerAdapter")
        // The child fragment manager keeps these pages owned by this fragment rather than by the
        // activity.
        val adapter = TabbedViewpagerFragment.ListViewPagerAdapter(childFragmentManager)
        // Tabs appear in the order they are added, so Everyone is the first tab.
        adapter.addFragment(UsersFragment.newInstance(), "Everyone")
        adapter.addFragment(FollowingFragment.newInstance(), "Following")
        adapter.addFragment(FollowersFragment.newInstance(), "Followers")
        return adapter
    }

    companion object {
        val log = SELogUtil(SocialTabsFragment::class.java.simpleName)

        fun newInstance(): SocialTabsFragment {
            return SocialTabsFragment();
        }

    }

}
