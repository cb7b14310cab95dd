/*
 * Describes one command for an external agent: a numeric id, a type string that selects the
 * action, the target device id and the optional fields that action uses. toString renders a
 * compact log line whose layout depends on the type, printing only the fields that type uses, so
 * logs stay short for commands such as restart or assign.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;

public class ExternalAgentCommandDto {
    public int id;
    public String type;
    public String did;
    public String file;
    public String element;
    public String url;
    /**
     * Offset is boxed, so it may be absent; a null offset then prints as "null" in the upload
     * summary.
     */
    public Long offset;
    public Boolean downloaded;  // optional hint at whether or not the file has been downloaded already.
    public JsonElement deviceConfiguration;
    public String upgradeImageId;

    @Override
    public String toString() {
        // The null check must come first because a switch on a null String throws
        // NullPointerException.
        if (type == null) return id + " null " + did;
        switch (type) {
            case "GET_DEVICE_CONFIGURATION":
                return id + " get-cfg " + did;
            case "UPDATE_DEVICE_CONFIGURATION":
                return id + " update-cfg " + did + ", cfg=" + deviceConfiguration;
            case "UPLOAD":
                // The element is optional; when present it adds a ":element" suffix to the path,
                // e.g. id 7, did d1, file a.bin, element e, offset 0, url u gives "7 upload
                // d1/a.bin:e@0 -> u".
                if (element == null) return id + " upload " + did + "/" + file + "@" + offset + " -> " + url;
                else return id + " upload " + did + "/" + file + ":" + element + "@" + offset + " -> " + url;
            case "DELETE_FILE":
                return id + " delete " + did + "/" + file;
            case "ASSIGN":
                return id + " assign " + did;
            case "UNASSIGN":
                return id + " unassign " + did;
            case "UPDATE_RFID_STATE":
                // Unlike the other device commands, this line omits the did.
                return id + " update-rfid-state";
            case "DEVICE_IDLE":
                return id + " idle " + did;
            case "UPGRADE_FIRMWARE":
                return id + " upgrade " + did + " to " + upgradeImageId;
            case "RESTART":
                return id + " restart " + did;
            case "UPLOAD_LOGS":
                return id + " upload-logs " + did + ", url=" + url;
            case "FACTORY_RESET":
                return id + " factory-reset " + did;
            case "RATE_LIMIT":
                return id + " rate-limit";
            case "SET_DC_CONFIG":
                return id + " set-dc-config";
            // Any other type string is printed verbatim after the id, so an unlisted type still
            // appears in logs.
            default:
                return id + " " + type;
        }
    }
}
