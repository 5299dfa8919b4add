/*
 * Loads the followers of the user id held by TokenUtil and shows them in a two-column grid with
 * online and offline sections. Each resume subscribes to the default EventBus and requests the
 * list. onEventMainThread sorts the reply, fills mData, builds itemsList through getItemList and
 * rebuilds the adapter. getItemList also stores the header positions that the span lookup later
 * reads, so it must run before the grid lays out. Empty or missing data switches to a message
 * through showNoData.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.altalin.altspacevr.R
import com.altalin.altspacevr.adapter.FollowUserListAdapter
import com.altalin.altspacevr.adapter.UserListAdapter
import com.altalin.altspacevr.event.FollowersEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.UserVo

import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_list.*

class FollowersFragment : Fragment() {
    private var mMe: UserVo? = null
    private var mListAdapter: UserListAdapter? = null
    private var mService: ApiService? = null
    // -1 when there is no online section, else 0, because the online header can only come first.
    private var mOnlineHeaderPos = -1
    // Item position of the offline header, or -1; getSpanSize reads it.
    private var mOfflineHeaderPos= -1
    // Header labels and user indexes stored as strings, e.g. "0" for mData[0].
    private var itemsList = ArrayList<String>()
    private val mData: ArrayList<UserVo> = ArrayList()

    companion object {

        private val log = SELogUtil(FollowersFragment::class.java)
        fun newInstance(): FollowersFragment {
            return FollowersFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_list, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        log.d("onActivityCreated")
        mService = ApiService(activity)
    }

    override fun onResume() {
        super.onResume()
        // Subscribing before the request lets the reply reach this fragment; onPause unsubscribes,
        // so replies that arrive while paused are not handled here.
        EventBus.getDefault().register(this)
        mService?.getFollowers(TokenUtil.getRailsSessionToken(), TokenUtil.getUserId())
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }


    private fun setupViews() {
        setupListView()
        listNoData.visibility = View.GONE
    }

    //Builds the adapter's item type list: online/offline headers with counts, followed by user indexes
    fun getItemList(listData: List<UserVo>): ArrayList<String> {


        val itemTypeList = ArrayList<String>()
        var currentUserOnlineStatus: Boolean = false
        var isOnline: Boolean
        var currentUserOnlineCount = 0
        // Reset on every call because the span lookup reads these fields after this returns.
        mOnlineHeaderPos = -1
        mOfflineHeaderPos = -1
        if (listData.size > 0) {
            //check is the first online status
            isOnline = listData[0].online
            if (isOnline) {
                mOnlineHeaderPos = 0
                itemTypeList.add("online_header")
            } else {
                mOfflineHeaderPos = 0
                itemTypeList.add("offline_header")
            }
            for ((index, u) in listData.withIndex()) {
                currentUserOnlineStatus = u.online
                if (currentUserOnlineStatus) {
                    currentUserOnlineCount++
                }
                // An offline header is added only if the list began with an online user; index + 1
                // skips past the online header. E.g. online, online, offline gives online_header,
                // 0, 1, offline_header, 2, with mOfflineHeaderPos 3.
                if (currentUserOnlineStatus != isOnline && mOnlineHeaderPos == 0) {
                    itemTypeList.add("offline_header")
                    mOfflineHeaderPos = index + 1
                }
                itemTypeList.add(index.toString())
                isOnline=currentUserOnlineStatus
            }
        }
        // Header placeholders become counted labels; the example above ends as Online (2/3), 0, 1,
        // Offline (1/3), 2.
        if (mOnlineHeaderPos != -1) {
            itemTypeList[mOnlineHeaderPos] = "Online ($currentUserOnlineCount/${listData.size})"
        }
        if (mOfflineHeaderPos != -1) {
            val offlineCount: Int = listData.size - currentUserOnlineCount
            itemTypeList[mOfflineHeaderPos] = "Offline ($offlineCount/${listData.size})"
        }
        return itemTypeList
    }

    private fun setupListView() {
        val layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With no offline section mOfflineHeaderPos is -1, so only position 0 spans both
            // columns.
            override fun getSpanSize(position: Int): Int {
                //headers take a span of 2, users 1
                return if (position == 0 || position == mOfflineHeaderPos) {
                    2
                } else {
                    1
                }
            }
        }

        listRecyclerView.layoutManager = layoutManager
        listRecyclerView.setHasFixedSize(true)
        log.d("  mData and itemsList " + mData.size + " " + itemsList.size)
        mListAdapter = FollowUserListAdapter(mData, itemsList)
        listRecyclerView.adapter = mListAdapter


    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    // EventBus delivers this on the main thread, so touching views here is allowed.
    fun onEventMainThread(event: FollowersEvent) {
        log.d("onEvent", "FollowersEvent")
        listEmptyView.visibility = View.GONE
        mData.clear()
        if (event.data != null) {
            // The elvis operator treats a null list as size 0.
            if (event.data.followers != null && event.data.followers?.size ?: 0 > 0) {
                // Sorts by name first, then by online status; getItemList expects online users
                // grouped ahead of offline ones.
                event.data.SortMembersByUserName()
                event.data.SortMembersByOnlineStatus()
                mData.addAll(event.data.followers!!)
                val followers=event.data.followers
                itemsList = getItemList(followers!!)
                setupViews()
                log.d("onEvent", "FollwersEvent -- dataAdded")
            } else {
                showNoData()
            }
        } else {
            showNoData()
        }
        mListAdapter?.notifyDataSetChanged()
    }


    private fun showNoData() {
        log.d("showNoData")
        // Detaching the adapter clears the grid behind the message.
        listRecyclerView.adapter = null
        listNoData.text = "You don't have any followers"
        listNoData.visibility = View.VISIBLE
    }


}
