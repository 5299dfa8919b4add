/*
 * Feeds a RecyclerView from a list of name strings. Each row inflates the platform's single-line
 * list item, and its text1 TextView shows the name at the bound position. The list is held as
 * passed, not copied, so changes to it show only after the caller notifies the adapter.
 */
package com.altalin.altspacevr.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * One plain text row per hangout name, in the order given.
 */
public class HangoutsListAdapter extends RecyclerView.Adapter<HangoutsListAdapter.ViewHolder> {

    private final List<String> mHangoutNames;

    public HangoutsListAdapter(List<String> hangoutNames) {
        super();
        mHangoutNames = hangoutNames;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int pos) {
        viewHolder.hangoutName.setText(mHangoutNames.get(pos));
    }

    @Override
    public int getItemCount() {
        return mHangoutNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView hangoutName;

        public ViewHolder(View v) {
            super(v);
            // android.R.id.text1 is the TextView inside simple_list_item_1; the holder looks it up
            // once so each bind skips the search.
            hangoutName = (TextView) v.findViewById(android.R.id.text1);
        }
    }
}
