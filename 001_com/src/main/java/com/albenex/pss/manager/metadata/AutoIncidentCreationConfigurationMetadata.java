/*
 * Copies the automatic incident creation settings (enabled flag, whole-recording flag and
 * expression) into a hashed configuration element marked as an XML root.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AutoIncidentCreationSettings;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AutoIncidentCreationConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
  
  public boolean enabled;

  public boolean wholeRecording;
  
  public String autoIncidentCreationExpression;

   protected AutoIncidentCreationConfigurationMetadata() {
   }
  
  /**
   * Reads the settings fields directly, so a null settings object throws NullPointerException.
   */
  public AutoIncidentCreationConfigurationMetadata(AutoIncidentCreationSettings settings) {
    this.enabled = settings.enabled;
    this.wholeRecording = settings.wholeRecording;
    this.autoIncidentCreationExpression = settings.autoIncidentCreationExpression;
  }
}
