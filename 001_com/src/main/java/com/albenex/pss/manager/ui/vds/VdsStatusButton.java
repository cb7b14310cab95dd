package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.ui.StatusBar;
import com.albenex.pss.manager.ui.UiIcons;
import com.albenex.pss.manager.ui.components.StatusButton;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Displays the current status of all vds server and client (site2Site) instances.
 * Examines the state of all parameters set by the vds server and client instances
 * to update the VDS status bar icon and text.
 */
public class VdsStatusButton extends StatusButton
	implements ActionListener {

	/**
	 * Serialisation ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default logging class.
	 */
	private static final Log LOG = Log.makeLog();

	/*
	 * The server state of the vds server instance.
	 * This can be <code>null</code>.
	 */
	private VdsStatus serverStatus;

	/*
	 * The client state of the vds site-2-site client instance
	 * This can be <code>null</code>.
	 */
	private VdsStatus clientStatus;

	/**
	 * UI status bar to relayout when button visibility changes
	 */
	private StatusBar statusBar;

	/*
	 * The fail warning of the vds server instance.
	 * This can be <code>null</code> if there is no fail warning
	 * currently assigned to the vds server instance.
	 */
	private VdsFailWarning serverFailWarning;

	/*
	 * The fail warning of the vds site-2-site client instance.
	 * This can be <code>null</code> if there is no fail warning
	 * currently assigned to the vds site instance.
	 */
	private VdsFailWarning clientFailWarning;
	
	/**
	 * Creates a new vds status button within the main
	 * ui status bar.
	 * @param statusBar the statusbar.
	 */
	public VdsStatusButton(StatusBar statusBar) {
		
		super(statusBar, "Video Distribution status");

		// Store status bar
		this.statusBar = statusBar;
		
		// Disable and hide button
		setEnabled(false);
		// The button stays hidden until a status update arrives that is not disabled.
		setVisible(false);
		addActionListener(this);
		
		// Set initial icon
		setIcon(UiIcons.ICON_ON);
	}
	

	@Override
	public void actionPerformed(ActionEvent ev) {}
	
	@Override
	protected void blink() {

		super.blink();
	}
	

	/**
	 * Will stop the status button from blinking and then
	 * update the button icon to represent the current state
	 * of the vds server and client instances.
	 */
	@Override
	public void stopBlinking() {

		super.stopBlinking();
		updateIcon();
	}

	/**
	 * Once the model or server states have been updated, then
	 * this method will refresh the currently set status button
	 * to display the appropriate state icon.
	 */
	private void updateIcon() {

		Icon icon = null;
		
		// The checks are ordered by priority: any error or failed connection outweighs starting,
		// which outweighs stopping, which outweighs ready. For example, server ready with client
		// connect failed shows the warning icon.
		if (serverStatus == VdsStatus.SERVER_ERROR || 
			clientStatus == VdsStatus.SITE_CONNECT_FAILED ||
		    clientStatus == VdsStatus.SITE_CONNECT_FAILED_INCOMPATIBLE ||
		    clientStatus == VdsStatus.SITE_ERROR) {
			icon = UiIcons.ICON_WARNING;
			
		} else if (serverStatus == VdsStatus.SERVER_STARTING || 
				   clientStatus == VdsStatus.SITE_CONNECTING) {
			icon = UiIcons.ICON_STARTING;
			
		} else if (serverStatus == VdsStatus.SERVER_STOPPING || 
				   clientStatus == VdsStatus.SITE_DISCONNECTING) {
			icon = UiIcons.ICON_STOPPING;
			
		} else if (serverStatus == VdsStatus.SERVER_READY || 
				   clientStatus == VdsStatus.SITE_CONNECTED) {
			icon = UiIcons.ICON_OKAY;
			
		} else {
			icon = UiIcons.ICON_OFF;
		}

		setIcon(icon);
	}
	

	/**
	 * A status belonging to neither the server nor the client changes no stored state, but the
	 * button is still refreshed from the stored states.
	 */
	public synchronized void statusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {

		LOG.info("newstatus: %s, oldServerStatus: %s, oldClientStatus: %s", newStatus, serverStatus, clientStatus);

		// Save status and fail warning for the server or the client
		if (newStatus.isServerState()) {
			// The fail warning is replaced together with the status, so a non-error update clears
			// a previous warning for that side.
			serverStatus = newStatus;
			serverFailWarning = failWarning;
			
		} else if (newStatus.isClientState()) {
			clientStatus = newStatus;
			clientFailWarning = failWarning;
		}
		
		// if both client state and server state are disabled then hide this button and return
		if ((serverStatus == null || serverStatus == VdsStatus.SERVER_DISABLED) && 
			(clientStatus == null || clientStatus == VdsStatus.SITE_DISABLED)) {
			setVisible(false);
			return;
		}
		
		// Change icon and status
		updateStatus(newStatus == VdsStatus.SERVER_ERROR || newStatus == VdsStatus.SITE_ERROR ? 
				Status.WARNING : Status.OK);
		
		// Update the icon and text of the status button
		updateIcon();
		updateStatusText();

		// enable and display
		setEnabled(true);
		setVisible(true);

		// relayout status bar
		statusBar.relayout();
	}
	

	/**
	 * Updates the button text and the tooltip listing the server and client states.
	 */
	private void updateStatusText() {
		
		setText(Brand.getWebServerName());
		ArrayList<String> statuses = new ArrayList<String>(2);
		
		// Add server states
		if (serverStatus != null) {
			// Server states that are not listed here, such as disabled, add no tooltip line.
			switch (serverStatus) {
			
				case NONE:
					statuses.add(Brand.getWebServerName() + ": not active");
					break;
				case SERVER_STARTING:
					statuses.add(Brand.getWebServerName() + ": starting");
					break;
				case SERVER_READY:
					statuses.add(Brand.getWebServerName() + ": online");
					break;
				case SERVER_STOPPING:
					statuses.add(Brand.getWebServerName() + ": stopping");
					break;
				case SERVER_ERROR:
					if (serverFailWarning != null) {
						statuses.add(ui.getBundle().formatString(serverFailWarning.getTitle()));
					} else {
						statuses.add(Brand.getWebServerName() + ": error");
					}
					break;
				default:
					break;
			}
		}
		
		// Add non-disabled client states
		if (clientStatus != null && 
		    clientStatus != VdsStatus.SITE_DISABLED &&
		    clientStatus != VdsStatus.NONE) {
			switch (clientStatus) {
			
				case SITE_CONNECTING:
					statuses.add(Brand.getSiteName() + ": connecting to server");
					break;
				case SITE_CONNECT_FAILED:
					statuses.add(Brand.getSiteName() + ": unable to connect to the server");
					break;
				case SITE_CONNECT_FAILED_INCOMPATIBLE:
					statuses.add(Brand.getSiteName() + ": unable to connect to the server; server software older than site");
					break;
				case SITE_CONNECTED:
					statuses.add(Brand.getSiteName() + ": connected to server");
					break;
				case SITE_DISCONNECTING:
					statuses.add(Brand.getSiteName() + ": disconnecting from the server");
					break;
				case SITE_ERROR:
					// A site error without a fail warning shows a generic unknown error text
					// instead of a bundle title.
					statuses.add(Brand.getSiteName() + ": Fail: " + (clientFailWarning == null ? "Unknown error" :
							ui.getBundle().formatString(clientFailWarning.getTitle())));
					break;
				default:
					break;
			}
		}
		
		// The tooltip lists the server line first and then the client line, holding at most two
		// entries.
		setToolTipText(StringUtil.cList(statuses));
	}
	
	
	public void shutdown() {

		// disable button
		setEnabled(false);

		model = null;
	}
}
