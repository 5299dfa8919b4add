/*
 * Shows a pull-to-refresh list of spaces fetched through ApiService, with results delivered back
 * over the default EventBus. Requests go out when the activity is created, on every resume, on
 * swipe and on snackbar retry. Each reply lands in onEvent(SpacesEvent), which refills the list
 * shared with the adapter, while onEvent(ApiErrorEvent) reacts only to network errors with an
 * indefinite retry snackbar. Bus registration follows the lifecycle: on activity creation or
 * resume, and removed on pause.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.SpaceDetailsActivity
import com.altalin.altspacevr.adapter.SpacesListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.SpacesEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.SpaceVo

import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_spaces_list.*

class SpacesFragment : AnalyticsTrackedFragment() {

    private val log = SELogUtil(SpacesFragment::class.java)

    // The same list instance is given to the adapter and refilled in place, so the fragment and
    // adapter always read one shared list.
    private val mSpacesData = ArrayList<SpaceVo>()
    private var mListAdapter: SpacesListAdapter? = null
    // Created in setupViews so onPause can dereference it, then replaced by a new instance on each
    // network error.
    var mSnackBar: Snackbar? = null

    private var mService: ApiService? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater!!.inflate(R.layout.fragment_spaces_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before setupViews and any request, since the swipe listener and onResume
        // dereference mService with !!.
        mService = ApiService(activity)

        setupViews()

        // Registered before the first request so its reply event has a subscriber.
        EventBus.getDefault().register(this)

        mService!!.getSpaces(TokenUtil.getRailsSessionToken())
    }

    override fun onResume() {
        log.d("onResume")
        super.onResume()
        // On first start onActivityCreated has already registered, and registering an already
        // registered subscriber is an error in EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        mService!!.getSpaces(TokenUtil.getRailsSessionToken())
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // Non-null once setupViews has run, which onActivityCreated guarantees before the first
        // pause.
        if (mSnackBar!!.isShown) {
            mSnackBar!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mSpacesData.clear()
        mListAdapter = null
        System.gc()
    }

    private fun setupViews() {
        log.d("setupViews")
        view!!.findViewById<TextView>(R.id.NoPhotosText).visibility = View.GONE

        spacesListEmptyListTextView.setText(DOWNLOADING_SPACES)
        setupSpacesList()

        spacesSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mService!!.getSpaces(TokenUtil.getRailsSessionToken())
            }
        })

        mSnackBar = Snackbar.make(spacesListEmptyView, "", Snackbar.LENGTH_INDEFINITE)
    }


    private fun setupSpacesList() {
        log.d("setupSpacesList")
        val linearLayoutManager = LinearLayoutManager(activity)
        spacesListRecyclerView.setLayoutManager(linearLayoutManager)
        spacesListRecyclerView.setHasFixedSize(true)

        mListAdapter = SpacesListAdapter(mSpacesData, object : SpacesListAdapter.SpaceListener {
            override fun spaceClicked(rowView: SpacesListAdapter.SpaceViewHolder?, position: Int) {
                // positions are offset by one relative to the data list
                if (position - 1 < mSpacesData.size && position >= 1) {
                    gotoSpaceDetails(mSpacesData.get(position - 1), rowView!!)
                }
            }
        }, resources.displayMetrics.widthPixels, context, mTracker)
        spacesListRecyclerView.setAdapter(mListAdapter)
    }


    fun onEvent(event: SpacesEvent) {
        log.d("onEvent", "SpacesEvent")
        if (spacesListEmptyView != null) {
            spacesListEmptyView.visibility = View.GONE
        }

        // Clearing first means a reply with null data leaves the list empty.
        mSpacesData.clear()
        if (event.data != null) {
            mSpacesData.addAll(event.data.spaces)
        }
        // Passes the same shared list back, then a full notify redraws every row.
        mListAdapter!!.setSpaces(mSpacesData)
        mListAdapter!!.notifyDataSetChanged()

        // Ends a swipe or retry spinner once data has arrived.
        if (spacesSwipeRefreshLayout.isRefreshing()) {
            spacesSwipeRefreshLayout.setRefreshing(false)
        }
    }

    private fun gotoSpaceDetails(spaceVo: SpaceVo, viewHolder: SpacesListAdapter.SpaceViewHolder) {

        // Each row view is paired with a transition name from string resources for the
        // shared-element animation into the details screen.
        val p1: Pair<View, String> = Pair.create(viewHolder.spaceScreenshot, getString(R.string.transition_space_image))
        val p2: Pair<View, String> = Pair.create(viewHolder.spaceName, getString(R.string.transition_space_name))
        val p3: Pair<View, String> = Pair.create(viewHolder.spaceMembers, getString(R.string.transition_people_number))

        val p5: Pair<View, String> = Pair.create(viewHolder.itemView.findViewById(R.id.spaceItemPersonIcon), getString(R.string.transition_people_icon))

        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2, p3, p5)
        val intent = SpaceDetailsActivity.getIntent(activity, spaceVo)
        ActivityCompat.startActivity(activity, intent, options.toBundle())
    }


    fun onEvent(event: ApiErrorEvent) {
        // Any other error description is ignored, leaving the list and spinner untouched.
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            // A fresh snackbar replaces the earlier reference, so onPause can dismiss only the
            // latest one.
            mSnackBar = Snackbar.make(spacesListEmptyView, "", Snackbar.LENGTH_INDEFINITE)
            mSnackBar!!.setText(getString(R.string.network_error)).setAction("Retry", object : View.OnClickListener {
                override fun onClick(view: View?) {
                    mService!!.getSpaces(TokenUtil.getRailsSessionToken())

                    // The retry turns the spinner on, and the next SpacesEvent turns it off.
                    if (!spacesSwipeRefreshLayout.isRefreshing()) {
                        spacesSwipeRefreshLayout.setRefreshing(true)
                    }
                }
            }).show()

            if (spacesSwipeRefreshLayout.isRefreshing()) {
                spacesSwipeRefreshLayout.setRefreshing(false)
            }
            spacesListEmptyListTextView.setText("No network")
            // The progress view may be absent from the inflated layout, hence the null check.
            if (spacesProgress != null) {
                spacesProgress.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private val DOWNLOADING_SPACES = R.string.downloading_spaces

        /**
         * Takes no arguments and sets none, so the fragment needs no bundle state.
         */
        fun getInstance(): SpacesFragment {
            val fragment = SpacesFragment()

            return fragment
        }
    }
}
