/*
 * Holds one status check outcome: a severity type, a message key and its arguments as strings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

public class GridWorkerStatusResultAdto {

    public enum Type {
        UNCONFIGURED, SUCCESS, WARNING, ERROR;
    }

    public Type type;
    public String key;
    public String[] args;

    @SuppressWarnings("unused")
    protected GridWorkerStatusResultAdto() {}

    public GridWorkerStatusResultAdto(Type type, String key, Object... args) {
        this.type = type;
        this.key = key;
        // Arguments of any type are turned into strings here, so args holds only String values.
        this.args = StringUtil.stringizeArray(args);
    }
}
