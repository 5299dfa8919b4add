/*
 * Shows the user's friendships in a two-column grid with pull-to-refresh. ApiService fetches the
 * data, and the results come back as EventBus events. onActivityCreated builds the service, wires
 * the views, registers on the bus and then requests friends with the stored session token.
 * onResume and onPause register and unregister the fragment, so events reach it only while it is
 * in the foreground. A FriendshipsEvent fills the grid or shows the no-data text, and an
 * ApiErrorEvent for a network error shows a Snackbar with Retry. Both handlers stop the refresh
 * spinner.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.altalin.altspacevr.R
import com.altalin.altspacevr.adapter.FriendListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.FriendshipsEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.FriendshipVo

import de.greenrobot.event.EventBus

class UsersFragment : AnalyticsTrackedFragment() {

    /**
     * Replaced by a new adapter on each FriendshipsEvent that has friendships; it stays null until
     * the first one arrives.
     */
    private var mListAdapter: FriendListAdapter? = null
    private var mService: ApiService? = null
    /**
     * setupViews creates it empty so that onPause can check it; each network error replaces it
     * with a new one.
     */
    var mSnackBar: Snackbar? = null
    /**
     * Backing list handed to the adapter; every FriendshipsEvent clears and refills it.
     */
    private val mFriendshipsData = ArrayList<FriendshipVo>()

    companion object {
        private val log = SELogUtil(UsersFragment::class.java)

        fun newInstance(): UsersFragment {
            val fragment: UsersFragment = UsersFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        log.d("onActivityCreated")
        mService = ApiService(activity)
        setupViews()
        // Registering before the request below means a reply posted on the bus finds this
        // subscriber.
        EventBus.getDefault().register(this)

        mService?.getFriends(TokenUtil.getRailsSessionToken())
    }

    override fun onResume() {
        super.onResume()
        // On first display onActivityCreated has already registered, and registering the same
        // subscriber twice is an error in EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Events posted while paused are not delivered to this fragment.
        EventBus.getDefault().unregister(this)
        // The Snackbar is indefinite, so without this it would stay on screen.
        if (mSnackBar!!.isShown) {
            mSnackBar!!.dismiss()
        }
    }

    private fun setupViews() {
        setupListView()
        // Pull-to-refresh reissues the same request; each onEvent handler clears the spinner
        // afterwards.
        view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mService!!.getFriends(TokenUtil.getRailsSessionToken())
            }
        })
        mSnackBar = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.listEmptyView), "", Snackbar.LENGTH_INDEFINITE)
    }

    private fun setupListView() {
        val gridLayoutManager: GridLayoutManager = GridLayoutManager(activity, 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A view type 1 item returns span 2 of the two columns, so it fills the row.
            override fun getSpanSize(position: Int): Int {
                // Items of view type 1 take up both columns
                return if (mListAdapter!!.getItemViewType(position) == 1) 2 else 1
            }
        }
        view!!.findViewById<RecyclerView>(R.id.listRecyclerView).layoutManager = gridLayoutManager
        // The RecyclerView's size does not depend on its content, so changes to the items need not
        // trigger a new layout pass.
        view!!.findViewById<RecyclerView>(R.id.listRecyclerView).setHasFixedSize(true)
    }

    private fun showNoData() {
        log.d("showNoData")
        view!!.findViewById<TextView>(R.id.listNoData).setText(getString(R.string.no_friends))
        view!!.findViewById<TextView>(R.id.listNoData).visibility = View.VISIBLE
    }

    fun onEvent(event: FriendshipsEvent) {
        log.d("onEvent", "UsersEvent")
        // Hides the loading container as soon as any friendships reply arrives, whether or not it
        // has data.
        view!!.findViewById<LinearLayout>(R.id.listEmptyView).visibility = View.GONE
        mFriendshipsData.clear()

        // A null data object and zero friendships both lead to showNoData.
        if (event.data != null && event.data.friendships.size > 0) {
            // Sorting runs on event.data before its friendships are copied, so the grid shows them
            // in that order.
            event.data.sortFriendsByOnlineStatus()
            event.data.sortMembersByDisplayName()

            mFriendshipsData.addAll(event.data.friendships)

            // In the empty case no adapter is created, so a previous adapter still holds
            // mFriendshipsData, now cleared, and the notify below empties the grid.
            mListAdapter = FriendListAdapter(mFriendshipsData)
            view!!.findViewById<RecyclerView>(R.id.listRecyclerView).adapter = mListAdapter
            view!!.findViewById<TextView>(R.id.listNoData).visibility = View.GONE
        } else {
            showNoData()
        }

        if (view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).isRefreshing = false
        }

        mListAdapter?.notifyDataSetChanged()
    }

    fun onEvent(event: ApiErrorEvent) {
        // Only errors whose description equals the network-error string are handled; others are
        // ignored here.
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            mSnackBar = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.listEmptyView), "", Snackbar.LENGTH_INDEFINITE)
            mSnackBar!!.setText(getString(R.string.network_error)).setAction("Retry", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mService!!.getFriends(TokenUtil.getRailsSessionToken())
                    // The spinner is turned on by hand to show the retry, and the next
                    // FriendshipsEvent turns it off.
                    if (!view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).isRefreshing) {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).isRefreshing = true
                    }
                }
            }).show()

            // Stops the spinner left running by the failed pull-to-refresh.
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).isRefreshing) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.usersSwipeRefreshLayout).isRefreshing = false
            }

            view!!.findViewById<TextView>(R.id.listEmptyTextView).setText("No network")
            // The layout may not contain this progress bar, hence the null check.
            if (view!!.findViewById<ProgressBar>(R.id.listProgress) != null) {
                view!!.findViewById<ProgressBar>(R.id.listProgress).visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
