/*
 * Holds an annotation id together with its mgroupid and annotation config string; the no-argument
 * constructor leaves them unset.
 */
package com.albenex.pss.mediaserver;

public class MediaAnnotationDto {
    
    public long id;
    public String mgroupid;
    public String annotationConfig;
    
    public MediaAnnotationDto() {
    }
    
    public MediaAnnotationDto(long id, String mgroupid, String annotationConfig) {
        this.id = id;
        this.mgroupid = mgroupid;
        this.annotationConfig = annotationConfig;
    }
}
