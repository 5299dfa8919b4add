/*
 * Shows a two-column grid of photos fetched through ApiService, reloads it on a pull-down swipe,
 * and opens a detail screen with a shared-element transition when a photo is tapped. Fetch results
 * come back asynchronously as EventBus events. PhotosEvent replaces the list contents, and an
 * ApiErrorEvent carrying the network-error text shows an indefinite snackbar with a Retry action.
 * The fragment is registered on the bus only between onResume and onPause. onActivityCreated must
 * run first, because the fetch, refresh and retry paths all use the service and adapter it sets
 * up.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.util.Pair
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
import com.altalin.altspacevr.activities.PhotoDetailsActivity
import com.altalin.altspacevr.adapter.PhotosListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.PhotosEvent
import com.altalin.altspacevr.interfaces.OnItemClickListener
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.PhotoVo

import de.greenrobot.event.EventBus

class PhotosFragment : Fragment() {

    private var mListAdapter: PhotosListAdapter? = null
    /**
     * The adapter receives this same list instance, and onEvent clears and refills it in place, so
     * reassigning the field would leave the adapter showing a stale list.
     */
    private val mData = ArrayList<PhotoVo>()
    private var mService: ApiService? = null
    /**
     * setupViews creates this and each network error replaces it; onEvent and onDestroy
     * dereference it with !!, so setupViews must run before either of them.
     */
    var mSnackBar: Snackbar? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_spaces_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Created once the activity exists because it takes the activity. onStart, the swipe
        // listener and Retry all reuse this instance.
        mService = ApiService(activity)

        setupViews()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        System.gc()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mSnackBar!!.isShown) mSnackBar!!.dismiss()
        mData.clear()
        mListAdapter = null
        mService = null
        System.gc()
    }

    private fun setupViews() {
        setupListView()

        // Pulling down requests the photos again with the current session token. The spinner stops
        // only when a PhotosEvent or a network ApiErrorEvent arrives.
        view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout).setOnRefreshListener { mService!!.getPhotos(TokenUtil.getRailsSessionToken()) }

        // This snackbar has empty text and is never shown; it exists only so the isShown checks
        // have a non-null object.
        mSnackBar = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView), "", Snackbar.LENGTH_INDEFINITE)
    }

    private fun setupListView() {
        val layoutManager = GridLayoutManager(activity, 2)
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).setHasFixedSize(true)
        // The click position indexes mData directly, which works because the adapter renders this
        // same list.
        mListAdapter = PhotosListAdapter(resources, mData, object : OnItemClickListener {
            override fun onItemClicked(viewHolder: RecyclerView.ViewHolder?, position: Int) {
                viewImage(viewHolder as PhotosListAdapter.ViewHolder, mData[position])
            }
        })
        view!!.findViewById<RecyclerView>(R.id.spacesListRecyclerView).adapter = mListAdapter
    }

    override fun onStart() {
        super.onStart()
        // Hides the no-photos message before each fetch, and onEvent shows it again only when the
        // result is empty.
        view!!.findViewById<TextView>(R.id.NoPhotosText).visibility = View.GONE
        mService?.getPhotos(TokenUtil.getRailsSessionToken())
    }

    fun onEvent(event: PhotosEvent) {
        if (mSnackBar!!.isShown) mSnackBar!!.dismiss()
        view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView).visibility = View.GONE
        mData.clear()
        // When event.data is null, the list stays cleared.
        event.data?.let { mData.addAll(event.data.photos) }
        mListAdapter!!.notifyDataSetChanged()

        // For example, a response with zero photos, or a null data, leaves the size at 0, so the
        // grid is empty and NoPhotosText appears.
        if (mData.size == 0)
            view!!.findViewById<TextView>(R.id.NoPhotosText).visibility = View.VISIBLE

        // hide swipe to refresh animation
        val swipe = view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout)
        if (swipe.isRefreshing) {
            swipe.isRefreshing = false
        }
    }

    private fun viewImage(viewHolder: PhotosListAdapter.ViewHolder, photo: PhotoVo) {
        // Pairs the tapped thumbnail with the shared transition name so the detail screen can
        // animate from it.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                Pair<View, String>(viewHolder.thumbnail, getString(R.string.transition_space_image))
        )

        ActivityCompat.startActivity(activity, PhotoDetailsActivity.getIntent(activity, photo), options.toBundle())
    }

    fun onEvent(event: ApiErrorEvent) {
        // Only the network-error description is handled here. Any other ApiErrorEvent is ignored
        // and leaves a running spinner as it is.
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            // Each network error builds a fresh snackbar. Retry fetches the photos again and turns
            // the spinner on while that request is pending.
            mSnackBar = Snackbar.make(view!!.findViewById<LinearLayout>(R.id.spacesListEmptyView), "", Snackbar.LENGTH_INDEFINITE)
            mSnackBar!!.setText(getString(R.string.network_error))
                    .setAction("Retry")
                    { mService!!.getPhotos(TokenUtil.getRailsSessionToken())
                        val swipe = view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout)
                        if (!swipe.isRefreshing) {
                            swipe.isRefreshing = true
                        } }
                    .show()

            // hide swipe to refresh animation
            val swipe = view!!.findViewById<SwipeRefreshLayout>(R.id.spacesSwipeRefreshLayout)
            if (swipe.isRefreshing) {
                swipe.isRefreshing = false
            }

            // Replaces the empty-view text and shows it, while the progress bar is hidden.
            view!!.findViewById<TextView>(R.id.spacesListEmptyListTextView).text = "No network"
            view!!.findViewById<TextView>(R.id.spacesListEmptyListTextView).visibility = View.VISIBLE

            view!!.findViewById<ProgressBar>(R.id.spacesProgress).visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private val log = SELogUtil(PhotosFragment::class.java)

        fun newInstance(): PhotosFragment {
            return PhotosFragment()
        }
    }
}
