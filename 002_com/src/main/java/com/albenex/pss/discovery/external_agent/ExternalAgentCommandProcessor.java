/*
 * Carries out commands polled from the external API. Each command goes by its did to the dock
 * controller, to a device looked up in DeviceManager, or to a handler for commands with no target.
 * Results go back through ExternalAgentLogic.commandComplete with the command id. Device
 * operations are asynchronous and report through the OnComplete and OnError callbacks built here.
 * Firmware downloads and uploads go through the polling client, and log uploads and delayed
 * reboots run on the shared scheduled executor.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.Version;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.RateLimitAdto;
import com.albenex.pss.discovery.network.NetworkManager;
import com.albenex.pss.discovery.util.FileOutputStream;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.jetty.CancellableOutputStreamContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;

/**
 * Carries out commands issued by the external api and calls back using the {@link ExternalAgentLogic}'s commandComplete() or filesDeleted()
 */
public class ExternalAgentCommandProcessor {

	private static Logger LOG = Log.makeLog();
	private ExternalAgentLogic logic;
	private ScheduledExecutorService executor;
	/**
	 * May be null; commandsReceived then sends every command with a did to the device path.
	 */
	private IntelligentChargerBase dockController;
	private DeviceManager deviceManager;
	private ExternalAgentPollingClient client;

	public ExternalAgentCommandProcessor(
			ExternalAgentLogic logic,
			ScheduledExecutorService executor,
			IntelligentChargerBase dockController,
			DeviceManager deviceManager,
			ExternalAgentPollingClient client) {
		this.logic = logic;
		this.executor = executor;
		this.dockController = dockController;
		this.deviceManager = deviceManager;
		this.client = client;
	}

	/**
	 * A null list is ignored. The dock check comes first, so a command whose did equals the dock's
	 * never reaches the device lookup. A null did never equals the dock's did, so it falls through
	 * to doUntargetedCommand. Commands are dispatched in list order, but asynchronous ones can
	 * complete out of order.
	 */
	public void commandsReceived(List<ExternalAgentCommandAdto> commands) {
		if (commands == null) {
			return;
		}
		for (ExternalAgentCommandAdto command : commands) {
			if (dockController != null && dockController.getDid().equals(command.did)) {
				doDockControllerCommand(command);
			} else if (command.did != null) {
				doDeviceCommand(command);
			} else {
				doUntargetedCommand(command);
			}
		}
	}

	/**
	 * Types not listed are completed as failed, so the server is not left waiting.
	 */
	private void doDockControllerCommand(ExternalAgentCommandAdto command) {
		switch (command.type) {
		case RESTART:
			doDockControllerRestart(command.id);
			break;
		case UPGRADE_FIRMWARE:
			doDockControllerUpgrade(command.id, command.upgradeImageId);
			break;
		case UPLOAD_LOGS:
			doDockControllerUploadLogs(command.id, command.url);
			break;
		case SET_DC_CONFIG:
			doSetDockControllerConfig(command.id, command.dcConfig);
			break;
		default:
			LOG.error("Received unrecognised DockController command");
			logic.commandComplete(command.id, false);
			break;
		}
	}

	/**
	 * An unknown did is reported as failed at once, without attempting the command.
	 */
	private void doDeviceCommand(ExternalAgentCommandAdto command) {
		DeviceController controller = deviceManager.getDeviceByDid(command.did);
		if (controller == null) {
			LOG.warn("Received command " + command.type + " for unrecognised device " + command.did);
			logic.commandComplete(command.id, false);
		} else {
			switch (command.type) {
			case UPLOAD:
				// A missing offset means the file is read from its start.
				doUpload(command.id, controller, command.file, command.offset == null ? 0 : command.offset, command.url);
				break;
			case DELETE_FILE:
				doDelete(command.id, controller, command.file);
				break;
			case UNASSIGN:
				doUnassign(command.id, controller);
				break;
			case ASSIGN:
				doAssign(command.id, controller, command.metadata, command.touchAssigning);
				break;
			case DEVICE_IDLE:
				doIdle(command.id, controller);
				break;
			default:
				LOG.warn("Received unrecognised command for device " + command.did);
				logic.commandComplete(command.id, false);
				break;
			}
		}
	}

	private void doUntargetedCommand(ExternalAgentCommandAdto command) {
		switch (command.type) {
		case UPDATE_RFID_STATE:
			doRfid(command.id, command.rfidState);
			break;				

		case RATE_LIMIT:
			doRateLimit(command.id, command.rate);
			break;
		default:
			LOG.warn("Received unrecognised non-device command");
			logic.commandComplete(command.id, false);
			break;
		}
	}

	/**
	 * Builds a callback that reports this command id as failed when the device operation errors.
	 */
	private DeviceController.OnError onError(final int id) {
		return new DeviceController.OnError() {
			@Override
			public void onError() {
				logic.commandComplete(id, false);
			}
		};
	}

	/**
	 * Builds a callback that reports this command id as successful.
	 */
	private DeviceController.OnComplete onComplete(final int id) {
		return new DeviceController.OnComplete() {
			@Override
			public void onComplete() {
				logic.commandComplete(id, true);
			}
		};
	}

