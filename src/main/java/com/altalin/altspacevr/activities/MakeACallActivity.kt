/*
 * Shows a pull-to-refresh list of hangout templates and turns a tapped template into a new
 * hangout. onStart and the refresh gesture ask ApiService for templates, and the
 * HangoutTemplatesEvent handler refills the list that the adapter reads. A tap sets a flag and
 * asks LoginService for a session; the GetSessionEvent handler then stores the CSRF token and
 * creates the hangout, and CallEvent opens the contacts screen with the result. Events reach the
 * handlers only between onResume and onPause, while the activity is registered on the EventBus.
 */
package com.altalin.altspacevr.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.R
import com.altalin.altspacevr.adapter.HangoutTemplatesListAdapter
import com.altalin.altspacevr.event.ApiErrorEvent
import com.altalin.altspacevr.event.CallEvent
import com.altalin.altspacevr.event.GetSessionEvent
import com.altalin.altspacevr.event.HangoutTemplatesEvent
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.service.LoginService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.HangoutTemplateVo

import de.greenrobot.event.EventBus


class MakeACallActivity: AppCompatActivity() {


    companion object {
        /**
         * String resource shown in the empty-list text until the first template response hides the
         * empty view.
         */
        private val DOWNLOADING_TEMPLATES = R.string.downloading_templates

        /**
         * Builds a fresh object on each call; nothing is cached in the companion.
         */
        fun getInstance(): MakeACallActivity {

            return MakeACallActivity()
        }
    }

