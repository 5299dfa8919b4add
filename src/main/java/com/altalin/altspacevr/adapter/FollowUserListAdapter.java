/*
 * Shows users from a prebuilt list of row strings. A string containing "line" is a header whose
 * text is the string itself; any other string holds, as decimal text, the index of a user in
 * mUsers. The row count is taken from that list once, at construction.
 */
package com.altalin.altspacevr.adapter;

import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.vo.UserVo;

import java.util.ArrayList;
import java.util.List;

public class FollowUserListAdapter extends UserListAdapter {
    private static SELogUtil log = new SELogUtil(FollowUserListAdapter.class);
    private List<UserVo> mUsers;
    private ArrayList<String> items = new ArrayList<>();
    private final int itemCountTotal;

    public FollowUserListAdapter(List<UserVo> data, ArrayList<String> theseItems) {
        mUsers = data;
        // Keeps the caller's list by reference, replacing the empty list made at the field.
        items = theseItems;
        itemCountTotal = items.size();
    }

    @Override
    public int getItemCount() {
        return itemCountTotal;
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position).contains("line")) ? TYPE_HEADER : TYPE_USER;
    }

    @Override
    protected UserVo getUser(int position) {
        // Integer.parseInt throws NumberFormatException on a row string that isn't a number.
        return mUsers.get(Integer.parseInt(items.get(position)));
    }

    @Override
    protected String getHeaderText(int position) {
        return items.get(position);
    }
}
