/*
 * Carries an SDP answer, one camera name and a list of microphone names.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

public class WebRtcCommandAdto {
   public String sdpAnswer;
   public String cameraName;
   public List<String> micNames;
}
