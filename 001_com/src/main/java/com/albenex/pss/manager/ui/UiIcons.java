/*
 * Shared icon constants, loaded once when the class initialises from classpath resource paths
 * through ResourceLoader, so every user of a constant gets the same ImageIcon instance.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.util.media.ResourceLoader;

import javax.swing.ImageIcon;

public class UiIcons {

	private static final String ICON_PATH_OFF = "com/albenex/pss/manager/resources/stopped_16.png";
	private static final String ICON_PATH_STARTING = "com/albenex/pss/manager/resources/starting_16.png";
	private static final String ICON_PATH_ON = "com/albenex/pss/manager/resources/started_16.png";
	private static final String ICON_PATH_STOPPING = "com/albenex/pss/manager/resources/stopping_16.png";
	private static final String ICON_PATH_WAITING = "com/albenex/pss/manager/resources/waiting_32.png";

	private static final String ICON_PATH_OKAY = "com/albenex/pss/manager/resources/ok_16.png";
	private static final String ICON_PATH_WARNING = "com/albenex/pss/manager/resources/warning_16.png";
	private static final String ICON_PATH_INCIDENT = "com/albenex/pss/manager/resources/incident_16.png";

	private static final String ICON_PATH_PRE_RECORDING = "com/albenex/pss/manager/resources/pre-recording_16.png";
	private static final String ICON_PATH_REMOTE_FOOTAGE = "com/albenex/pss/manager/resources/remote-footage.png";

	public static final ImageIcon	ICON_OFF				= ResourceLoader.createIcon(ICON_PATH_OFF);
	public static final ImageIcon	ICON_STARTING			= ResourceLoader.createIcon(ICON_PATH_STARTING);
	public static final ImageIcon	ICON_ON					= ResourceLoader.createIcon(ICON_PATH_ON);
	public static final ImageIcon	ICON_STOPPING			= ResourceLoader.createIcon(ICON_PATH_STOPPING);
	public static final ImageIcon	ICON_OKAY				= ResourceLoader.createIcon(ICON_PATH_OKAY);
	public static final ImageIcon	ICON_WARNING			= ResourceLoader.createIcon(ICON_PATH_WARNING);
	public static final ImageIcon	ICON_INCIDENT			= ResourceLoader.createIcon(ICON_PATH_INCIDENT);
	public static final ImageIcon	ICON_PRE_RECORDING		= ResourceLoader.createIcon(ICON_PATH_PRE_RECORDING);
	public static final ImageIcon	ICON_REMOTE_FOOTAGE		= ResourceLoader.createIcon(ICON_PATH_REMOTE_FOOTAGE);
	/**
	 * Builds a blank image with the warning icon's width and height. Static fields initialise in
	 * textual order, so this line must stay below ICON_WARNING; placed above it, the field would
	 * still be null, and reading its size would make class initialisation fail.
	 */
	public static final ImageIcon	ICON_EMPTY				= new ImageIcon(ResourceLoader.createEmptyImage(UiIcons.ICON_WARNING.getIconWidth(), UiIcons.ICON_WARNING.getIconHeight()));

	public static final ImageIcon	ICON_WAITING			= ResourceLoader.createIcon(ICON_PATH_WAITING);
}
