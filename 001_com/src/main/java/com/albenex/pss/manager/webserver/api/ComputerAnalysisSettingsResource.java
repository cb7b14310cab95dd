/*
 * Serves and changes the computer analysis settings over REST. A GET reads the stored settings
 * inside SettingsResource.withLocked and marks the result read-only when the caller lacks the edit
 * permission. A PUT either builds a fresh settings object from the request or turns off the stored
 * one. It then saves through SettingsResource.updateSettings, passes the enabled flag to the
 * licence logic and pushes the settings to the analysis service manager when one exists. Every
 * write ends by returning a fresh GET, so the client sees what was stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisServiceManager;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSServiceFactory;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.webserver.api.dto.AWSRegionAdto;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisConnectionParamsAdto;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisTypeDescriptionAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.StringUtil;

import software.amazon.awssdk.regions.Region;

/**
 * The class-level annotation makes view permission a requirement for every endpoint here; the PUT
 * also requires edit permission.
 */
@PssPermissionRequired(PssPermission.COMPUTER_ANALYSIS_SETTINGS_VIEW)
public class ComputerAnalysisSettingsResource extends PssSubResource {

	public ComputerAnalysisSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public ComputerAnalysisSettingsAdto getSettings() {
		// Edit permission only sets the readOnly flag in the reply; it does not block reading.
		boolean readOnly = !hasPermission(PssPermission.COMPUTER_ANALYSIS_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> {
			ComputerAnalysisSettings compAnalysisSettings = getLogic().computerAnalysisLogic().getCompAnalysisSettings(s);
			return new ComputerAnalysisSettingsAdto(s, readOnly, compAnalysisSettings);
		});
	}

	@PUT
	@PssPermissionRequired(PssPermission.COMPUTER_ANALYSIS_SETTINGS_EDIT)
	public ComputerAnalysisSettingsAdto updateSettings(ComputerAnalysisSettingsAdto adto) {
		if (adto == null)
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		ComputerAnalysisSettings analysisSettings;
		// Enabling builds a wholly new settings object, so any field not copied below from the
		// request is not carried over from the stored settings.
		if (adto.enabled) {
			validateSettings(adto);
			analysisSettings = new ComputerAnalysisSettings();
			analysisSettings.enabled = adto.enabled;
			analysisSettings.sharesInOutParams = adto.sharesInOutParams;
			analysisSettings.inputParams = new ComputerAnalysisConnectionParamsAdto(adto.inputBucketName, adto.inputPath);
			// With shared in/out parameters, outputParams is not assigned and the output bucket
			// and path in the request are ignored.
			if (!adto.sharesInOutParams) {
				analysisSettings.outputParams = new ComputerAnalysisConnectionParamsAdto(adto.outputBucketName, adto.outputPath);
			}
			analysisSettings.apiKey = adto.apiKey;
			// The client sends this marker to keep the stored secret
			if ("-(noChange)-".equals(adto.apiSecret)) {
				// If there are no stored analysis settings yet, apiSecret is left unassigned. The
				// marker itself passes validation because validateSettings only checks that the
				// secret is not blank.
				ComputerAnalysisSettings computerAnalysisSettings = getLogic().getSettings().get().getComputerAnalysisSettings();
				if (computerAnalysisSettings != null) {
					analysisSettings.apiSecret = computerAnalysisSettings.apiSecret;
				}
			} else {
				analysisSettings.apiSecret = adto.apiSecret;
			}
			analysisSettings.region = adto.region;
			analysisSettings.transcoderRoleArn = adto.transcoderRoleArn;
			analysisSettings.rekognitionRoleArn = adto.rekognitionRoleArn;
			analysisSettings.name = adto.name;
			analysisSettings.description = adto.description;
		} else {
			// Disabling reuses the stored object instead of building one, so its bucket, key and
			// role values stay in place for a later re-enable.
			analysisSettings = getLogic().getSettings().get().getComputerAnalysisSettings();
			// Disabling when nothing is stored, or when it is already off, returns the current
			// view without saving or touching the licence or service manager.
			if (analysisSettings == null || !analysisSettings.enabled) {
				return getSettings();
			}
		}
		// In the disable branch the lambda only clears the enabled flag on the stored object; the
		// rest of it is kept.
		SettingsResource.updateSettings(this, adto, settings -> {
			if (adto.enabled) {
				settings.setComputerAnalysisSettings(analysisSettings);
			} else {
				settings.getComputerAnalysisSettings().enabled = false;
			}
		});
		// This runs after the settings are saved and is told the requested state, true or false.
		getLogic().licenceLogic().setComputerAnalysisEnabled(adto.enabled);
		AWSAnalysisServiceManager serviceManager = getLogic().computerAnalysisLogic().getAnalysisServiceManager();
		if (serviceManager != null) {
			// When enabling, the service manager gets the newly built object. When disabling, it
			// gets the object read from the stored settings above.
			serviceManager.updateConfig(analysisSettings);
		}
		return getSettings();
	}

	/**
	 * Passes only when the input bucket, key, secret, region and both role ARNs are non-blank. The
	 * output bucket is also required unless the parameters are shared, and the region must be
	 * accepted by Region.of. Any other outcome, including any Throwable from Region.of, becomes a
	 * 400. Paths, name and description are not checked.
	 */
	private void validateSettings(ComputerAnalysisSettingsAdto adto) {
		if (
			!StringUtil.isBlank(adto.inputBucketName) &&
				(adto.sharesInOutParams || !StringUtil.isBlank(adto.outputBucketName)) &&
				!StringUtil.isBlank(adto.apiKey) &&
				!StringUtil.isBlank(adto.apiSecret) &&
				!StringUtil.isBlank(adto.region) &&
				!StringUtil.isBlank(adto.transcoderRoleArn) &&
				!StringUtil.isBlank(adto.rekognitionRoleArn)
		) {
			try {
				Region.of(adto.region);
			} catch (Throwable e) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			return;
		}
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}

	@GET
	@Path("regions")
	public List<AWSRegionAdto> getRegions() {
		// Each supported region becomes one DTO, in the order supportedRegions returns them.
		return AWSServiceFactory.supportedRegions()
			.stream()
			.map(AWSRegionAdto::new)
			.collect(Collectors.toList());
	}

	@GET
	@Path("descriptions")
	public List<ComputerAnalysisTypeDescriptionAdto> getDescriptions() {
		// Reusing getSettings runs the same locked read, and every analysis type gets the same
		// name and description.
		ComputerAnalysisSettingsAdto settings = getSettings();
		ArrayList<ComputerAnalysisTypeDescriptionAdto> descriptions = new ArrayList<>();

		// The Vulcan tracking entry appears first and only when the init settings enable it;
		// person tracking is always included.
		if (getLogic().getInitSettings().isVulcanEnabled()) {
			descriptions.add(new ComputerAnalysisTypeDescriptionAdto(ComputerAnalysisJob.AnalysisType.VULCAN_TRACKING, settings.name, settings.description));
		}

		descriptions.add(new ComputerAnalysisTypeDescriptionAdto(ComputerAnalysisJob.AnalysisType.PERSON_TRACKING, settings.name, settings.description));

		return descriptions;
	}
}
