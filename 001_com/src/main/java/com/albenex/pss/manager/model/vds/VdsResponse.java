package com.albenex.pss.manager.model.vds;

import static com.albenex.pss.manager.model.vds.VdsResponse.VdsResponseStatus.*;

import com.albenex.pss.util.Log;

/**
 * Response to a VDS call: a status plus optional message, payload and marker params, built through
 * the static factories.
 */
public final class VdsResponse extends VdsMessage {

	private static final Log LOG = Log.makeLog();

	public enum VdsResponseStatus {

		NOT_SENT,
		OFFLINE,
		CONNECT_FAILED,
		PACK_ERROR,
		UNAUTHORISED,
		BAD_REQUEST,
		ERR,
		UNPACK_ERROR,
		UNSUPPORTED_OP,
		FAIL,
		SUCCESS,
		RETRY
	}

	/** If this param is present, then the manager is busy at the moment and wants the VDS to retry without waiting. */
	public static final String RETRY_NOW_PARAM_NAME = "RETRY_NOW";
	/** If this param is present, the job has been cancelled. */
	public static final String JOB_CANCELLED_PARAM_NAME = "JOB_CANCELLED";
	/** If this param is present, the VDS has asked for an endpoint in a other version of the transport. */
	public static final String INCOMPATIBLE_VERSION_PARAM_NAME = "INCOMPATIBLE_TRANSPORT";
	/** If this param is present and true, the job is currently running. */
	public static final String IS_JOB_RUNNING_PARAM_NAME = "IS_JOB_RUNNING";
	/** This param is present in a response if that job has already completed
	 * and no new operation is to be performed. */
	public static final String ALREADY_COMPLETE = "ALREADY_COMPLETE";
	/** This indicates the server is busy, and the value is the expected wait period before retry, in ms. */
	public static final String RETRY_MS = "RETRY_MS";
	
	public static final String ERROR_BODY_IS_VDS_RESPONSE = "X-VdsResponse-Body";
	
	/**
	 * Responses built by the package-private constructor stay NOT_SENT with an empty message until
	 * populated.
	 */
	private VdsResponseStatus status = NOT_SENT;
	private String statusMessage = "";

	VdsResponse() {
	}

	private VdsResponse(VdsResponseStatus status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return String.format("VdsResponse[status=%s/msg=%s]", status, statusMessage);
	}

	public VdsResponseStatus getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public VdsResponse setStatusMessage(String msg) {
		this.statusMessage = msg;
		return this;
	}

	// Methods for Caller, on client-side

	public boolean isTransientError() {
		// Only these four statuses are treated as transient; BAD_REQUEST, UNAUTHORISED, pack and
		// unpack errors and FAIL are not.
		return status == OFFLINE || status == CONNECT_FAILED || status == ERR || status == RETRY;
	}

	/**
	 * Backoff is the default; only a response carrying RETRY_NOW, as built by retry(), asks for an
	 * immediate retry.
	 */
	public boolean shouldBackoffBeforeRetry() {
		return getParam(RETRY_NOW_PARAM_NAME, null) == null;
	}

	public boolean isCancelled() {
		return getParam(JOB_CANCELLED_PARAM_NAME, null) != null;
	}

	public boolean isIncompatibleVersion() {
		return getParam(INCOMPATIBLE_VERSION_PARAM_NAME, null) != null;
	}

	public boolean isUnauthorised() {
		return status == UNAUTHORISED;
	}

	public boolean isAlreadyComplete() {
		return getParam(ALREADY_COMPLETE, null) != null;
	}
	
	public boolean isRateControl() {
		// Rate control is recognised only as FAIL plus a RETRY_MS param; a FAIL without that param
		// is an ordinary failure.
		return status == FAIL && getParam(RETRY_MS, null) != null;
	}
	
	/****************************************************************************/
	
	// Factory methods for building responses

	public static VdsResponse success() {
		return success(null);
	}

	public static VdsResponse success(Object payload) {
		// The status message becomes null here, replacing the "" default, so toString shows
		// msg=null.
		VdsResponse response = new VdsResponse(SUCCESS, null);
		response.setPayload(payload);
		return response;
	}

	public static VdsResponse unauthorised() {
		return new VdsResponse(UNAUTHORISED, null);
	}

