/*
 * Builds one shared Gson at class load, with the project's type adapters and common type adapters
 * registered and HTML escaping disabled. Every caller of createSimpleGson receives that same
 * instance.
 */
package com.albenex.pss.manager.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ConfigGsonBuilder {
    
    static Gson simpleGson;
    
    static {
        GsonBuilder builder = ConfigGsonBuilder.newGsonBuilder();
        
        builder.disableHtmlEscaping();
        
        simpleGson = builder.create();
    }
    
    public static Gson createSimpleGson() {
        return simpleGson;
    }

    private static GsonBuilder newGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        TypeAdapterUtil.registerTypeAdapters(builder);
        TypeAdapterUtil.registerCommonTypeAdapters(builder);

        return builder;
    }
    

}
