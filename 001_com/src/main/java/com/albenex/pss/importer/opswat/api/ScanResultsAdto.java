package com.albenex.pss.importer.opswat.api;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a sub-set of Opswat file scan result information.
 */
public class ScanResultsAdto {

    /**
     * Numeric overall scan result; a primitive, so an absent key reads as zero.
     */
    @SerializedName("scan_all_result_i")
    public int scanAllResultI;

    /**
     * Text form of the overall scan result alongside the numeric one.
     */
    @SerializedName("scan_all_result_a")
    public String scanAllResultA;

    /**
     * Primitive double, so a response without this key reads as zero progress.
     */
    @SerializedName("progress_percentage")
    public double progressPercentage;

}
