package com.albenex.pss.importer.opswat.api;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a sub-set of the data contained in the Opswat scan file API JSON response.
 */
public class ScanFileResponseAdto {

    /**
     * Identifier that the scan file response hands back, held as given by the JSON key.
     */
    @SerializedName("data_id")
    public String dataId;

}
