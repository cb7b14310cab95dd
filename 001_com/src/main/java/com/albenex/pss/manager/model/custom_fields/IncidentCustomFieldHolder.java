/*
 * Extends CustomFieldHolder with a control state, a child-incident flag and a media start time
 * taking an includeSeekTime flag.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.IncidentControlState;

import java.util.Date;

public interface IncidentCustomFieldHolder extends CustomFieldHolder {
	IncidentControlState getControlState();
	boolean isChildIncident();
	Date getMediaStartTime(boolean includeSeekTime);
}
