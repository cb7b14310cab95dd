/*
 * Maps an audit event type name, possibly in the user's language, back to its AuditEntry.EventType
 * constant; returns null when the name is not known.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.manager.model.AuditEntry;
import com.google.common.base.Enums;

public class EventTypeUtil {
	public static AuditEntry.EventType getEventTypeForTranslatedEventTypeName(String localeCode, String eventTypeStr) {
		//Wind back translated event type to event type enum string
		eventTypeStr = localeCode.equals("en") ? eventTypeStr : AuditUiBundle.getEventTypeForTranslation(localeCode, eventTypeStr);
		if (eventTypeStr == null)
			return null;

		return Enums.getIfPresent(AuditEntry.EventType.class, eventTypeStr).orNull();
	}
}
