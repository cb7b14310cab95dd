/*
 * Operations a preset command can request: create, edit, delete, trigger.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public enum PresetOperation {
	CREATE,
	EDIT,
	DELETE,
	TRIGGER
}