	private void doDockControllerUpgrade(final int id, final String imgId) {
		// If the image is already running, the command succeeds without downloading it.
		if (imgId.equals(Version.getImgUuid())) {
			LOG.warn("Already running requested firmware: " + imgId);
			logic.commandComplete(id, true);
			return;
		}
		final File imgFile = IntelligentChargerBase.FIRMWARE_FILE;
		final FileOutputStream os;
		try {
			os = new FileOutputStream(imgFile);
		} catch (FileNotFoundException e) {
			LOG.error("Could not open " + imgFile, e);
			logic.commandComplete(id, false);
			return;
		}
		client.getFirmware(imgId, os, new Response.CompleteListener() {
				@Override
				public void onComplete(Result result) {
					try {
						// The stream is closed before the result is checked, so the file is
						// released on every path, including a failed download.
						os.close();
					} catch (IOException e) {
						LOG.error("Could not close " + imgFile + ": "+ e.getMessage(), e);
						logic.commandComplete(id, false);
						return;
					}
					// TODO: check image integrity!
					Throwable failure = result.getFailure();
					// Checks run in order: close failure, then transport failure, then any status
					// other than 200. Each of them reports failure and stops.
					if (failure != null) {
						LOG.error("Could not download " + imgFile + ": " + failure.getMessage(), failure);
						logic.commandComplete(id, false);
						return;
					}
					final int status = result.getResponse().getStatus();
					if (status != 200) {
						LOG.error("Could not download " + imgFile + ", status="+status);
						logic.commandComplete(id, false);
						return;
					}
					try {
						// This success path makes no commandComplete call.
						dockController.upgradeFirmware();
					} catch (IOException | InterruptedException e) {
						LOG.error("Could not initiate upgrade: "+e.getMessage(), e);
						logic.commandComplete(id, false);
					}
				}
			});
	}

	private void doDockControllerRestart(final int id) {
		// Success is reported before reboot() is called, so the report does not depend on reboot
		// returning.
		logic.commandComplete(id, true);
		dockController.reboot();
	}

	private void doSetDockControllerConfig(final int id, DockControllerConfiguration newDockControllerConfiguration) {
		// Null fields of the new configuration are filled from the current one before it is
		// written. The argument must not be null.
		newDockControllerConfiguration.mergeWithExistingConfig(dockController.getConfig());
		if (dockController.writeConfiguration(newDockControllerConfiguration)) {
			logic.commandComplete(id, true);
			// The reboot is scheduled on the executor 3 seconds later instead of being run in this
			// call.
			executor.schedule(new Runnable() {
					@Override
					public void run() {
						dockController.reboot();
					}
				}, 3, TimeUnit.SECONDS);
		} else {
			logic.commandComplete(id, false);
		}
	}

	private void doDockControllerUploadLogs(final int id, final String url) {
		LOG.info("Uploading log files: "+ url);
		// Runs on the executor so the caller's thread is not held while logs are streamed.
		executor.execute(new Runnable() {
				@Override
				public void run() {
					try (CancellableOutputStreamContentProvider oscp = new CancellableOutputStreamContentProvider()) {
						// The upload is started first, then the logs are written into the
						// provider's stream. Try-with-resources closes the provider afterwards, on
						// success or failure.
						client.upload(id, dockController.getDid(), oscp, url);
						dockController.writeLogsToOutputStream(oscp.getOutputStream());
					} catch (IOException e) {
						LOG.error(e);
						// Failure is reported only for an IOException; this method does not report
						// success.
						logic.commandComplete(id, false);
					}
				}
			});
	}

	private void doUpload(final int id, final DeviceController controller, final String file, final long offset, final String url) {
		// A null length is passed so the file is read from the offset onward. Failures inside
		// getFile go to onError(id).
		controller.getFile(file, offset, /* length: */ null,
			new DeviceController.OnUploadStarted() {
				@Override
				public void onUploadStarted(CancellableContentProvider content) {
					try {
						client.upload(id, controller.getDid(), content, url);
					} catch (IOException e) {
						// Cancelling the content stops the device from producing data when the
						// upload cannot start. This failure is only logged and is not reported
						// through commandComplete.
						content.cancel();
						LOG.error("failed to start upload for " + controller.getDid());
					}
				}
			}, onError(id));
	}

	private void doDelete(final int id, final DeviceController controller, final String file) {
		controller.deleteFile(file,
			new DeviceController.OnComplete() {
				@Override
				public void onComplete() {
					// Logic learns of the one removed file before success is reported.
					logic.filesDeleted(controller, Collections.singletonList(file));
					logic.commandComplete(id, true);
				}
			}, onError(id));
	}

	private void doAssign(final int id, final DeviceController controller, final ExternalAgentDeviceMetadataAdto metadata, Boolean shouldAdvertise) {
		// A null touchAssigning counts as false, so the device is not advertised.
		final boolean advertise = shouldAdvertise != null && shouldAdvertise.booleanValue();
		controller.assign(metadata, advertise, onComplete(id), onError(id));
	}

	private void doUnassign(final int id, final DeviceController controller) {
		controller.unassign(onComplete(id), onError(id));
	}

	private void doIdle(final int id, final DeviceController controller) {
		// Only a completion callback is passed, so this command is never reported as failed here.
		controller.idle(onComplete(id));
	}

	private void doRfid(final int id, final ExternalAgentCommandAdto.RfidState rfidState) {
		// The boolean from rfidCommand becomes the reported success flag.
		logic.commandComplete(id, logic.rfidCommand(rfidState));
	}

	private void doRateLimit(final int id, final RateLimitAdto rate) {
		// Enabled with null kilobits falls through to reset(), so it removes any limit. The
		// command is reported as successful either way.
		if (rate.enable && rate.kilobits != null) {
			NetworkManager.limitBandwidth(rate.kilobits);
		} else {
			NetworkManager.reset();
		}
		logic.commandComplete(id, true);
	}
}
