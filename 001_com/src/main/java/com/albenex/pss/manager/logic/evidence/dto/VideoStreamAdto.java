/*
 * Video stream entry that adds a stream number and a thumbnail link to BaseStreamAdto.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class VideoStreamAdto extends BaseStreamAdto {
    public Integer streamNumber;

    public ArtifactLinkAdto thumbnail;
}
