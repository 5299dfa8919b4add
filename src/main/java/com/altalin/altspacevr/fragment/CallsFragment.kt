package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.analytics.HitBuilders
import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.HangoutStagingActivity
import com.altalin.altspacevr.activities.MainActivity
import com.altalin.altspacevr.adapter.CallsListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.CallEvent
import com.altalin.altspacevr.event.CallsEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.DatabaseUtils
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.CallVo
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_calls_list.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator

class CallsFragment : AnalyticsTrackedFragment(), SearchView.OnQueryTextListener {

    fun showCallsEmpty(){
        listNoData.visibility = View.VISIBLE
        listNoData.text = "You have no active calls right now"
    }

    /**
     * Handles requests to call apis
     */
    private var mApiService: ApiService? = null

    private var mLoginService: LoginService? = null

    /**
     * List adapter for the main list
     */
    private var mListAdapter: CallsListAdapter? = null

    var mSnackBar: Snackbar? = null

    /**
     * Shared state of the calls screen and a factory for the fragment
     */
    companion object {

        /**
         * Everything in this companion is shared by all instances, so list data outlives a single
         * fragment view.
         */
        val log = SELogUtil(CallsFragment::class.java.simpleName)

        fun newInstance(): CallsFragment {
            return CallsFragment()
        }

        private val DOWNLOADING_CALLS = R.string.downloading_calls

        /**
         * Holds the calls created by this user and the calls received by this user
         */
        private val mCallsListData = ArrayList<CallVo>()

        /**
         * Holds calls received by the current user
         */
        private val mReceivedCallsListData = ArrayList<CallVo>()

        /**
         * Number of received active calls whose details are still expected.
         */
        private var mReceivedCallsCount: Int = 0

        /**
         * Parses timestamps with milliseconds and a numeric offset such as +0000. A string in any
         * other shape makes parse throw ParseException.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    }

    override fun onQueryTextSubmit(query: String?): Boolean = false

    override fun onQueryTextChange(query: String): Boolean {
        // Filters the full list each time rather than the adapter's current items, so deleting
        // characters widens the results again.
        val filteredCallList = filter(mCallsListData, query)
        mListAdapter?.animateTo(filteredCallList)
        callsListRecyclerView.scrollToPosition(0)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        log.d("oncreateview")
        return inflater!!.inflate(R.layout.fragment_calls_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Inflate the calls fragment's action bar - primarily containing the
        // search icon
        inflater!!.inflate(R.menu.fragment_calls, menu)

        val item = menu!!.findItem(R.id.action_search_calls_id)
        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.setOnQueryTextListener(this)

        searchView.queryHint = getString(R.string.action_search_calls)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mApiService = ApiService(activity)

        mLoginService = LoginService(activity)

        // Initialize the views
        setupViews()
    }

    /**
     * Prepares the views ready to show details
     */
    private fun setupViews() {

        listNoData.visibility = View.GONE

        // Prepare the views for displaying the list
        callsListEmptyView.visibility = View.VISIBLE
        callsListEmptyListTextView.setText(DOWNLOADING_CALLS)
        // Prepare the list
        setupCallsList()

        // Listen for refresh event when the users makes a pull to refresh gesture
        callsSwipeRefreshLayout.setOnRefreshListener {
            // makes a call to the api to refresh the calls
            mApiService!!.getCalls(TokenUtil.getRailsSessionToken())
        }

        addCallFAB.setOnClickListener {
            mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.category_vrcalls))
                    .setAction(getString(R.string.action_vrcall_make_a_call))
                    .setLabel(getString(R.string.label_vrcall_create_floating_btn))
                    .build())

