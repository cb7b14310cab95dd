/*
 * Describes one video file offered for import: file, camera, timing, size, operator, hash, media
 * format and the target filespace.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DemsImportVideoAdto {
    public String fileName;
    public String cameraId;
    public double duration;
    public String startTime;
    public long fileSize;
    public String fileType;
    public String operator;
    public String hash;
    public int resolutionWidth;
    public int resolutionHeight;
    public String videoCodec;
    public String audioCodec;
    /**
     * Boxed, so unlike the other numeric fields it can be absent as null.
     */
    public Double framesPerSecond;
    public String targetFilespace;
}
