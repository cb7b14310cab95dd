package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * What a GCP file container keeps in its single endpoint setting: the service URL, the project
 * and the location of new buckets, packed as a JSON object.
 */
public class GcpConnectionConfig
{
    public static final String DEFAULT_ENDPOINT_URL = "https://storage.googleapis.com";

    /**
     * Gson leaves out null fields by default, so an unset location is not written by asString.
     */
    private static final Gson GSON = new Gson();

    public String endpointUrl;
    public String projectId;
    public String location;

    public GcpConnectionConfig()
    {
    }

    public GcpConnectionConfig(String endpointUrl, String projectId, String location)
    {
        this.endpointUrl = endpointUrl;
        this.projectId = projectId;
        this.location = location;
    }

    /**
     * Unpacks a stored endpoint setting; a missing URL means the public service.
     *
     * @throws IOException if the setting is not a packed configuration.
     */
    public static GcpConnectionConfig create(String packed) throws IOException
    {
        if (StringUtil.isEmpty(packed))
            throw new IOException("No GCP endpoint configuration");
        GcpConnectionConfig config;
        try
        {
            // Unknown JSON fields are ignored and missing ones stay null.
            config = GSON.fromJson(packed, GcpConnectionConfig.class);
        }
        catch (JsonParseException e)
        {
            throw new IOException("Invalid GCP endpoint configuration", e);
        }
        // Gson gives null rather than throwing for some inputs, e.g. blank text.
        if (config == null)
            throw new IOException("Invalid GCP endpoint configuration");
        // A default URL filled in here is written out by a later asString.
        if (StringUtil.isEmpty(config.endpointUrl))
            config.endpointUrl = DEFAULT_ENDPOINT_URL;
        return config;
    }

    /**
     * True if the setting unpacks and names a project.
     */
    public static boolean isValid(String packed)
    {
        try
        {
            // The location may be left unset; only the project is required.
            return StringUtil.isNotEmpty(create(packed).projectId);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public String asString()
    {
        return GSON.toJson(this);
    }
}
