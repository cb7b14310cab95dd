/*
 * Shows a status strip along a frame, with a row of widgets for the logged-in user, the server
 * address, the service state, storage use, VDS status and app status in a GridBag panel. Callers
 * forward session and status events through the public methods, which hand each to the matching
 * widget. The nested button classes turn these events into text, icons and tooltips, and send
 * clicks back to the Ui to change user, log out or open the broken-filespaces dialog. Session
 * start also pulls fresh storage figures from the server, and because relayout skips hidden
 * widgets it must run again after a widget's visibility changes.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.ui.components.StatusButton;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.manager.ui.components.UiContainer;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiPanel;
import com.albenex.pss.manager.ui.monitor.AppStatusButton;
import com.albenex.pss.manager.ui.vds.VdsStatusButton;
import com.albenex.pss.manager.util.FormatUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends UiContainer {

	private static final long serialVersionUID = 1L;
	private UiPanel							barPanel;
	private UserStatusButton				userStatusButton;
	private ServiceAddressButton			serviceAddressButton;
	private AppStatusButton					appStatusButton;
	private VdsStatusButton					vdsStatusButton;
	private ServiceStatusButton				serviceStatusButton;
	private JLabel							filesystemLabel;

	public StatusBar(UiFrame parentFrame) {
		super(parentFrame);
		initialise();
	}

	/**
	 * Besides updating the user, address and app buttons, this re-reads storage use from the
	 * server, so the storage label is current after each login.
	 */
	public void serverSessionInitialised() {
		userStatusButton.serverSessionInitialised();
		serviceAddressButton.serverSessionInitialised();
		appStatusButton.serverSessionInitialised();
		filesystemBytesAltered();
	}

	/**
	 * Only the user, address and app buttons are reset; the service status, the VDS button and the
	 * storage label keep their last values.
	 */
	public void serverSessionClosed() {
		userStatusButton.serverSessionClosed();
		serviceAddressButton.serverSessionClosed();
		appStatusButton.serverSessionClosed();
	}

	public void serviceStatusUpdated(boolean serviceFrozen) {
		serviceStatusButton.serviceStatusUpdated(serviceFrozen);
	}

	/**
	 * A component hidden at call time is left out entirely. Every component but the first is
	 * wrapped in a panel at its bottom edge, with a gray line beside a lighter one on the left as
	 * a divider. The first gets all spare width (weightx 1) and fills horizontally, so the others
	 * stay at preferred width on the right; ipadx 5 and ipady 2 pad each cell.
	 */
	private void addBarComponent(JComponent component, int gridx, int fill, boolean isFirst) {
		if (component.isVisible()) {
			if (!isFirst) {
				JPanel outer = new JPanel(new BorderLayout());
				outer.getInsets().set(0, 0, 0, 0);
				outer.add(component, BorderLayout.SOUTH);
				outer.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 1, 0, 0, Color.gray),
						BorderFactory.createMatteBorder(0, 1, 0, 0, Color.gray.brighter())));
				component = outer;
			}
			GridBagConstraints gbc = new GridBagConstraints(gridx, 0, 1, 1, isFirst ? 1 : 0, 1, GridBagConstraints.WEST, fill, new Insets(0, 0, 0, 0), 5, 2);
			barPanel.add(component, gbc);
		}
	}

	public void relayout() {
		// Clearing first lets this run repeatedly without duplicates; gridx advances even for a
		// skipped hidden widget, leaving an empty column that GridBag gives zero width.
		barPanel.removeAll();
		int gridx = 0;
		addBarComponent(userStatusButton, gridx++, GridBagConstraints.HORIZONTAL, true);
		addBarComponent(serviceAddressButton, gridx++, GridBagConstraints.NONE, false);
		addBarComponent(serviceStatusButton, gridx++, GridBagConstraints.NONE, false);
		addBarComponent(filesystemLabel, gridx++, GridBagConstraints.NONE, false);
		addBarComponent(vdsStatusButton, gridx++, GridBagConstraints.NONE, false);
		addBarComponent(appStatusButton, gridx++, GridBagConstraints.NONE, false);
		// validate lays out the rebuilt panel once its children have changed.
		validate();
	}

	private void initialise() {
		setLayout(new BorderLayout());
		GridBagLayout layout = new GridBagLayout();
		barPanel = new UiPanel(this, layout);
		barPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		userStatusButton = new UserStatusButton(this);
		userStatusButton.setHorizontalAlignment(JButton.LEFT);
		serviceAddressButton = new ServiceAddressButton(this);
		filesystemLabel = createFilesystemLabel();

		// These create and store the VDS, app and service buttons in their fields; relayout reads
		// every field, so all widgets must exist before it runs.
		getVdsStatusButton();
		getAppStatusButton();
		getServiceStatusButton();
		relayout();

		add(barPanel, BorderLayout.CENTER);
	}

	private JLabel createFilesystemLabel() {
		JLabel label = new JLabel(" (storage) ");
		label.setFont(label.getFont().deriveFont(Font.PLAIN));
		label.setBackground(Color.blue);
		return label;
	}

	private JButton getServiceStatusButton() {
		serviceStatusButton = new ServiceStatusButton(this);
		serviceStatusButton.setEnabled(false);
		return serviceStatusButton;
	}

	private JButton getAppStatusButton() {
		appStatusButton = new AppStatusButton(this);
		appStatusButton.setEnabled(false);
		return appStatusButton;
	}

	private JButton getVdsStatusButton() {
		vdsStatusButton = new VdsStatusButton(this);
		return vdsStatusButton;
	}

	public void vdsShutdown() {
		vdsStatusButton.shutdown();
	}

	public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {
		vdsStatusButton.statusUpdated(newStatus, failWarning);
	}

	public void setAppMonitor(AppMonitorSession appMonitor) throws RemoteException {
		appStatusButton.setAppMonitor(appMonitor);
	}

	public void checkPermissions() {
	}

	public void filesystemBytesAltered() {
		try {
			// Element 0 of the returned array is taken as bytes used and element 1 as bytes
			// allocated; a RemoteException leaves the label showing its previous text.
			long[] storage = ui.getServer().getStorageUse();
			filesystemBytesAltered(storage[0], storage[1]);
		} catch (RemoteException e) {
		}
	}

	public void filesystemBytesAltered(long totalUsed, long allocated) {
		// Free space is derived as allocated minus used: with 2 GiB used of 10 GiB allocated, the
		// tooltip reports 8 GiB free.
		String text = String.format("%s/%s", FormatUtil.bytesToShortString(totalUsed), FormatUtil.bytesToShortString(allocated));
		filesystemLabel.setText(" " + text + " ");
		filesystemLabel.setToolTipText(String.format("Filesystem: %s used, %s free - %s total", FormatUtil.bytesToString(totalUsed), FormatUtil.bytesToString(allocated
				- totalUsed), FormatUtil.bytesToString(allocated)));
	}

	/**
	 * Service-state button: disabled until the first status arrives, then shows Frozen with a
	 * warning status or OK; clicking while the server reports frozen opens the broken-filespaces
	 * dialog.
	 */
	private static class ServiceStatusButton extends StatusButton implements ActionListener {

		private static final long	serialVersionUID	= 3732803796044122562L;

		public ServiceStatusButton(UiComponent parent) {
			super(parent, "Initialising");
			setEnabled(false);
			setIcon(UiIcons.ICON_STARTING);
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing without a server session; errors from the frozen check or from the
			// dialog are reported through ui.error rather than thrown.
			if (ui.getServer() != null) {
				try {
					if (ui.isServerFrozen()) {
						try {
							new BrokenFilespacesDialog(ui.getMainFrame()).open();
						} catch (Exception ex) {
							ui.error(ex);
						}
					}
				} catch (Throwable x) {
					ui.error(x);
				}
			}
		}

		public void serviceStatusUpdated(boolean serviceFrozen) {
			setEnabled(true);
			setToolTipText("Click to check again.");
			if (serviceFrozen) {
				setText("Frozen");
				setIcon(UiIcons.ICON_OFF);
				setToolTipText("Click to check again.");
				updateStatus(StatusButton.Status.WARNING);
			} else {
				setText("OK");
				setIcon(UiIcons.ICON_OKAY);
				updateStatus(StatusButton.Status.OK);
			}
		}
	};

	/**
	 * Address button: shows which service is connected and logs out when clicked.
	 */
	private static class ServiceAddressButton extends StatusButton implements ActionListener {

		private static final long	serialVersionUID	= 1L;

		public ServiceAddressButton(UiComponent parent) {
			super(parent, "Initialising");
			setEnabled(false);
			addActionListener(this);
		}

		public void serverSessionClosed() {
			setEnabled(false);
			setText("Not connected");
		}

		public void serverSessionInitialised() {
			String serialNumber = null;
			try {
				// A failed lookup leaves the serial null, so the label simply lacks the " on MyW-"
				// suffix.
				serialNumber = getUi().getServer().getEdgeControllerSerialNumber();
			} catch (RemoteException re) {
			}
			String serialString = serialNumber != null ? " on MyW-" + serialNumber : "";
			setEnabled(true);
			ServerAddress serverAddress = ui.getServerAddress();
			// A default address is shown as "Local service", any other as its own string form,
			// each followed by the serial suffix when there is one.
			if (serverAddress.isDefault()) {
				setText("Local service" + serialString);
			} else {
				setText(serverAddress.toString() + serialString);
			}
			setToolTipText("Connected to service at " + serverAddress.toString() + " - click to disconnect");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Acts only while a server session exists; a failing logout is reported through
			// ui.error.
			if (ui.getServer() != null) {
				try {
					ui.logout(true);
				} catch (Exception x) {
					ui.error(x);
				}
			}
		}
	}

	/**
	 * User button: all its texts come from the Ui bundle, and a click asks the Ui to change user.
	 */
	private static class UserStatusButton extends StatusButton implements ActionListener {

		private static final long	serialVersionUID	= 1L;

		public UserStatusButton(UiComponent parent) {
			super(parent, parent.getUi().getString(UiBundle.Key.UserStatusInitialising));
			setEnabled(false);
			setIcon(UiIcons.ICON_STARTING);
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (ui.getServer() != null) {
				try {
					ui.changeUser();
				} catch (Exception x) {
					ui.error(x);
				}
			}
		}

		public void serverSessionClosed() {
			setEnabled(false);
			setIcon(UiIcons.ICON_STARTING);
			setText(ui.getString(UiBundle.Key.UserStatusLoggedOff));
			setToolTipText(ui.getString(UiBundle.Key.UserStatusLoggedOffToolTip));
			updateStatus(StatusButton.Status.OK);
		}

		public void serverSessionInitialised() {
			setEnabled(true);
			try {
				// The button is enabled before these steps and the icon and status set before the
				// username call, so a failing lookup leaves it enabled with the on icon and OK
				// status but its earlier text, and the error goes to ui.error.
				updateStatus(StatusButton.Status.OK);
				setIcon(UiIcons.ICON_ON);
				setText(ui.formatString(UiBundle.Key.UserStatusLoggedOn, ui.getServer().getFullUsername()));
				setToolTipText(ui.getString(UiBundle.Key.UserStatusLoggedOnToolTip));
			} catch (Exception x) {
				ui.error(x);
			}
		}
	}

	/**
	 * Reruns the whole session display, which also refreshes the address label, the app button and
	 * the storage figures, not just the user name.
	 */
	public void pssUsersUpdated() {
		serverSessionInitialised();
	}
}
