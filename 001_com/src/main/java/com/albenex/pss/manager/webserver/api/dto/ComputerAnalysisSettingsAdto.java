/*
 * Settings view of the computer-analysis configuration: it flattens the nested input and output
 * parameters, masks the API secret and reads the assisted-redaction feature flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.model.Settings;

public class ComputerAnalysisSettingsAdto extends BaseSettingsAdto {
	
	public boolean enabled;
	public String name;
	public String description;
	public String apiKey;
	public String apiSecret;
	public String region;
	public String transcoderRoleArn;
	public String rekognitionRoleArn;
	public String inputBucketName;
	public String inputPath;
	public boolean sharesInOutParams;
	public String outputBucketName;
	public String outputPath;
	public boolean allowCompAnalysis;
	
	/**
	 * Leaves every field at its default, including allowCompAnalysis false.
	 */
	public ComputerAnalysisSettingsAdto() {
	}
	
	public ComputerAnalysisSettingsAdto(
			Settings systemSettings,
			boolean readOnly,
			ComputerAnalysisSettings compAnalysisSettings) {
		super(systemSettings, readOnly);
		this.enabled = compAnalysisSettings.enabled;
		
		// Null input params leave inputBucketName and inputPath null; the output params below are
		// handled the same way.
		if(compAnalysisSettings.inputParams != null) {
			this.inputBucketName = compAnalysisSettings.inputParams.bucketName;
			this.inputPath = compAnalysisSettings.inputParams.path;
		}
		
		// Copied independently of the output params, so sharesInOutParams can be true while
		// outputBucketName is null.
		this.sharesInOutParams = compAnalysisSettings.sharesInOutParams;
		
		if(compAnalysisSettings.outputParams != null) {
			this.outputBucketName = compAnalysisSettings.outputParams.bucketName;
			this.outputPath = compAnalysisSettings.outputParams.path;
		}
		
		this.name = compAnalysisSettings.name;
		this.description = compAnalysisSettings.description;
		this.apiKey = compAnalysisSettings.apiKey;
		// apiKey is sent as stored, while a set apiSecret is replaced by the placeholder and an
		// unset one stays null.
		this.apiSecret = compAnalysisSettings.apiSecret == null ? null : "-(noChange)-";
		this.region = compAnalysisSettings.region;
		this.transcoderRoleArn = compAnalysisSettings.transcoderRoleArn;
		this.rekognitionRoleArn = compAnalysisSettings.rekognitionRoleArn;
		// Taken from the feature check at construction time, not from the stored settings.
		this.allowCompAnalysis = PssOptionalFeature.hasAssistedRedaction();
	}
}