            // Assumes the fragment is hosted by MainActivity. Any other host makes this cast fail.
            val mainActivity: MainActivity = activity!! as MainActivity
            mainActivity.displayMakeACall()
        }

        // Create a snackbar to be used to notify the user from time to time
        mSnackBar = Snackbar.make(callsListEmptyView, "", Snackbar.LENGTH_INDEFINITE)

    }

    /**
     * Fetches the list from the api
     */
    override fun onStart() {
        // Runs after onActivityCreated, so mApiService is already set. The list is requested again
        // every time the fragment starts.
        super.onStart()

        // Request the calls list from the api
        mApiService!!.getCalls(TokenUtil.getRailsSessionToken())

    }

    /**
     * Prepare the calls list we are ready to render it - sets the adapter
     * To the recyclerview
     */
    private fun setupCallsList() {
        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(activity)

        callsListRecyclerView.layoutManager = linearLayoutManager
        // Item changes do not resize the RecyclerView, so layout can skip measuring it again.
        callsListRecyclerView.setHasFixedSize(true)

        // Prepare the adapter
        mListAdapter = CallsListAdapter(mCallsListData, object : CallsListAdapter.CallsListener {
            override fun callClicked(rowView: CallsListAdapter.CallsViewHolder, position: Int) {
                mTracker?.send(HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_view))
                        .setLabel(getString(R.string.label_vrcall_view_from_calls_list))
                        .build())
                this@CallsFragment.goToCall(position, mListAdapter!!.getCall(position), rowView)
            }

        }, resources.displayMetrics.widthPixels)
        // Set adapter on the recycler view
        callsListRecyclerView.adapter = mListAdapter

    }

    private fun goToCall(position: Int, call: CallVo, viewHolder: CallsListAdapter.CallsViewHolder) {
        // Pairs each row view with a transition name for the shared-element animation into the
        // staging screen.
        val p1 = Pair.create<View, String>(viewHolder.spaceScreenshot, getString(R.string.transition_call_image))
        val p2 = Pair.create<View, String>(viewHolder.callName, getString(R.string.transition_call_name))
        val p3 = Pair.create<View, String>(viewHolder.inviteesText, getString(R.string.transition_invitee_list))
        val p4 = Pair.create<View, String>(viewHolder.lockIcon, getString(R.string.transition_lock_icon))

        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2, p3, p4)
        val intent = HangoutStagingActivity.getIntent(activity, call)
        // Lets the staging screen know it was opened from the calls list.
        intent.putExtra(HangoutStagingActivity.KEY_FROM_CALLS, true)

        ActivityCompat.startActivity(activity, intent, options.toBundle())
    }

    /**
     * Case-insensitive substring match on the call name. An empty query matches every call, which
     * restores the full list.
     */
    private fun filter(calls: List<CallVo>, queryString: String): List<CallVo> {

        val query = queryString.toLowerCase()

        val filteredCallList: MutableList<CallVo> = arrayListOf()
        for (call in calls) {

            var text = call.name.toLowerCase()

            if (text.contains(query)) {
                filteredCallList.add(call)
            }
        }

        return filteredCallList
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Rebinds the adapter to the retained list so calls loaded earlier show at once after
        // returning to this screen.
        mListAdapter!!.setCalls(mCallsListData)
        mListAdapter!!.notifyDataSetChanged()

        // Hide the empty view when there are calls to show
        if (mListAdapter!!.itemCount > 0) {
            callsListEmptyView.visibility = View.GONE
        }

        // Registered only while resumed and unregistered in onPause, so events posted while paused
        // are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        // Unregister event bus
        EventBus.getDefault().unregister(this)

        // Dismiss the snackbar if it was showing
        if (mSnackBar!!.isShown) {
            mSnackBar!!.dismiss()
        }

    }

    fun onEvent(event: CallsEvent) {

        // Dismiss the empty view
        callsListEmptyView.visibility = View.GONE

        listNoData.visibility = View.GONE

        // Clear the lists first to remove any duplicates
        mCallsListData.clear()
        mReceivedCallsListData.clear()

        if (event.data != null && event.data!!.hangouts.size > 0) {

            for (call in event.data!!.hangouts) {
                // Only calls this user created whose end time has not passed are kept here.
                // Received calls are read from the database below and added once their details
                // arrive.
                if (call.user_id == TokenUtil.getUserId() && dateFormat.parse(call.end_time).time >= System.currentTimeMillis()){
                    mCallsListData.add(call)
                }
            }
        }

        // Get received calls from database
        val databaseUtils: DatabaseUtils = DatabaseUtils(activity)
        var receivedCalls: ArrayList<CallVo> = databaseUtils.getAllReceivedActiveCalls()
        mReceivedCallsCount = receivedCalls.size

        // With no received calls, no CallEvent will follow, so the list and the refresh spinner
        // are updated here.
        if (mReceivedCallsCount == 0) {
            if (callsSwipeRefreshLayout.isRefreshing) {
                callsSwipeRefreshLayout.isRefreshing = false
            }
            if (mCallsListData.isEmpty()) {
                showCallsEmpty()
            }
            mListAdapter!!.setCalls(mCallsListData)
            mListAdapter!!.notifyDataSetChanged()
        } else {
            // for each received calls fetch details
            for (receivedCall in receivedCalls) {
                // use the api call service to fetch the details
                mApiService!!.getHangoutDetails(receivedCall.hangout_id, TokenUtil.getRailsSessionToken())
            }
        }


    }

    fun onEvent(event: CallEvent) {
        // A call already held as created or received is not added twice. It is flagged as a
        // received invite before being added.
        if (mReceivedCallsListData.none { it.hangout_id == event.data!!.hangout_id } && !mCallsListData.contains(event.data)) {
            event.data!!.is_received_invite = true
            mReceivedCallsListData.add(event.data!!)
        }

        // Compare to see if we have fetched the details for all received calls
        if (mReceivedCallsCount == mReceivedCallsListData.size && !mCallsListData.containsAll(mReceivedCallsListData)) {

            // Prepare a true list of all calls by adding received calls to the primary all calls list
            mCallsListData.addAll(mReceivedCallsListData)

            // Sort the calls by start time, latest first
            mCallsListData.sortWith(Comparator { i, j ->
                dateFormat.parse(j.start_time).time.compareTo(dateFormat.parse(i.start_time).time)
            })

            if (mCallsListData.isEmpty()) {
                showCallsEmpty()
            }
            // Set the calls to be shown by the adapter and notify it that it has changed
            mListAdapter!!.setCalls(mCallsListData)
            mListAdapter!!.notifyDataSetChanged()

            // Check if the pull to refresh view is running and disable it
            if (callsSwipeRefreshLayout.isRefreshing) {
                callsSwipeRefreshLayout.isRefreshing = false
            }
        }

    }

    fun onEvent(event: ApiErrorEvent) {

        // Get error description
        val errorDesc = event.errorDescription
        // check if error is caused by the network
        if (errorDesc.equals(getString(R.string.network_error))) {

            // A new snackbar is made for each network error so the retry action is attached fresh.
            mSnackBar = Snackbar.make(callsListEmptyView, "", Snackbar.LENGTH_INDEFINITE)

            mSnackBar!!.setText(getString(R.string.network_error))
                    .setAction(getString(R.string.retry)) {
                        // Retry requests the list again and shows the spinner until a CallsEvent
                        // or another error arrives.
                        mApiService!!.getCalls(TokenUtil.getRailsSessionToken())
                        if (!callsSwipeRefreshLayout.isRefreshing) {
                            callsSwipeRefreshLayout.isRefreshing = true
                        }
                    }.show()

            // Stops any running pull-to-refresh after the failure.
            if (callsSwipeRefreshLayout.isRefreshing) {
                callsSwipeRefreshLayout.isRefreshing = false
            }

            listNoData.text = "No network"
            listNoData.visibility = View.VISIBLE
        }

    }

}
