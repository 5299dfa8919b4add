/*
 * Shows a scrollable list of events of a single type, chosen when the fragment is built through
 * newInstance and read back from its arguments. onActivityCreated creates the ApiService and
 * prepares the views. Each onResume registers on the EventBus and requests events. The answer
 * arrives in onEvent(EventsEvent), which refills mEventsData and switches between the loading,
 * empty and list views. A network-error ApiErrorEvent shows a Snackbar with a retry action. Search
 * text filters the held events by name, and onPause unregisters from the bus.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.analytics.HitBuilders
import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.EventDetailsActivity
import com.altalin.altspacevr.adapter.EventsListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.EventsEvent
import com.altalin.altspacevr.interfaces.OnItemClickListener
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.types.EventsType
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.EventVo

import de.greenrobot.event.EventBus

class EventsListFragment : AnalyticsTrackedFragment(), SearchView.OnQueryTextListener {
    private val log = SELogUtil(EventsListFragment::class.java)

    private var mListAdapter: EventsListAdapter? = null
    /**
     * Full, unfiltered list from the last matching response; filter always reads from here, so
     * narrowing the search never loses events.
     */
    private val mEventsData = ArrayList<EventVo>()
    var mSnackBar: Snackbar? = null

    private var mService: ApiService? = null
    private var mEventsType: EventsType = EventsType.FEATURED
        /**
         * The getter ignores the FEATURED initial value and reads the arguments on every access,
         * so the fragment needs arguments holding a valid type name, as set by newInstance.
         */
        private get() = EventsType.valueOf(arguments.getString(KEY_EVENTS_TYPE))

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens on every keystroke.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Because filtering starts from mEventsData each time, deleting characters brings items back;
     * the list then jumps to the top so matches are visible.
     */
    override fun onQueryTextChange(query: String): Boolean {
        val filteredEventsList = filter(mEventsData, query)
        if (mListAdapter != null) {
            mListAdapter!!.animateTo(filteredEventsList)
        }
        view.findViewById<RecyclerView>(R.id.eventsListRecyclerView).scrollToPosition(0)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        log.d("onCreateView", mEventsType.name)
        val v = inflater!!.inflate(R.layout.fragment_events_list, container, false)
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked and the search field never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.fragment_events, menu)

        val menuItem = menu!!.findItem(R.id.action_search_events_id)
        // The cast assumes the menu item's action view is a SearchView.
        val searchView = MenuItemCompat.getActionView(menuItem) as SearchView

        searchView.setOnQueryTextListener(this)
        searchView.queryHint = getString(R.string.action_search_events)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        log.d("onActivityCreated", mEventsType.name)
        // Created here, before onResume, which uses a null-checked call and sends no request if
        // the service does not exist yet.
        mService = ApiService(activity)
        setupViews()
    }

    private fun setupViews() {
        // Starting state until the first response arrives: the spinner is shown, and the empty
        // text and list are hidden.
        view.findViewById<LinearLayout>(R.id.eventsListLoadingView).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.eventsListEmptyListView).visibility = View.GONE
        view.findViewById<RecyclerView>(R.id.eventsListRecyclerView).visibility = View.GONE

        setupEventsList()

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout)
        refreshLayout.setOnRefreshListener {
            // Pull-to-refresh asks again; the spinner is stopped when onEvent receives the result.
            mService!!.getEvents(TokenUtil.getRailsSessionToken(), mEventsType)
        }
        // Placeholder Snackbar with empty text so that onPause always has one to check; the error
        // handler replaces it.
        mSnackBar = Snackbar.make(view.findViewById<TextView>(R.id.eventsListEmptyListView), "", Snackbar.LENGTH_INDEFINITE)
    }

    private fun setupEventsList() {
        val eventsRecyclerView = view.findViewById<RecyclerView>(R.id.eventsListRecyclerView)
        eventsRecyclerView.layoutManager = LinearLayoutManager(activity)
        eventsRecyclerView.setHasFixedSize(true)
        mListAdapter = EventsListAdapter(resources,
                mEventsData, object : OnItemClickListener {
                    override fun onItemClicked(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                        mTracker?.send(HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.category_events))
                                .setAction(getString(R.string.action_event_view))
                                .build())
                        // Ignores clicks whose position falls outside the held list, e.g. -1 for a
                        // holder no longer bound.
                        if (position < mEventsData.size && position >= 0) {
                            gotoEventDetails(viewHolder as EventsListAdapter.ViewHolder, mListAdapter!!.getEvent(position))
                        }
                    }
                },
                resources.displayMetrics.widthPixels, context, mTracker)
        eventsRecyclerView.adapter = mListAdapter
    }

    override fun onResume() {
        super.onStart()
        // Registered here and unregistered in onPause, so bus events reach this fragment only
        // while it is resumed.
        EventBus.getDefault().register(this)
        log.d("onResume", "request events for " + mEventsType.name)
        mService?.getEvents(TokenUtil.getRailsSessionToken(), mEventsType)
    }

    /**
     * EventBus calls methods named onEvent by parameter type; every registered list fragment
     * receives every EventsEvent, and the type check drops results meant for other types.
     */
    fun onEvent(event: EventsEvent) {
        log.d("onEvent", event.type.name)
        if (event.type == mEventsType) {
            view.findViewById<LinearLayout>(R.id.eventsListLoadingView).visibility = View.GONE

            // Clearing first means a null or empty response leaves no stale events behind.
            mEventsData.clear()
            if (event.data != null && !event.data.events.isEmpty()) {
                log.d("onEvent", event.type.name, "show events")
                view.findViewById<TextView>(R.id.eventsListEmptyListView).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.eventsListRecyclerView).visibility = View.VISIBLE

                mEventsData.addAll(event.data.events)
                mListAdapter!!.setEvents(mEventsData)
                mListAdapter!!.notifyDataSetChanged()
            } else {
                log.d("onEvent", event.type.name, "no events")
                view.findViewById<RecyclerView>(R.id.eventsListRecyclerView).visibility = View.GONE
                view.findViewById<TextView>(R.id.eventsListEmptyListView).visibility = View.VISIBLE
            }
        }
        // The refresh spinner is stopped even for results of another type.
        if (view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout).isRefreshing) {
            view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout).isRefreshing = false
        }
    }

    private fun gotoEventDetails(viewHolder: EventsListAdapter.ViewHolder, event: EventVo) {
        log.d("gotoEventDetails")

        // The thumbnail and space name views are paired with transition names from resources, so
        // the details screen can animate them as shared elements.
        val spaceImage = Pair.create<View, String>(viewHolder.thumbnail, getString(R.string.transition_space_image))
        val spaceName = Pair.create<View, String>(viewHolder.spaceName, getString(R.string.transition_space_name))

        val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, spaceImage, spaceName)
        ActivityCompat.startActivity(activity, EventDetailsActivity.getIntent(activity, event), activityOptions.toBundle())
    }

    /**
     * Only the network-error description is handled; any other API error is ignored here.
     */
    fun onEvent(event: ApiErrorEvent) {
        val errorDesc = event.errorDescription
        if (errorDesc.equals(getString(R.string.network_error))) {
            // The new Snackbar replaces the field, so onPause dismisses the one currently shown.
            mSnackBar = Snackbar.make(view.findViewById<TextView>(R.id.eventsListEmptyListView), "", Snackbar.LENGTH_INDEFINITE)
                    .setText(getString(R.string.network_error))
                    .setAction("Retry", View.OnClickListener {
                        // Retry sends the request again and turns on the refresh spinner until
                        // onEvent clears it.
                        mService!!.getEvents(TokenUtil.getRailsSessionToken(), mEventsType)
                        if (!view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout).isRefreshing) {
                            view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout).isRefreshing = true
                        }
                    })
            mSnackBar!!.show()
            // The spinner is hidden and the empty view is reused to show the offline message.
            view.findViewById<LinearLayout>(R.id.eventsListLoadingView).visibility = View.GONE
            if (view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout).isRefreshing) {
                view.findViewById<SwipeRefreshLayout>(R.id.eventsSwipeRefreshLayout).isRefreshing = false
            }
            view.findViewById<TextView>(R.id.eventsListEmptyListView).text = "No network"
            view.findViewById<TextView>(R.id.eventsListEmptyListView).visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // An indefinite Snackbar would otherwise stay on screen after the fragment leaves.
        if (mSnackBar!!.isShown) {
            mSnackBar!!.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun filter(events: List<EventVo>, s: String): List<EventVo> {
        // The match is a case-insensitive substring test. For example, "vr" matches a name
        // containing "VR", and an empty query matches every event because every string contains
        // "".
        val queryString = s.toLowerCase()

        val filteredEventList = ArrayList<EventVo>()
        for (each in events) {
            val text = each.name.toLowerCase()
            if (text.contains(queryString)) {
                filteredEventList.add(each)
            }
        }

        return filteredEventList
    }

    companion object {

        /**
         * Bundle key under which newInstance stores the type name that the mEventsType getter
         * reads.
         */
        private var KEY_EVENTS_TYPE = "EventsListFragment.events_type"

        fun newInstance(type: EventsType): EventsListFragment {
            val fragment = EventsListFragment()
            val args = Bundle()
            // The type is stored by name and turned back into an enum value with valueOf on each
            // read.
            args.putString(KEY_EVENTS_TYPE, type.name)
            fragment.arguments = args

            return fragment
        }
    }
}
