/*
 * Pairs a variable name with the object to be sent under that name.
 */
package com.albenex.pss.manager.webserver.api;

public class JsonPObject {

    public String variableName;
    public Object resource;

    public JsonPObject(String variableName, Object resource) {
        this.variableName = variableName;
        this.resource = resource;
    }

}
