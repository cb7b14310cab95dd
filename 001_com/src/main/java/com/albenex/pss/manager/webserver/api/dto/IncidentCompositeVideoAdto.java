/*
 * Holds a composite video layout as a list of clip entries, each with an offset, an audio switch
 * and an optional enabled flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.ArrayList;
import java.util.List;

public class IncidentCompositeVideoAdto {

    public List<IncidentCompositeClipAdto> clips = new ArrayList<>();

    public static class IncidentCompositeClipAdto {

        public double offset;
        public boolean audioEnabled;
        /**
         * Boxed, so unlike audioEnabled it can be left null, as the no-argument constructor does.
         */
        public Boolean enabled;

        protected IncidentCompositeClipAdto() {
        }

        public IncidentCompositeClipAdto(double offset, boolean audioEnabled, Boolean enabled) {
            this.offset = offset;
            this.audioEnabled = audioEnabled;
            this.enabled = enabled;
        }
    }
}
