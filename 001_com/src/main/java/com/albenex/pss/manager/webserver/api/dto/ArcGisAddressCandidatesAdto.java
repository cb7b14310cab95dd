/*
 * Holds a list of address candidates, each pairing an address string with a location of float x
 * and y coordinates.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class ArcGisAddressCandidatesAdto {
    public static class LocationAdto {
        Float x;
        Float y;
    }
    
    public static class CandidatesAdto {
        String address;
        LocationAdto location;
    }
    
    List<CandidatesAdto> candidates;
}
