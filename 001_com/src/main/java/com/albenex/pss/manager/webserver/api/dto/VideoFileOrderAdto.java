/*
 * Body holding a single sort order for video file lists.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VideoFileSortOrder;

public class VideoFileOrderAdto {

    public VideoFileSortOrder order;
}
