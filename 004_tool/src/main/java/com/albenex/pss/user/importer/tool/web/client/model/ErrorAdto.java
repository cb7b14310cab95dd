package com.albenex.pss.user.importer.tool.web.client.model;

import java.util.Arrays;

/**
 * Error body of a failed server request: an optional code, the message key and its arguments.
 */
public class ErrorAdto {
    public String code;
    public String errorKey;
    public String[] args;

    @Override
    public String toString() {
        return "ErrorAdto{ code=" + code + ", errorKey=" + errorKey + ", args=" + Arrays.toString(args) + " }";
    }
}
