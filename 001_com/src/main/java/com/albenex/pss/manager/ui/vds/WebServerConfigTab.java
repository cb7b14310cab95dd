/*
 * Builds the web server settings tab and copies its choices back into the admin settings. The
 * constructor stores the settings and the site tab before building the UI, because the inner panel
 * reads both while it is built. The inner panel reads the web server config for the starting
 * addresses and the initial checkbox state. The dialog is expected to call validateTab before
 * updateSettings, and userConsentsToListenAddressChange asks the user before several configured
 * addresses are collapsed into one.
 */
package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.ui.ErrorBox;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.InputDialogPanel2;
import com.albenex.pss.util.StringUtil;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WebServerConfigTab extends InputDialogPanel2 {
	private static final long serialVersionUID = 1L;
	/**
	 * Column width at which the confirmation text is wrapped before it is shown.
	 */
	public static final int CONFIRM_WINDOW_TEXT_WIDTH = 70;
	/**
	 * Replaced by updateSettings, so later address-count checks read the newest settings object.
	 */
	private AdminAppSettings settings;
	/**
	 * Created lazily by the inner panel and read directly by updateSettings and isCentralManager.
	 */
	private JCheckBox centralManagerCheckBox;
	private CardLayout cardLayout;
	private JPanel cardPanel;
	private WebServerTab webServerTab;
	private SiteManagerConfigTab siteConfigTab;

	public WebServerConfigTab(InputDialog inputDialog, AdminAppSettings settings, SiteManagerConfigTab siteConfigTab) throws Exception {
		super(inputDialog, "Web Server", null);
		this.settings = settings;
		this.siteConfigTab = siteConfigTab;
		initialiseUi();
	}

	/**
	 * A CardLayout holding a single card, so the web server panel is the only view shown.
	 */
	private void initialiseUi() throws Exception {
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		webServerTab = new WebServerTab();
		cardPanel.add(webServerTab);
		addComponent(cardPanel, 0.1, 0.1, 11, GridBagConstraints.HORIZONTAL);
	}

	/**
	 * Only the address panel is checked; if it fails, the user sees an error box and the tab
	 * reports false.
	 */
	public boolean validateTab() {
		if (!webServerTab.webAddressPanel.validateSettings()) {
			inputDialog.errorBox(this, "Web Server Settings", "There is a problem with your Web Server address settings.");
			return false;
		}
		return true;
	}

	/**
	 * Reads the certificate and both addresses from the address panel, then stores them and the
	 * checkbox state in newSettings.
	 */
	public void updateSettings(AdminAppSettings newSettings) throws RemoteException {
		settings = newSettings;
		VdsCertificate vdsCertificate = webServerTab.webAddressPanel.getVdsCertificate();
		ServerAddress webListenAddr = webServerTab.webAddressPanel.getWebListenAddress();
		ServerAddress webPublicAddr = webServerTab.webAddressPanel.getWebPublicAddress();
		settings.setVdsCentralManager(centralManagerCheckBox.isSelected());
		settings.updateVdsServerSettings(webListenAddr, webPublicAddr, vdsCertificate);
	}

	/**
	 * The dialog is shown only when the listen count or the public count is above one. For
	 * example, counts of 2 and 0 show it, while 1 and 1 return true at once. The result is true
	 * only if the user picks Yes.
	 */
	public boolean userConsentsToListenAddressChange() {
		if (hasMultipleNonEmapiListenAddresses() || hasMultipleNonEmapiOnlyPublicAddresses()) {
			String confirmMessage = StringUtil.wrap(
					"VideoManager has multiple listen and/or public addresses configured, which will be erased and replaced by "
							+ "single address entries if you perform this change.\n\n" + "Would you like to continue?\n\n"
							+ "(Changes can be made to multiple address configurations within the Video Manager browser UI)",
					CONFIRM_WINDOW_TEXT_WIDTH);
			return JOptionPane.showConfirmDialog(this, confirmMessage, "Confirm Listen/Public Address change?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		} else {
			return true;
		}
	}

	public boolean isCentralManager() {
		return centralManagerCheckBox.isSelected();
	}

	private boolean hasMultipleNonEmapiListenAddresses() {
		return settings.getWebServerConfig().getNonEmapiListenAddressCount() > 1;
	}

	private boolean hasMultipleNonEmapiOnlyPublicAddresses() {
		return settings.getWebServerConfig().getNonEmapiOnlyPublicAddressCount() > 1;
	}

	/**
	 * Lays out three sections in order: the web application section, the central manager checkbox
	 * and the address settings.
	 */
	class WebServerTab extends InputDialogPanel {
		private static final long serialVersionUID = 1L;
		private WebAddressPanel webAddressPanel;

		public WebServerTab() throws Exception {
			super(WebServerConfigTab.this.inputDialog, null, null);
			initialiseUi(ui.isServerLocal());
		}

		/**
		 * The order matters because addWebAccessCheckBox creates webAddressPanel, and
		 * addWebServingDetails would otherwise add a null panel.
		 */
		protected void initialiseUi(boolean serverLocal) {
			addWebAccessCheckBox();
			addCentralManagerCheckBox();
			addWebServingDetails();
		}

		private void addWebServingDetails() {
			InputDialogPanel panel = new InputDialogPanel(inputDialog, null, "Web Server Settings");
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.addInput("", webAddressPanel);
			addInput("", panel);
		}

		private void addWebAccessCheckBox() {
			InputDialogPanel jPanelWebAccess = new InputDialogPanel(inputDialog, null, Brand.getManagerName() + " Web Application");
			generateWebAddressPanel();
			addInput("", jPanelWebAccess);
		}

		private void addCentralManagerCheckBox() {
			InputDialogPanel jPanelCentralManager = new InputDialogPanel(inputDialog, null, Brand.getCentralManagerName());
			// The null check means the checkbox is created only once, keeping its state and
			// listener if this panel is built again.
			if (centralManagerCheckBox == null) {
				centralManagerCheckBox = new JCheckBox("", settings.isVdsCentralManager());
				centralManagerCheckBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Checks run only when the box is ticked, and unticking is never blocked.
						// Ticking is undone if the central manager feature is unlicensed, or if
						// the site tab connects to a vault while the middle-tier feature is
						// missing.
						if (centralManagerCheckBox.isSelected()) {
							if (!PssOptionalFeature.hasCentralManager()) {
								ErrorBox.show(inputDialog, "Use of " + Brand.getCentralManagerName() + " requires a licence. ");
								centralManagerCheckBox.setSelected(false);
							} else if (siteConfigTab.isConnectToVaultSelected() && !PssOptionalFeature.hasMiddleTier()) {
								ErrorBox.show(inputDialog, Brand.getManagerName() + " is currently configured to connect to a " + Brand.getCentralManagerName()
										+ " instance. Please deselect this option on the Site Manager tab before continuing.");
								centralManagerCheckBox.setSelected(false);
							}
						}
					}
				});
			}
			jPanelCentralManager.addText(StringUtil.html("In " + Brand.getCentralManagerName()
					+ " mode, sites connect to this service to make their video footage available.  Uploaded videos are accessible through the "
					+ Brand.getManagerName() + " application.", 120));
			jPanelCentralManager.addInput("Enable", centralManagerCheckBox);
			addInput("", jPanelCentralManager);
		}

		private void generateWebAddressPanel() {
			// Build the address panel from the default web listen address and the web public address
			WebServerConfig webServerConfig = settings.getWebServerConfig();
			ListenAddressConfig listenAddressConfig = webServerConfig.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
			PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddress();
			ServerAddress listenAddress = new ServerAddress(listenAddressConfig.host, listenAddressConfig.port, listenAddressConfig.useSsl);
			// With no public address configured, null is passed to the panel.
			ServerAddress publicAddress = publicAddressConfig == null ? null : publicAddressConfig.parse();
			// The panel also gets the total number of listen and public addresses, the separate
			// port and the listen certificate.
			webAddressPanel = new WebAddressPanel(inputDialog, listenAddress, webServerConfig.listenAddresses.size(), webServerConfig.getEmapiListenAddressPort(), publicAddress,
					webServerConfig.publicAddresses.size(), listenAddressConfig.certificate);
			webAddressPanel.enabled(true);
		}
	}
}
