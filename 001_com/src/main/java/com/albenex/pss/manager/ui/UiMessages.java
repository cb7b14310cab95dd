/*
 * Holds a single shared error message string for the user interface.
 */
package com.albenex.pss.manager.ui;

public class UiMessages {

	public static final String ERROR_FROZEN_MESSAGE = "Error accessing the filespaces";
}
