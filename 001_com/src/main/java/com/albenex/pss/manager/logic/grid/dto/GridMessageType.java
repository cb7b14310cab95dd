package com.albenex.pss.manager.logic.grid.dto;

/**
 * Message types on the grid socket. Entries before WORKER_ACCEPT are mostly sent to the core, and
 * entries from WORKER_ACCEPT on are mostly sent from the core. If the wire form uses the ordinal,
 * reordering or inserting values breaks older peers, so new values belong at the end.
 */
public enum GridMessageType {
	WORKER_HELLO, // worker starting up
	SLAVE_HELLO, // Slave core introduces himself as a slave 
	WORKER_READY, // worker ready
	WORKER_GOING, // worker shutting down or reconfiguring
	KEEP_ALIVE, // sent from core to worker, worker reply 
	DEV_LOCK, // device locked for some reason
	DEV_LOCK_RELEASE, // device for this core is being released for some reason
	WORKER_STATUS, // worker sends current status
	VIDEO_ADDED, // worker sends to core after adding a video
	MEDIA_QUERY, // worker requests core to unpack a media resource
	MEDIA_COOKIE_REQ, // worker requests core to grant a media cookie
	DOWNLOAD_REGISTER, // worker registers a download request
	DOWNLOAD_PAUSED, // worker informs master that download is paused
	DOWNLOAD_ABANDONED, // worker informs master that download is abandoned
	DOWNLOAD_COMPLETED, // worker informs master that download is completed
	DOWNLOAD_PROGRESS, // worker updates master about download progress
	EXPORT_PROGRESS, // worker updates master about export progress
	EXPORT_FINISHED, // worker updates master that export is complete.
	FILE_LOCK_REQ, // worker requests file lock from master. The mechanism in here
	// is to tell the podcrypt instance which lock to claim before the underlying
	// file space object is actually written.
	FILE_LOCK_CLOSE, // worker notifies master that file locks can now be dropped.
	FILE_LOCK_UPGRADE, // worker requests the master to lock a deferred-locked file space file.
	CHECK_FILE_SPACES_RESP, // worker response to core asking if file spaces defined on worker.
	/**
	 * Worker response to CHECK_CORE_GRID_WEB_URI_REQ; matched by id in CheckCoreGridWebUriResp.
	 */
	CHECK_CORE_GRID_WEB_URI_RESP,
	VERIFY_WORKER_CONFIG, // core checks if worker can see configuration file.
	STARTUP_ERROR, // worker could not start for some reason.
	CONVERT_TO_CORE_VERIFY_RESP, // worker completed verification request for conversion.
	IMPORT_TASK_RESULT, // import task has completed.
	SCRAMBLE_KEY_REQ, // Scrambling Key IDs for given timestamps.
	UPDATE_EXPORT_REQ, // worker requests master to make export available.
	UPDATE_CLIP_EXPORT_STATUS_REQ, // worker requests master to update status for clip.
	DESCRAMBLE_DATA_REQ, 	// Descrambling data (from encrypted) <- (scrambled)
	SCRAMBLE_DATA_REQ, 	// Scrambling data (from clear text) -> (scrambled)
	NEW_SCRAMBLE_KEY_REQ, // Scrambling Key IDs for given recording.
	WORKER_ACCEPT, // accept worker reply from core to hello
	FS_RESERVE_RESP, // response to a request to reserve a chunk of video
	MEDIA_QUERY_RESP, // response to a request to query a piece of media.
	MEDIA_SESSION_GONE, // sent worker-to-worker to tell worker to discard a session.
	MEDIA_COOKIE_RESP, // response to media cookie request.
	FS_CONFIG_CHANGED, // indicates there have been changes to the file space list.
	SETTINGS_CHANGED, // indicates there have been changes to the config file.
	DOWNLOAD_REGISTER_RESP, // notification to worker whether they have been allocated a download.
	DOWNLOAD_RESUME_REQ, // worker resume request.
	DOWNLOAD_STOP_REQ, // stop request.
	DOWNLOAD_PAUSE_REQ, // pause request.
	START_EXPORT, // start an export task.
	CANCEL_EXPORT, // cancel an existing export task.
	FILE_LOCK_RESP, // response to a file lock request or free request.
	/**
	 * Core asks the worker which file spaces it has defined; answered by CHECK_FILE_SPACES_RESP.
	 */
	CHECK_FILE_SPACES_REQ,
	/**
	 * Core-side request behind CHECK_CORE_GRID_WEB_URI_RESP.
	 */
	CHECK_CORE_GRID_WEB_URI_REQ,
	MKEEP_ALIVE, //clusterable version
	LICENCE_STATE, // Licence has changed on the grid controller
	RECONFIGURED, // core has reconfigured (so properties loaded from config file changed).
	VERIFY_WORKER_CONFIG_RESP, // response from worker to verify config message.
	CONVERT_TO_CORE_VERIFY, // core asks worker to verify can see new configuration file.
	CONVERT_TO_CORE, // core asks worker to convert to core and start using new configuration file.
	CORE_LIST_UPDATE, // child core is informed of updated list of other cores
	START_IMPORT_TASK, // command to child worker to execute an import task.
	SCRAMBLE_KEY_RESP, // Scrambling Key IDs for given timestamps.
	UPDATE_EXPORT_RESP, // master responds to worker that export is made available.
	UPDATE_CLIP_EXPORT_STATUS_RESP, // master responds to a request to update status for clip.
	DESCRAMBLE_DATA_RESP,	// Descrambling data (from encrypted) <- (scrambled)
	SCRAMBLE_DATA_RESP,	// Scrambling data (from clear text) -> (scrambled)
	NEW_SCRAMBLE_KEY_RESP, 	// Scrambling Key IDs for given recording.
	STANDBY_HELLO, // standby core contacting new master
	STANDBY_ACCEPT, // standby core is accepted and gets copy of stuff initially needed
	ACTIVE_EXPECTED_RESTART, // active core is restarting, wait for it to return.
	CORE_PROPERTIES_UPDATE, // master core is informing slave of an update of core properties

	BOUNDARY_HELLO, // Boundary Service contacting a Core
	BOUNDARY_READY, // Boundary Service is ready to receive requests from a Core
	BOUNDARY_REGISTER_DEVICE, // Core informs a Boundary Service node about a newly discovered device that has been registered by the Core
	BOUNDARY_CHECKIN_DEVICE, // Boundary Service node informs a Core about a device registered with the service
	BOUNDARY_LOOKUP_DEVICE, // Core requests registration of a device with a Boundary Service node
	BOUNDARY_UNREGISTER_DEVICE, // Core requests the de-registration of a device from a Boundary Service node
	BOUNDARY_ERROR, // Boundary Service sends an error back to the Core
	BOUNDARY_ACCEPT, // Core informs a Boundary Service node about the settings it should use
    BOUNDARY_DEVICE_STATUS, // Boundary Service informs the Core about a managed device update
	VDS_STATUS, // VDS Server failover status
}