	public static VdsResponse badRequest(String msg) {
		// Bad requests are logged here, when built; missingParam builds the same status without
		// logging.
		LOG.error("BadRequest: %s", msg);
		return new VdsResponse(BAD_REQUEST, msg);
	}

	public static VdsResponse missingParam(String param) {
		return new VdsResponse(BAD_REQUEST, "Missing parameter: '" + param + "'");
	}

	public static VdsResponse fail(String msg) {
		return fail(null, msg);
	}
	
	public static VdsResponse fail(Object payload, String msg) {
		VdsResponse response = new VdsResponse(FAIL, msg);
		response.setPayload(payload);
		return response;
	}

	public static VdsResponse handled(Object payload, boolean ok, String msg) {
		// The message is set even on success, unlike success(), which leaves it null.
		VdsResponse response = new VdsResponse(ok ? SUCCESS : FAIL, null);
		response.setStatusMessage(msg).setPayload(payload);
		return response;
	}
	
	public static VdsResponse connectFailed() {
		return new VdsResponse(CONNECT_FAILED, null);
	}

	public static VdsResponse connectFailed(int status) {
		return new VdsResponse(CONNECT_FAILED, "Connect failed - response status=" + status);
	}

	public static VdsResponse connectFailed(String msg) {
		return new VdsResponse(CONNECT_FAILED, msg);
	}

	public static VdsResponse packError(String msg) {
		return new VdsResponse(PACK_ERROR, msg);
	}

	public static VdsResponse unpackError(String msg) {
		return new VdsResponse(UNPACK_ERROR, msg);
	}

	public boolean isOk() {
		return status == SUCCESS;
	}

	public static VdsResponse offline() {
		return new VdsResponse(OFFLINE, null);
	}

	public static VdsResponse error(String msg) {
		return error(null, msg);
	}

	public static VdsResponse error(Object payload, String msg) {
		VdsResponse response = new VdsResponse(ERR, msg);
		response.setPayload(payload);
		return response;
	}

	/** 'Retry' indicates the server is busy. The job is still ongoing. */
	public static VdsResponse retry(String msg) {
		// Uses ERR rather than RETRY so isTransientError() holds; the empty RETRY_NOW value
		// matters only by being present, since the getters test for non-null.
		VdsResponse response = new VdsResponse(ERR, msg);
		response.setParam(RETRY_NOW_PARAM_NAME, "");
		return response;
	}

	/** 'Cancelled' is a soft-error. The job is finished. */
	public static VdsResponse cancelled(String msg) {
		// Cancelled, incompatible-transport and already-complete responses are all FAIL and differ
		// only by which marker param is present, so callers must check the markers before treating
		// FAIL as a plain failure.
		VdsResponse response = new VdsResponse(FAIL, msg);
		response.setParam(JOB_CANCELLED_PARAM_NAME, "");
		return response;
	}

	/** 'IncompatibleTransport' is a soft-error. There is no endpoint for the requested operation in this version. */
	public static VdsResponse incompatibleTransport(String msg) {
		VdsResponse response = new VdsResponse(FAIL, msg);
		response.setParam(INCOMPATIBLE_VERSION_PARAM_NAME, "");
		return response;
	}
	
	public static VdsResponse alreadyComplete(String msg) {
		VdsResponse response = new VdsResponse(FAIL, msg);
		response.setParam(ALREADY_COMPLETE, "");
		return response;
	}
	
	public static VdsResponse permissionError(String msg) {
		return new VdsResponse(UNAUTHORISED, msg);
	}

	public static VdsResponse rateControl(long retryInterval_ms) {
		VdsResponse response = new VdsResponse(FAIL, "Server busy - Retry later");
		response.setParam(RETRY_MS, retryInterval_ms);
		return response;
	}
		
	/**
	  * OK, indicates whether the job is currently running.
	  * If IS_JOB_RUNNING_PARAM_NAME param is true, then the job is running.
	  * Otherwise, the job is considered as not running.
	  */
	public static VdsResponse jobRunning(boolean isJobRunning) {
		VdsResponse response = new VdsResponse(SUCCESS, null);
		// SUCCESS means the query worked; whether the job runs is carried only by the boolean
		// param.
		response.setParam(IS_JOB_RUNNING_PARAM_NAME, isJobRunning);
		return response;
	}
}
