package com.albenex.pss.manager.model;

import com.google.gson.annotations.SerializedName;

public class ArcGisAccessToken
{
   /**
    * Reads either the camelCase or the snake_case key from the JSON. Gson writes the value name
    * when serialising.
    */
   @SerializedName(value = "accessToken", alternate = "access_token")
   public String accessToken;
   
   @SerializedName(value = "expiresIn", alternate = "expires_in")
   public Long expiresIn; // lifetime of the token, relative to when it was fetched
   
   /**
    * Not part of the fetched response, so it stays 0 until the caller computes it.
    */
   public long expiresAt; // locally calculated time at which the token expires
}