    /**
     * Created in setupViews and replaced on each network error; onPause dereferences it with !!,
     * so it must be set before the first pause.
     */
    var mSnackBar: Snackbar? = null
    var mTracker: Tracker? = null

    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private val mHangoutsTemplatesListData = ArrayList<HangoutTemplateVo>()
    private var mListAdapter: HangoutTemplatesListAdapter? = null
    private var mApiService: ApiService? = null
    private val log = SELogUtil(MakeACallActivity::class.java)
    private var mLoginService: LoginService? = null
    /**
     * Marks that the next GetSessionEvent was requested by createHangout; other session responses
     * are ignored.
     */
    private var mQuerySessionForCreateHangout = false
    /**
     * Holds the tapped template until the session response arrives.
     */
    private var mHangoutToBeCreated: HangoutTemplateVo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_a_call)
        setSupportActionBar(findViewById<Toolbar>(R.id.makeACallToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(resources.getString(R.string.toolbar_make_a_call_title))
        mApiService = ApiService(this)
        mLoginService = LoginService(this)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        mTracker = (application as AltspaceVrApplication).getDefaultTracker()
        mTracker?.setScreenName(this.javaClass.simpleName)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
        // Registration only lasts until onPause, so responses posted while paused are not handled
        // here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // Dismissed so an indefinite error bar does not stay up after leaving the screen.
        if(mSnackBar!!.isShown){
            mSnackBar!!.dismiss()
        }
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.hangoutTemplatesListEmptyListTextView).setText(DOWNLOADING_TEMPLATES)
        setupHangoutsTemplatesList()

        // The spinner this shows is cleared by the template or error handler, whichever answers.
        findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                mApiService!!.getHangoutTemplates(TokenUtil.getRailsSessionToken());
            }
        })
        // Created here so onPause always has an instance to check, even if no error has occurred.
        mSnackBar = Snackbar.make(findViewById<LinearLayout>(R.id.hangoutTemplatesListEmptyView), "", Snackbar.LENGTH_INDEFINITE)

    }

    private fun setupHangoutsTemplatesList() {
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.hangoutTemplatesListRecyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.hangoutTemplatesListRecyclerView).setHasFixedSize(true)
        // The adapter also receives the screen width in pixels.
        mListAdapter = HangoutTemplatesListAdapter(mHangoutsTemplatesListData, object: HangoutTemplatesListAdapter.HangoutTemplatesListener{
            override fun hangoutTemplateClicked(rowView: HangoutTemplatesListAdapter.HangoutTemplatesViewHolder, position: Int) {
                mTracker?.send(HitBuilders.EventBuilder().setCategory(getString(R.string.category_vrcalls))
                        .setAction(getString(R.string.action_vrcall_create))
                        .setLabel(mHangoutsTemplatesListData.get(position).space_template_sid)
                        .build());
                // The position indexes the same list the adapter displays, so the clicked row and
                // the template match.
                val vo : HangoutTemplateVo = mHangoutsTemplatesListData.get(position);
                createHangout(vo);
            }

        }, resources.displayMetrics.widthPixels)
        findViewById<RecyclerView>(R.id.hangoutTemplatesListRecyclerView).adapter = mListAdapter;
    }

    override fun onStart(){
        super.onStart()
        // Runs on every start, so coming back to the screen refetches the list.
        mApiService!!.getHangoutTemplates(TokenUtil.getRailsSessionToken())
    }

    private fun createHangout(hangoutTemplateVo: HangoutTemplateVo){
        // A second tap before the response overwrites the template; only one hangout is created
        // per response, because the flag is reset.
        mQuerySessionForCreateHangout = true
        mLoginService!!.getSession(TokenUtil.getRailsSessionToken())
        mHangoutToBeCreated = hangoutTemplateVo
    }

    //Event handlers

    fun onEvent(event: HangoutTemplatesEvent){
        // The empty view is hidden even when the response has no data, which leaves an empty list.
        findViewById<LinearLayout>(R.id.hangoutTemplatesListEmptyView).visibility = View.GONE;
        mHangoutsTemplatesListData.clear();
        if(event.data != null){
            mHangoutsTemplatesListData.addAll(event.data.space_templates)
        }

        // Needed because the list was changed in place behind the adapter.
        mListAdapter!!.notifyDataSetChanged();

        if(findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).setRefreshing(false)
        }
    }

    /**
     * Hands the created hangout to ContactsListActivity and finishes, so Back does not return
     * here.
     */
    fun onEvent(event: CallEvent){
        var intent = Intent(this, ContactsListActivity::class.java)
        intent.putExtra(ContactsListActivity.KEY_HANGOUT, event.data);
        startActivity(intent)
        finish()
    }

    fun onEvent(event: GetSessionEvent){

        if(mQuerySessionForCreateHangout){
            TokenUtil.storeCSRFToken(event.data.authenticity_token)
            // With first name "Ann", a null activity_name and name "Lounge", this gives "Ann's
            // Lounge"; if both names are null the text ends in "null".
            val hangoutName: String = TokenUtil.getFirstName() + "'s ${mHangoutToBeCreated?.activity_name ?: mHangoutToBeCreated?.name}"
            val userId = TokenUtil.getUserId();
            // Throws if no template was stored before the flag was set.
            mApiService!!.createHangoutFromTemplate(userId, mHangoutToBeCreated!!.space_template_id, hangoutName)
            mQuerySessionForCreateHangout = false
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home)
            onBackPressed()
        // Consumes every menu item, not only Home.
        return true;
    }

    fun onEvent(event: ApiErrorEvent){
        // Only errors whose description equals the network error string are handled; all others
        // are ignored.
        if (event.errorDescription.equals(getString(R.string.network_error))) {
            mSnackBar = Snackbar.make(findViewById<LinearLayout>(R.id.hangoutTemplatesListEmptyView), "", Snackbar.LENGTH_INDEFINITE)
            mSnackBar!!.setText(getString(R.string.network_error))
                    .setAction("Retry", object: View.OnClickListener {
                        override fun onClick(it: View?){
                            // Retry refetches and shows the spinner so the next template or error
                            // event can clear it.
                            mApiService!!.getHangoutTemplates(TokenUtil.getRailsSessionToken())
                            if (!findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).isRefreshing) {
                                findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).setRefreshing(true)
                            }
                        }
                    }).show();

        if (findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.hangoutTemplatesSwipeRefreshLayout).setRefreshing(false)
        }
        findViewById<TextView>(R.id.hangoutTemplatesListEmptyListTextView).setText("No network");
        // The progress bar is hidden only here; the template handler does not touch it.
        findViewById<ProgressBar>(R.id.hangoutTemplatesProgress).visibility = View.GONE;
        }
    }
}
