/*
 * Lists the users that the TokenUtil user id follows, split into online and offline groups in a
 * two-column grid. onResume registers with the default EventBus and calls getFollowing. The
 * FollowingEvent reply is sorted, copied into mData and turned into itemsList by getItemList,
 * after which setupViews builds a fresh FollowUserListAdapter over those two lists. The header
 * positions that getItemList records drive the span lookup, so each header fills a whole row. When
 * the reply carries no users, showNoData removes the adapter and shows a notice.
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
import com.altalin.altspacevr.event.FollowingEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.UserVo

import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_list.*

class FollowingFragment : Fragment() {
    private var mListAdapter: UserListAdapter? = null
    private var mMe: UserVo? = null
    private var mService: ApiService? = null
    // Stays -1 unless the first sorted user is online, in which case it is 0.
    private var mOnlineHeaderPos = -1
    // Offline header position; -1 when every user is online.
    private var mOfflineHeaderPos = -1
    private var itemsList = ArrayList<String>()
    // A val that is cleared and refilled in place on each event rather than replaced.
    private val mData: ArrayList<UserVo> = ArrayList()

    companion object {
        private val log = SELogUtil(FollowingFragment::class.java)
        fun newInstance(): FollowingFragment {
            return FollowingFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_list, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        log.d("onActivityCreated")
        mService = ApiService(activity)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        // Runs on each resume, so the list reloads whenever the screen returns.
        mService?.getFollowing(TokenUtil.getRailsSessionToken(), TokenUtil.getUserId())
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

        var currentUserOnlineCount = 0
        // Cleared first so headers from an earlier reply do not carry over.
        mOnlineHeaderPos = -1
        mOfflineHeaderPos = -1
        if (listData.size > 0) {
            //check is the first online status
            var isOnline: Boolean= listData[0].online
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
                // Works only while the online header is at 0. If the first user is offline, there
                // is a single offline header at 0 and no online header. Example: offline, offline
                // yields Offline (2/2), 0, 1.
                if (currentUserOnlineStatus != isOnline && mOnlineHeaderPos == 0) {
                    itemTypeList.add("offline_header")
                    mOfflineHeaderPos = index + 1
                }
                itemTypeList.add(index.toString())
                isOnline=currentUserOnlineStatus
            }
        }
        // The online count covers all users and offline is the remainder; e.g. 1 online of 4 gives
        // Online (1/4) and Offline (3/4).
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
            // Consulted during layout, which happens after getItemList has set mOfflineHeaderPos
            // for the current data.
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
        // A new adapter is made on every non-empty reply, pairing itemsList entries with mData.
        mListAdapter = FollowUserListAdapter(mData,itemsList)
        listRecyclerView.adapter = mListAdapter



    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    fun onEventMainThread(event: FollowingEvent) {
        log.d("onEvent", "FollowingEvent")
        listEmptyView.visibility = View.GONE
        // Emptied before the checks so an empty or missing reply leaves no stale users.
        mData.clear()
        if (event.data != null) {
            if (event.data.followings != null && event.data.followings?.size ?: 0 > 0) {
                event.data.SortMembersByUserName()
                event.data.SortMembersByOnlineStatus()
                mData.addAll(event.data.followings!!)
                val followings=event.data.followings
                // Must come before setupViews, whose adapter takes the new itemsList.
                itemsList = getItemList(followings!!)
                setupViews()
                log.d("onEvent", "FollowingEvent -- dataAdded")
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
        // Removing the adapter hides any users shown earlier.
        listRecyclerView.adapter = null
        listNoData.text="You're not following anyone"
        listNoData.visibility = View.VISIBLE
    }

}
