/*
 * Shows a searchable list of home items, each either a space or an event, and opens a details
 * screen with shared-element transitions when a row is tapped. Items are requested through
 * ApiService on activity creation, on resume, on pull-to-refresh and from the network-error Retry
 * action. Replies come back over EventBus: HomeItemsEvent refills mHomeItemsData and pushes it to
 * the adapter, and ApiErrorEvent shows a Retry snackbar. mHomeItemsData is the unfiltered list
 * shared by the event handler, the search filter and the click handler. setupViews must run before
 * the bus registration, because both handlers use the adapter and the snackbar it creates.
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
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.EventDetailsActivity
import com.altalin.altspacevr.activities.SpaceDetailsActivity
import com.altalin.altspacevr.adapter.HomeItemsListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.HomeItemsEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.EventVo
import com.altalin.altspacevr.vo.HomeItemVo
import com.altalin.altspacevr.vo.SpaceVo

import de.greenrobot.event.EventBus

class HomeFragment : AnalyticsTrackedFragment(), SearchView.OnQueryTextListener  {

    private val log = SELogUtil(this::class.java)

    private var mService: ApiService? = null
    private var mListAdapter: HomeItemsListAdapter? = null

    /**
     * Unfiltered list of items from the last reply. It is cleared and refilled in onEvent and only
     * read elsewhere. The same instance is passed to the adapter's constructor and to
     * setHomeItems.
     */
    private val mHomeItemsData = ArrayList<HomeItemVo>()

    /**
     * Created in setupViews and replaced on each network error. onPause dereferences it with !!,
     * so setupViews must have run first.
     */
    var mSnackBar: Snackbar? = null

    /**
     * Each keystroke filters the full list again rather than the last result, so deleting
     * characters widens the list. An empty query matches every item, because every name contains
     * "". The list scrolls to the top so the first match is visible.
     */
    override fun onQueryTextChange(query: String): Boolean {
        val filteredSpaceList: List<HomeItemVo> = filter(mHomeItemsData, query)
        mListAdapter?.animateTo(filteredSpaceList)
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).scrollToPosition(0)
        return true
    }

    /**
     * Returning false leaves submit to the SearchView's default handling, since filtering already
     * happens on every text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_spaces_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is not called and the search view is never wired
        // up.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater!!.inflate(R.menu.fragment_spaces, menu)
        val searchItem: MenuItem = menu!!.findItem(R.id.action_search_spaces_id)
        // The search item's action view is cast to the support SearchView, so the menu resource
        // must declare that class.
        val searchView: SearchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.setQueryHint(getString(R.string.action_search_spaces))
    }

    /**
     * Order matters here: the service and views exist before registering, so a reply that arrives
     * right away finds mListAdapter and mSnackBar set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mService = ApiService(activity)
        setupViews()
        EventBus.getDefault().register(this)
        //get latest data after everything is ready
        mService!!.getHomeItems(TokenUtil.getRailsSessionToken())
    }

    /**
     * On first start this follows onActivityCreated, so the items are requested a second time.
     * After a pause, the registration dropped in onPause is restored before the new request goes
     * out.
     */
    override fun onResume() {
        log.d("onResume")
        super.onResume()
        //get latest data after everything is ready
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        mService!!.getHomeItems(TokenUtil.getRailsSessionToken())
    }

    override fun onPause() {
        super.onPause()
        // Events that arrive while paused are not delivered, and views are not touched in the
        // background.
        EventBus.getDefault().unregister(this)
        // An indefinite snackbar stays up until it is dismissed, so it is hidden when leaving the
        // screen.
        if (mSnackBar!!.isShown) mSnackBar!!.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the list and dropping the adapter releases the items when the fragment goes
        // away.
        mHomeItemsData.clear()
        mListAdapter = null
        System.gc()
    }

    private fun setupViews() {
        log.d("setupViews")
        view!!.findViewById<TextView>(R.id.NoPhotosText).visibility = View.GONE
        // Loading text stays shown until the first HomeItemsEvent hides the empty view.
        view!!.findViewById<TextView>(R.id.spacesListEmptyListTextView).setText(DOWNLOADING_SPACES)
        setupSpacesList()
        // A pull starts the spinner. onEvent or the network-error handler turns it off again.
        view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        mService!!.getHomeItems(TokenUtil.getRailsSessionToken())
                    }
                }
        )
        // This blank snackbar is never shown. It exists so onPause can check isShown before any
        // error has occurred.
        mSnackBar = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView), "", Snackbar.LENGTH_INDEFINITE)
    }

    private fun setupSpacesList() {
        log.d("setupSpacesList")
        val linearLayoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).setLayoutManager(linearLayoutManager)
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).setHasFixedSize(true)
        mListAdapter = HomeItemsListAdapter(mHomeItemsData,object : HomeItemsListAdapter.HomeItemListener {
            override fun homeItemClicked(rowView: RecyclerView.ViewHolder?, position: Int) {
                // list items are shifted by one relative to the adapter position
                if(position-1 < mHomeItemsData.size && position >= 1) {
                    // Any item_type other than "Space" is treated as an event. Each branch casts
                    // rowView to the matching view holder type, so the adapter must create that
                    // holder for that type.
                    if (mListAdapter!!.getHomeItem(position).item_type.equals("Space")) {
                        val space: SpaceVo = getSpaceFromHomeItem(mListAdapter!!.getHomeItem(position))
                        gotoSpaceDetails(space, rowView as HomeItemsListAdapter.SpaceViewHolder)
                    } else {
                        val event: EventVo = getEventFromHomeItem(mListAdapter!!.getHomeItem(position))
                        gotoEventDetails(event, rowView as HomeItemsListAdapter.EventViewHolder)
                    }
                }
            }
        }, resources.displayMetrics.widthPixels, context, mTracker)
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).setAdapter(mListAdapter)
    }

    /**
     * Copies fields from the generic item into an EventVo. The argument order must follow
     * EventVo's constructor.
     */
    private fun getEventFromHomeItem(homeItemVo: HomeItemVo): EventVo {
        return EventVo(
                homeItemVo.item.event_id,
                homeItemVo.item.preview_image_url,
                homeItemVo.item.description,
                homeItemVo.item.name,
                homeItemVo.item.start_time,
                homeItemVo.item.duration,
                homeItemVo.item.event_organizer_name,
                homeItemVo.item.is_featured,
                homeItemVo.item.pending_space
        )
    }

    /**
     * Copies fields from the generic item into a SpaceVo. The argument order must follow SpaceVo's
     * constructor.
     */
    private fun getSpaceFromHomeItem(homeItemVo: HomeItemVo): SpaceVo {
        return SpaceVo(
                homeItemVo.item.space_sid,
                homeItemVo.item.altspace_url,
                homeItemVo.item.members,
                homeItemVo.item.space_template_sid,
                homeItemVo.item.name,
                homeItemVo.item.description,
                homeItemVo.item.screenshot_url,
                homeItemVo.item.environment_asset_bundle_scene
        )
    }

    /**
     * greenrobot EventBus delivers events to public methods named onEvent by their parameter type.
     * This overload handles successful replies.
     */
    fun onEvent(event: HomeItemsEvent) {
        log.d("onEvent", "HomeItemsEvent")
        if (view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView) != null) {
            view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView).visibility = View.GONE
        }
        // The list is cleared even when data is null, so a reply without data leaves the list
        // empty.
        mHomeItemsData.clear()
        if (event.data != null) {
            mHomeItemsData.addAll(event.data.items)
            mListAdapter!!.setHomeItems(mHomeItemsData)
        }
        // Runs in both cases, so the view redraws whether the list was refilled or only cleared.
        mListAdapter!!.notifyDataSetChanged()
        // Stops a pull-to-refresh spinner, if one is running.
        if (view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * Pairs four views of the tapped row with transition-name strings and passes them as
     * scene-transition options, so the details screen can animate from them.
     */
    private fun gotoSpaceDetails(spaceVo: SpaceVo, viewHolder: HomeItemsListAdapter.SpaceViewHolder) {

        val options: ActivityOptionsCompat
        val p1: Pair<View, String> = Pair.create(viewHolder.spaceScreenshot, getString(R.string.transition_space_image))
        val p2: Pair<View, String> = Pair.create(viewHolder.spaceName, getString(R.string.transition_space_name))
        val p3: Pair<View, String> = Pair.create(viewHolder.spaceMembers, getString(R.string.transition_people_number))
        // The person icon has no holder field, so it is looked up in the row's view.
        val p5: Pair<View, String> = Pair.create(viewHolder.itemView.findViewById(R.id.spaceItemPersonIcon), getString(R.string.transition_people_icon))
        options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), p1, p2, p3, p5)

        val intent = SpaceDetailsActivity.getIntent(requireActivity(), spaceVo)
        ActivityCompat.startActivity(requireActivity(), intent, options.toBundle())
    }

    /**
     * Same as for spaces, but with only the thumbnail and name as shared elements.
     */
    private fun gotoEventDetails(event: EventVo, viewHolder: HomeItemsListAdapter.EventViewHolder) {
        log.d("gotoEventDetails")

        val options: ActivityOptionsCompat
        val p1: Pair<View, String> = Pair.create(viewHolder.thumbnail, getString(R.string.transition_space_image))
        val p2: Pair<View, String> = Pair.create(viewHolder.spaceName, getString(R.string.transition_space_name))
        options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), p1, p2)

        val intent = EventDetailsActivity.getIntent(requireActivity(), event)
        ActivityCompat.startActivity(requireActivity(), intent, options.toBundle())

    }

    /**
     * Only errors whose description equals the network_error string are handled. Every other
     * ApiErrorEvent is ignored.
     */
    fun onEvent(event: ApiErrorEvent) {
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            // A new snackbar is made each time and replaces the reference that onPause dismisses.
            mSnackBar = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView), "", Snackbar.LENGTH_INDEFINITE)
            mSnackBar!!.setText(getString(R.string.network_error))
                    .setAction("Retry"){
                        mService!!.getHomeItems(TokenUtil.getRailsSessionToken())
                        if (!view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).isRefreshing) {
                            view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).isRefreshing = true
                        }
                    }
                    .show()
            // Stops any running spinner, because this request ended in an error.
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).isRefreshing) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).isRefreshing = false
            }
            // Replaces the loading text set in setupViews.
            view!!.findViewById<TextView>(R.id.spacesListEmptyListTextView).text = "No network"
            if (view!!.findViewById<ProgressBar>(R.id.spacesProgress) != null) {
                view!!.findViewById<ProgressBar>(R.id.spacesProgress).visibility = View.GONE
            }
        }
    }

    /**
     * Case-insensitive substring match on item name, keeping the original order. For example,
     * "cafe" matches "Night Cafe" once both are lowercased.
     */
    private fun filter(homeItems: List<HomeItemVo>, queryString: String): List<HomeItemVo> {
        val query: String = queryString.toLowerCase()

        val filteredSpaceList = ArrayList<HomeItemVo>()
        for (homeItem in homeItems) {
            val text: String = homeItem.item.name.toLowerCase()
            if (text.contains(query)) {
                filteredSpaceList.add(homeItem)
            }
        }
        return filteredSpaceList
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * String resource id shown in the empty view while the first load is running.
         */
        private val DOWNLOADING_SPACES = R.string.downloading_spaces
        /**
         * Returns a new fragment on every call.
         */
        fun getInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
