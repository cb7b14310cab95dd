/*
 * Carries the descriptive properties of a video file: device name, operator, start time and the
 * custom field list, as a JAXB root element.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

@XmlRootElement(name = "VideoFilePropertiesAdto")
public class VideoFilePropertiesAdto {

    @Schema(description = "Device name of the device which took the video")
    public String deviceName;

    @Schema(implementation = UserNameAdto.class, description = "Operator which took the video")
    public UserNameAdto operator;
    @Schema(description = "Start time of the video file")
    public Date startTime;
    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "List of user defined fields"))
    public List<CustomFieldAdto> customFields;

    /**
     * No-argument constructor so JAXB can create the object before filling the public fields.
     */
    protected VideoFilePropertiesAdto() {
    }

    /**
     * Stores each argument as given without checks; the custom field list is kept by reference,
     * not copied.
     */
    public VideoFilePropertiesAdto(String deviceName, UserNameAdto operator, Date startTime, List<CustomFieldAdto> customFields) {
        this.deviceName = deviceName;
        this.operator = operator;
        this.startTime = startTime;
        this.customFields = customFields;
    }
}
