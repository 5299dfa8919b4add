/*
 * Holds one space parsed from JSON, including its members as a list of UserVo, and can reorder
 * that list by display name; unknown JSON keys are skipped.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpaceVo implements Serializable {

    private static final long serialVersionUID = 7483518851627307615L;

    public String space_sid;
    public String altspace_url;
    public List<UserVo> members;
    public String space_template_sid;
    public String name;
    public String description;
    public String screenshot_url;

    public String environment_asset_bundle_scene;

        /**
         * Stores the given list itself, so SortMembers reorders the caller's list.
         */
        public SpaceVo(String space_sid, String altspace_url, List<UserVo> members,
                       String space_template_sid, String name, String description,
                       String screenshot_url, String environment_asset_bundle_scene) {
            this.space_sid = space_sid;
            this.altspace_url = altspace_url;
            this.members = members;
            this.space_template_sid = space_template_sid;
            this.name = name;
            this.description = description;
            this.screenshot_url = screenshot_url;
            this.environment_asset_bundle_scene = environment_asset_bundle_scene;
        }

    /**
     * Jackson needs this no-argument constructor to build the object before setting its public
     * fields.
     */
    public SpaceVo() {
    }


    /**
     * Sorts members in place, ascending by display_name ignoring case, so "bob" comes after
     * "Alice"; a null list or a member with a null display_name throws NullPointerException.
     */
    public void SortMembers(){
        Collections.sort(members, new Comparator<UserVo>() {
            @Override
            public int compare(UserVo object1, UserVo object2) {
                return object1.display_name.toLowerCase()
                        .compareTo(object2.display_name.toLowerCase());
            }
        });
    }

}
