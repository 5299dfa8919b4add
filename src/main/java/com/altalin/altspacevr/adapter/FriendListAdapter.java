/*
 * Lists the friend of each FriendshipVo, one user row per friendship and no headers. It inflates
 * adapter_user_item for every row whatever the view type, and it supplies UserListAdapter with the
 * user for each position.
 */
package com.altalin.altspacevr.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.vo.FriendshipVo;
import com.altalin.altspacevr.vo.UserVo;

import java.util.List;

public class FriendListAdapter extends UserListAdapter {

    private List<FriendshipVo> mFriendships;

    public FriendListAdapter(List<FriendshipVo> friendships) {
        mFriendships = friendships;
    }

    @Override
    protected UserVo getUser(int pos) {
        // The row shows the friendship's friend field, not any other side of the friendship.
        return mFriendships.get(pos).friend;
    }

    @Override
    protected String getHeaderText(int position) {
        // There are never header rows here, so the text is empty.
        return "";
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_USER;
    }

    @Override
    public int getItemCount() {
        // The count is read from the list each time, so it follows changes to the caller's list
        // once the adapter is notified.
        return mFriendships.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_user_item, viewGroup, false);
        return new UserViewHolder(v);
    }
}
