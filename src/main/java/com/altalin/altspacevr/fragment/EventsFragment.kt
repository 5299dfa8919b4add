/*
 * Supplies the Events tab pager with two EventsListFragment pages, featured events first and all
 * events second, built on the child fragment manager so the pages belong to this fragment.
 */
package com.altalin.altspacevr.fragment

import com.altalin.altspacevr.types.EventsType
import com.altalin.altspacevr.utils.SELogUtil

/**
 * "Events" Fragment - Viewpager for featured and all events.
 */
class EventsFragment : TabbedViewpagerFragment() {

    companion object {
        val log = SELogUtil(EventsFragment::class.java.simpleName)

        fun newInstance(): EventsFragment {
            return EventsFragment()
        }
    }

    override fun setupViewPagerAdapter(): ListViewPagerAdapter {
        log.d("setupViewPagerAdapter")
        // Pages appear in the order they are added.
        val adapter = ListViewPagerAdapter(this.childFragmentManager)
        adapter.addFragment(EventsListFragment.newInstance(EventsType.FEATURED), "Featured")
        adapter.addFragment(EventsListFragment.newInstance(EventsType.ALL), "All")
        return adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
