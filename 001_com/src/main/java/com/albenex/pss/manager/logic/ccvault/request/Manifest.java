/*
 * The JSON key "protected" is a Java keyword, so SerializedName maps it onto the _protected field.
 */
package com.albenex.pss.manager.logic.ccvault.request;

import com.google.gson.annotations.SerializedName;

public class Manifest {

    @SerializedName(value="protected")
    public String _protected;
    public String payload;
    public String signature;
}
