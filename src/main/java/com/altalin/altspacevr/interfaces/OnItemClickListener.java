/*
 * Callback for a tap on a RecyclerView item, giving its view holder and position.
 */
package com.altalin.altspacevr.interfaces;

import android.support.v7.widget.RecyclerView;

public interface OnItemClickListener {
	public void onItemClicked(final RecyclerView.ViewHolder viewHolder, final int position);
}
