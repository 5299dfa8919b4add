/*
 * Wraps a HomeItemsVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.HomeItemsVo;

public class HomeItemsEvent {

    public HomeItemsVo data;

    public HomeItemsEvent(HomeItemsVo data) {
        this.data = data;
    }

}
