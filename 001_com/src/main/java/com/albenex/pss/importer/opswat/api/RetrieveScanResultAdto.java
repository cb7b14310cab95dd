package com.albenex.pss.importer.opswat.api;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a sub-set of the data contained in the Opswat retrieve scan result API JSON response.
 */
public class RetrieveScanResultAdto {

    /**
     * Bound by Gson from the JSON key; a response with no such key leaves this null.
     */
    @SerializedName("scan_results")
    public ScanResultsAdto scanResults;

}
