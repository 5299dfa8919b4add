/*
 * Wraps a PhotosVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.PhotosVo;

public class PhotosEvent {

    public PhotosVo data;

    public PhotosEvent(PhotosVo data) {
        this.data = data;
    }
}
