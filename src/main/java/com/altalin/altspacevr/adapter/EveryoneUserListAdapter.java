/*
 * Flattens a list of spaces into one scrolling list. Each space with members gets a header row
 * followed by one row per member, and spaces without members are left out. Two parallel lists,
 * built once in the constructor, give each row its view type and an index. For a header the index
 * is the space's place in mSpaces; for a user it is the member's place within its space.
 */
package com.altalin.altspacevr.adapter;

import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.vo.SpaceVo;
import com.altalin.altspacevr.vo.UserVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EveryoneUserListAdapter extends UserListAdapter {
    private static SELogUtil log = new SELogUtil(EveryoneUserListAdapter.class);
    private List<SpaceVo> mSpaces;
    private ArrayList<Integer> itemType = new ArrayList<>();
    private ArrayList<Integer> itemIndexLocation = new ArrayList<>();
    /**
     * Fixed at construction, so later changes to the spaces list aren't reflected in the row
     * count.
     */
    private final int itemCountTotal;

    public EveryoneUserListAdapter(List<SpaceVo> data) {
        mSpaces = data;
        itemCountTotal = this.setTotalItemCount();
    }

    @Override
    public int getItemCount() {
        return itemCountTotal;
    }

    @Override
    public int getItemViewType(int position) {
        return itemType.get(position);
    }

    /**
     * A user row's index within its space is its distance from the header minus one, so position -
     * userLocation - 1 is the header row, whose entry holds the space index. With spaces S0 of two
     * members, S1 empty and S2 of one, the rows are H0,u0,u1,H2,u0. Row 2 has userLocation 1, so
     * its header is row 0, giving space 0 and member 1.
     */
    @Override
    protected UserVo getUser(int position) {
        // get index location of user in its room (if its a user type, not a header)
        int userLocation = itemIndexLocation.get(position);

        // based on that user's index in its room, get its room / SpaceVo index location
        int spaceLocation = itemIndexLocation.get(position - userLocation - 1);

        SpaceVo s = mSpaces.get(spaceLocation);
        return s.members.get(userLocation);
    }

    @Override
    protected String getHeaderText(int position) {
        SpaceVo s = mSpaces.get(itemIndexLocation.get(position));
        // The header shows the space name and its member count, formatted with Locale.US.
        return String.format(Locale.US, "%s (%d)", s.name, s.members.size());
    }

    private int setTotalItemCount() {
        Integer itemCountTotal = 0,
                userIndexCount = 0,
                spaceCounter = 0,
                spaceType = TYPE_HEADER,
                userType = TYPE_USER;

        // Clearing first keeps the two lists parallel to the rows if they are rebuilt.
        itemIndexLocation.clear();
        itemType.clear();

        for(SpaceVo s : mSpaces) {
            if (s.members.size() > 0) {
                itemType.add(spaceType);
                itemIndexLocation.add(spaceCounter);
                itemCountTotal++;
                userIndexCount = 0;
                for (UserVo vo : s.members) {
                    itemIndexLocation.add(userIndexCount);
                    itemType.add(userType);
                    itemCountTotal++;
                    userIndexCount++;
                }
            }
            // Counted for empty spaces too, so header entries keep the real index into mSpaces.
            spaceCounter++;
        }
        log.d("setTotalItemCount: "+itemCountTotal);
        return itemCountTotal;
    }
}
