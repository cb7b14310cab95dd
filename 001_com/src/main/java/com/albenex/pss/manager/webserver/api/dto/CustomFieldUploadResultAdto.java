/*
 * Counts returned after a custom field upload: fields and validators added or updated, plus
 * strings for deleted fields, which start as an empty list.
 */
package com.albenex.pss.manager.webserver.api.dto;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "CustomFieldUploadResultAdto")
public class CustomFieldUploadResultAdto {

    public Integer addedFields;
    public Integer updatedFields;
    public Integer addedValidators;
    public Integer updatedValidators;
    public List<String> deletedFields = new ArrayList<>();
}
