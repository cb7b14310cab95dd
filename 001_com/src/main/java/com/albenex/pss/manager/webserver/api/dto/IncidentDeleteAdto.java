/*
 * Request body listing the user-defined fields to delete, serialised under the root element
 * IncidentDeleteAdto; it carries no logic.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "IncidentDeleteAdto")
public class IncidentDeleteAdto {
    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "User defined fields to delete"))
    public List<CustomFieldAdto> deleteFieldValues;
}
