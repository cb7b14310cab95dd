package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisConnectionParamsAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

/**
 * Stored as JSON through the nested user type; equals covers every field, including the secret.
 */
public class ComputerAnalysisSettings implements Serializable {
  private static final long serialVersionUID = 7762515012311036440L;

  public static class ComputerAnalysisSettingsUserType extends JsonUserType<ComputerAnalysisSettings> {

    public ComputerAnalysisSettingsUserType() {
      super(ComputerAnalysisSettings.class);
    }

  }

  public boolean enabled;

  public String name;
  public String description;

  public boolean sharesInOutParams;
  /**
   * Input parameters are required; both bucket getters dereference inputParams without a null
   * check.
   */
  public ComputerAnalysisConnectionParamsAdto inputParams; // where db will write export videos and read profile from
    // or output videos for transcoded videos.
  public ComputerAnalysisConnectionParamsAdto outputParams; // Optional, but required if can't access or use same creds for input and output buckets
    // or if output video.

  public String apiKey; //optional. Usually retrieved from profile.
  /**
   * The secret is redacted from JSON output but still compared in equals.
   */
  @JsonRedact
  public String apiSecret; //optional. Usually retrieved from profile.
  public String region;

  public String transcoderRoleArn;
  public String rekognitionRoleArn;

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ComputerAnalysisSettings other = (ComputerAnalysisSettings) obj;
    return enabled == other.enabled
        && sharesInOutParams == other.sharesInOutParams
        && ObjectUtil.areEqual(inputParams, other.inputParams)
        && ObjectUtil.areEqual(outputParams, other.outputParams)
        && StringUtil.areEqual(name, other.name)
        && StringUtil.areEqual(description, other.description)
        && StringUtil.areEqual(apiKey, other.apiKey)
        && StringUtil.areEqual(apiSecret, other.apiSecret)
        && StringUtil.areEqual(region, other.region)
        && StringUtil.areEqual(transcoderRoleArn, other.transcoderRoleArn)
        && StringUtil.areEqual(rekognitionRoleArn, other.rekognitionRoleArn);
  }

  public String getOutputBucket() {
    // The output bucket is used only when sharesInOutParams is not set and outputParams exists;
    // otherwise the input bucket is used for output too.
    if (!sharesInOutParams && outputParams != null) {
      return outputParams.bucketName;
    }
    return inputParams.bucketName;
  }

  public String getInputBucket() {
    return inputParams.bucketName;
  }

  /**
   * Name, description, keys and roles are not compared, so changing only those does not count as a
   * region, bucket or path change.
   */
  public boolean regionBucketOrPathChanged(ComputerAnalysisSettings other) {
    return
        !StringUtil.areEqual(region, other.region) ||
        !ObjectUtil.areEqual(inputParams, other.inputParams) ||
        !ObjectUtil.areEqual(outputParams, other.outputParams);
  }
}
