/*
 * Holds what a media request is served with: a session secret, the resource, an annotation, the
 * origin, and the lists of mgroup ids and annotation ids treated as valid. The protected
 * no-argument constructor leaves every field null.
 */
package com.albenex.pss.mediaserver;

import java.util.List;

public class MediaInfoDto {

    public String sessionSecret;
    public MediaResourceDto resource;
    public MediaAnnotationDto annotation;
    public String origin;
    public List<String> validMgroupIds;
    public List<Long> validAnnotationIds;

    protected MediaInfoDto() {
    }
    
    public MediaInfoDto(String sessionSecret, MediaResourceDto resource, MediaAnnotationDto annotation, String origin, List<String> validMgroupIds, List<Long> validAnnotationIds) {
        this.sessionSecret = sessionSecret;
        this.resource = resource;
        this.annotation = annotation;
        this.origin = origin;
        this.validMgroupIds = validMgroupIds;
        this.validAnnotationIds = validAnnotationIds;
    }
}
