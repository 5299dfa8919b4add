/*
 * Wraps a list of SpaceVo and can reorder it by how many members each space has.
 */
package com.altalin.altspacevr.vo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpacesVo {

    public List<SpaceVo> spaces;

    public void SortByMemberCount(){
        Collections.sort(spaces, new Comparator<SpaceVo>() {
            @Override
            public int compare(SpaceVo object1, SpaceVo object2) {
                // Ascending by size: a space with 2 members sorts before one with 5.
                return object1.members.size() - object2.members.size();
            }
        });
    }
}
