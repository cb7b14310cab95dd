/*
 * Case, session and file tags for an evidence upload request.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

import java.util.List;

public class UploadToEvidenceRequestAdto {
	public String caseId;
	public String sessionUuid;
	public List<FileTagAdto> fileTags;
}
