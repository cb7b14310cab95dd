package com.albenex.pss.manager.logic.grid.dto;

/**
 * Message from Worker controller in response to worker's request to verify
 * a web server address is from the grid.
 */
public class CheckCoreGridWebUriResp {

	/** ID from CheckCoreGridWebUriReq matching this response. */
	public int id;

	/** Error text, or null if request was success and URI is from the grid. */
	public String result;
}
