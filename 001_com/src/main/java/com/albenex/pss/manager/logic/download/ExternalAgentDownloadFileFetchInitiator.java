/*
 * Fetch initiator that forwards upload and signature requests to an external agent listener.
 * initiateUploadAsync turns an UploadInitiation into a FileReadRequest with the element, start
 * offset and close callback. Resuming is always reported as possible.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.device.FileReadRequest;
import com.albenex.pss.manager.model.UploadInitiation;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.List;
import java.util.function.Consumer;

public class ExternalAgentDownloadFileFetchInitiator implements DownloaderFileFetchInitiator {
	private ExternalAgentDownloadListener listener;
	private List<String> blackListedGridDeviceNames;
	private DeviceController deviceController;

	public ExternalAgentDownloadFileFetchInitiator(ExternalAgentDownloadListener listener,
			List<String> blackListedGridDeviceNames, DeviceController deviceController) {
		super();
		this.listener = listener;
		// A null list is replaced with an empty one, so the contains check never needs a null
		// test.
		this.blackListedGridDeviceNames = blackListedGridDeviceNames == null ? List.of() : blackListedGridDeviceNames;
		this.deviceController = deviceController;
	}

	@Override
	public boolean canResume() {
		return true;
	}

	@Override
	public void initiateUploadAsync(UploadInitiation initiation, Consumer<String> closed) {
		listener.initiateFileRead(new FileReadRequest(initiation.getUploadUrl(getAllowAbsoluteUploadUrl()),
				initiation.getElement(), initiation.getStartOffset(), closed));
	}

	@Override
	public void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer) {
		listener.retrieveSignature(signatureConsumer);
	}

	/**
	 * True only when the device's short id is not blacklisted, an agent exists, and it allows
	 * upload_absolute_url. A blacklisted device gets false whatever its agent allows.
	 */
	private boolean getAllowAbsoluteUploadUrl() {
		ExternalAgentDeviceController agent = deviceController.getExternalAgentController();
		return !blackListedGridDeviceNames.contains(deviceController.getShortId()) && agent != null
				? agent.isCapabilityAllowed(ExternalAgentCapability.upload_absolute_url)
				: false;
	}

	/**
	 * Also a DownloadTerminatedListener, so one object takes file reads, signature requests and
	 * termination.
	 */
	public interface ExternalAgentDownloadListener extends DownloadImpl.DownloadTerminatedListener {
		void initiateFileRead(FileReadRequest request);

		void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer);
	}
}
