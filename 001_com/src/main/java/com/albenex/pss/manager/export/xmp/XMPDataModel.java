/*
 * Gathers the incident, the export job and, optionally, one clip and one video file into a single
 * root object for an XMP template. Every entity is reloaded through a read-only context that
 * closes when the constructor ends. No file namer is passed anywhere, so incident paths and the
 * deferred export-file getters on the clip and file models all return null.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;

import java.io.IOException;

public class XMPDataModel {
	private IncidentTemplateModel incident;
	private ExportJobTemplateModel exportJob;
	private IncidentVideoClipTemplateModel videoClip;
	private VideoFileTemplateModel videoFile;
	public XMPDataModel(ExportTaskHelper helper, Incident incident, IncidentVideoClip clip) throws IOException {
		this(helper, incident, clip, null);
	}
	public XMPDataModel(ExportTaskHelper helper, Incident incident, IncidentVideoClip clip, VideoFile vf)
			throws IOException {
		ExportJob job = helper.getJob();

		try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext()) {
			incident = ctxt.db.incidents.get(incident);
			// The parent is modelled as its own top-level incident, and its constructor also
			// builds its children. The incident itself is built with index 0, so its childIndex is
			// 0 even inside a collection.
			this.incident = new IncidentTemplateModel(incident,
				incident.getParentIncident() != null ?
					new IncidentTemplateModel(incident.getParentIncident(), null, null, 0, helper) :
					null,
				null, 0, helper);
			exportJob = new ExportJobTemplateModel(job);

			if (clip != null) {
				clip = ctxt.db.incidentVideoClips.get(clip);
				// indexOf returns -1 when the reloaded clip is not in the incident's list, and
				// Math.max clamps that to 0. So index 0 can mean either the first clip or a clip
				// that was not found.
				int index = Math.max(incident.getClips().indexOf(clip), 0);
				videoClip = new IncidentVideoClipTemplateModel(clip, ctxt, null, helper, index);
			}

			if (vf != null) {
				vf = ctxt.db.videoFiles.get(vf);
				// clip may be null here when only a file was requested. This is harmless because,
				// with no namer, the converted-file supplier never reads it.
				videoFile = new VideoFileTemplateModel(vf, VideoFileTemplateModel.getFix(ctxt, vf), null, clip, helper);
			}
		}
	}
	public IncidentTemplateModel getIncident() {
		return incident;
	}
	public ExportJobTemplateModel getExportJob() {
		return exportJob;
	}
	public IncidentVideoClipTemplateModel getVideoClip() {
		return videoClip;
	}
	public VideoFileTemplateModel getVideoFile() {
		return videoFile;
	}
}
