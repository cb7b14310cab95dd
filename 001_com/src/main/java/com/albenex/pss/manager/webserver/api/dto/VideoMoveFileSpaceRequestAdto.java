/*
 * Request body naming the source and destination of a file space move.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class VideoMoveFileSpaceRequestAdto {

    public String source;
    public String destination;

}
