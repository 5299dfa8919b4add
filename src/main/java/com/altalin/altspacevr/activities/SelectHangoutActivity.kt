/*
 * Shows a toolbar with up navigation above a vertical RecyclerView of hangout activity names,
 * handed to HangoutsListAdapter through a LinearLayoutManager. The entries are a fixed list of
 * three strings built in onCreate.
 */
package com.altalin.altspacevr.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import com.altalin.altspacevr.R
import com.altalin.altspacevr.adapter.HangoutsListAdapter
import kotlinx.android.synthetic.main.activity_select_hangout.*
import org.jetbrains.anko.ctx

class SelectHangoutActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_hangout)
    setSupportActionBar(hangout_toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Placeholder entries
    val hangoutDataset = arrayListOf("Activity Name 1", "Activity Name 2", "Activity Name 3")

    hangout_activities_recycler.layoutManager = LinearLayoutManager(ctx)
    hangout_activities_recycler.adapter = HangoutsListAdapter(hangoutDataset)
  }
}
