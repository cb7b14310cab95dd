/*
 * Builds the checksum list for an evidence item: an algorithm name plus resource-id and checksum
 * pairs, added one at a time through addCompleteEvidenceResource, which creates the list on first
 * use.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CompleteEvidenceChecksumDto {
    @SerializedName(value = "checksumAlgorithm", alternate = "ChecksumAlgorithm")
    public String checksumAlgorithm;
    @SerializedName(value = "completeEvidenceResources", alternate = "CompleteEvidenceResources")
    public List<CompleteEvidenceResourceDto> completeEvidenceResources;

    /**
     * The no-argument constructor sets the algorithm to the lowercase string none; the other
     * constructor stores whatever it is given, null included.
     */
    public CompleteEvidenceChecksumDto() {
        checksumAlgorithm = "none";
    }

    public CompleteEvidenceChecksumDto(String checksumAlgorithm) {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    public void addCompleteEvidenceResource(String resourceId, String checksum) {
        CompleteEvidenceResourceDto completeEvidenceResourceDto = new CompleteEvidenceResourceDto();
        completeEvidenceResourceDto.resourceId = resourceId;
        completeEvidenceResourceDto.checksum = checksum;
        // The list stays null until the first add, so with Gson's default null handling an object
        // with no resources is written without this field.
        if(completeEvidenceResources == null) {
            completeEvidenceResources = new ArrayList<>();
        }
        // A repeated resource id is appended as a second entry, not merged with the first.
        completeEvidenceResources.add(completeEvidenceResourceDto);

    }
}
