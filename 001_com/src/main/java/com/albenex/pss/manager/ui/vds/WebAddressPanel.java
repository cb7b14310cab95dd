/*
 * A Swing panel for editing a web server's listen address, public address and SSL certificate,
 * with a live HTML report that checks the settings as they change. Each change from either address
 * field rebuilds the report through createWebServerReport(false). That rebuild also schedules a
 * delayed DNS lookup of the public host on a background daemon thread, and the result is passed
 * back to the event thread for a second rebuild that shows the resolution line. The configure and
 * delete buttons replace the certificate held in vdsCertificate, and the getters return the edited
 * values to the caller.
 */
package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.manager.ui.components.TextPrompt;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.manager.ui.components.UiPanel;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;
import com.google.common.net.InetAddresses;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class WebAddressPanel extends UiPanel implements ChangeListener {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = Log.makeLog();

	/**
	 * Number of listen addresses the server reports; any value above 1 only adds a warning to the
	 * report.
	 */
	private final int listenAddressCount;
	/**
	 * Port taken by the M500 Service; null turns off the port-clash check in the report.
	 */
	private final Integer listenAddressEmapiPort;
	private final int publicAddressCount;

	/**
	 * The old addresses only seed the two fields; a null listen address gives the brand default
	 * port and SSL setting, and a null public address gives an empty host, port 0 and no SSL.
	 */
	private ServerAddress oldListenAddress;
	private ServerAddress oldPublicAddress;

	private WebServerListenNetworkAddressField listenAddressField;
	private WebServerPublicNetworkAddressField publicAddressField;
	/**
	 * Null or EMPTY_CERTIFICATE both count as having no certificate, as hasCert shows.
	 */
	private VdsCertificate vdsCertificate;

	private JButton configureSSL = new JButton("Configure SSL certificate...");
	private JButton deleteSSL = new JButton("Delete SSL certificate...");
	private JButton guessPublicBtn = new JButton("Guess public address");
	private JPanel webServerAddressPanel = new JPanel();
	private JTextPane webServerReport;

	/**
	 * One daemon thread runs the lookups one at a time and does not keep the JVM alive after the
	 * UI closes.
	 */
	private ScheduledExecutorService executor =
			Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
	/**
	 * The most recent scheduled lookup, kept so the next rebuild can cancel it before scheduling
	 * another.
	 */
	private Future<?> resolveTask;
	/**
	 * Written only on the event thread by the lookup callback; resolvedAddress stays null when the
	 * lookup failed or there was no host.
	 */
	private String resolvedHost;
	private String resolvedAddress;

	/**
	 * Enabling the panel does not enable every button: configure needs listen SSL selected, and
	 * delete needs a certificate.
	 */
	public void enabled(boolean b) {
		listenAddressField.setEnabled(b);
		publicAddressField.setEnabled(b);
		configureSSL.setEnabled(b && listenAddressField.isSslSelected());
		deleteSSL.setEnabled(b && hasCert());
	}

	public WebAddressPanel(InputDialog inputDialog, ServerAddress listenAddress,
			int listenAddressCount, Integer listenAddressEmapiPort,
			ServerAddress publicAddress, int publicAddressCount,
			VdsCertificate vdsCertificate) {
		super(inputDialog);
		this.oldListenAddress = listenAddress;
		this.oldPublicAddress = publicAddress;
		this.vdsCertificate = vdsCertificate;
		this.listenAddressCount = listenAddressCount;
		this.listenAddressEmapiPort = listenAddressEmapiPort;
		this.publicAddressCount = publicAddressCount;
		initialiseUi();
	}

	private void initialiseUi() {
		setLayout(new BorderLayout());

		// The fields must exist before the listeners and layout below refer to them.
		initializeListenAddressField();
		initializePublicAddressField();

		guessPublicBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Null is passed only when a listen host is set but is not a valid IP address.
					String listenAddress = isListenHostValid() ? listenAddressField.getHost() : null;
					// A remote call made on the event thread; on RemoteException the error is
					// logged and the public field is left unchanged.
					String host = ui.getServer().guessWebServerPublicHost(listenAddress);
					// The guessed host is paired with the listen port and SSL flag.
					publicAddressField.updateSettings(host,
							listenAddressField.getPort(), listenAddressField.isSslSelected());
				} catch (RemoteException rx) {
					LOG.error(rx, "Error guessing server host.");
				}
			}
		});

		configureSSL.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VdsSSLConfigurationDialog dialog = new VdsSSLConfigurationDialog((InputDialog) getWindow(),
						vdsCertificate);
				dialog.open();
				// Cancelling the dialog keeps the current certificate.
				if (dialog.wasOkPressed()) {
					vdsCertificate = dialog.getCertificate();
					// With a certificate, SSL is turned on for the public address if it has a
					// host, otherwise for the listen address.
					if (hasCert()) {
						deleteSSL.setEnabled(true);
						if (publicAddressField.isHostSet()) {
                            publicAddressField.setSslSelected(true);
						} else {
                            listenAddressField.setSslSelected(true);
						}
					}
					validateSettings();
				}
			}
		});

		deleteSSL.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(WebAddressPanel.this, "Are you sure you want to disable SSL and " +
						"delete the current certificate?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					// Only the listen field's SSL flag is cleared; the public field's SSL flag is
					// not touched.
					listenAddressField.setSslSelected(false);
					vdsCertificate = VdsCertificate.EMPTY_CERTIFICATE;
					deleteSSL.setEnabled(false);
					validateSettings();
				}
			}
		});

		// Sets the starting state; later changes to this button come from the configure and delete
		// handlers.
		deleteSSL.setEnabled(hasCert());

		JPanel certPanel = new JPanel();
		// Both buttons go in at index 0, so configure ends up ahead of delete.
		certPanel.add(deleteSSL, 0);
		certPanel.add(configureSSL, 0);

		webServerReport = new JTextPane();
		webServerReport.setContentType("text/html");
		webServerReport.setEditable(false);
		// Opens the address links that htmlAddress puts in the report in the system browser;
		// nothing happens where Desktop is not supported.
		webServerReport.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (IOException | URISyntaxException e1) {
							LOG.error(e1, "Error opening link");
						}
					}
				}
			}
		});

		JScrollPane reportScroller = new JScrollPane(webServerReport);
		reportScroller.setMinimumSize(new Dimension(400, 100));
		reportScroller.setPreferredSize(new Dimension(400, 100));
		reportScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		webServerAddressPanel.setLayout(new GridBagLayout());
		int row = 0;
		// placeNetworkField fills columns 0 to 5 and returns 6, so the guess button sits at column
		// 7, and the report spans 7 columns starting at column 1.
		placeNetworkField(listenAddressField, webServerAddressPanel, row++, 0);

		int netFieldWid = placeNetworkField(publicAddressField, webServerAddressPanel, row, 0);

		GridBagConstraints c = new GridBagConstraints(netFieldWid + 1, row++,
				1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 20), 0, 0);
		webServerAddressPanel.add(guessPublicBtn, c);

		// Cert Config section
		c = new GridBagConstraints(1, row++,
				4, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(0, 0, 10, 50), 0, 0);
		webServerAddressPanel.add(certPanel, c);

		c = new GridBagConstraints(1, row++,
				netFieldWid + 1, 1, 1, 1,
				GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 20, 50), 0, 0);
		// The report is the only cell with both weights set, so it takes up any extra space.
		webServerAddressPanel.add(reportScroller, c);

		add(webServerAddressPanel, BorderLayout.CENTER);

		updateCustomFieldVisibility();
		// Listeners are attached after the layout is built; the first report is built by the
		// direct call below, which also schedules the first lookup.
		listenAddressField.addChangeListener(this);
		publicAddressField.addChangeListener(this);
		createWebServerReport(false);
	}

	private void initializeListenAddressField() {
		if (oldListenAddress == null) {
			listenAddressField = new WebServerListenNetworkAddressField(this, "",
					Brand.getDefaultWebListenPort(), InitSettings.DEFAULT_WEBSERVER_SSL);
		} else {
			listenAddressField = new WebServerListenNetworkAddressField(this, oldListenAddress.host,
					oldListenAddress.port, oldListenAddress.useSsl);
		}
	}

	private void initializePublicAddressField() {
		if (oldPublicAddress == null) {
			publicAddressField = new WebServerPublicNetworkAddressField(this, "", 0, false);
		} else {
			publicAddressField = new WebServerPublicNetworkAddressField(this, oldPublicAddress.host,
					oldPublicAddress.port, oldPublicAddress.useSsl);
		}
	}

	/**
	 * Adds six cells in one row (host label, host text, port label, port, SSL label, SSL field)
	 * and returns col + 6; only the host text has horizontal weight, so it is the cell that
	 * stretches.
	 */
	private int placeNetworkField(NetworkAddressField field, JPanel panel, int row, int col) {
		GridBagConstraints c = new GridBagConstraints(col++, row,
				1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		panel.add(field.getHostLabel(), c);
		c = new GridBagConstraints(col++, row,
				1, 1, 1, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0);
		panel.add(field.getHostTextField(), c);
		c = new GridBagConstraints(col++, row,
				1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		panel.add(field.getPortLabel(), c);
		c = new GridBagConstraints(col++, row,
				1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		panel.add(field.getPortField(), c);
		c = new GridBagConstraints(col++, row,
				1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		panel.add(field.getSslLabel(), c);
		c = new GridBagConstraints(col++, row,
				1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0);
		panel.add(field.getSslField(), c);
		return col;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		createWebServerReport(false);
	}

	/**
	 * Returns false as soon as the report hits an error; each call also restarts the delayed
	 * lookup.
	 */
	public boolean validateSettings() {
		return createWebServerReport(false);
	}

	/**
	 * An empty listen host means all interfaces and counts as valid; any other host must pass
	 * isValidIpAddress.
	 */
	private boolean isListenHostValid() {
		return !listenAddressField.isHostSet() ||
			listenAddressField.isValidIpAddress();
	}

	/**
	 * Builds the report from top to bottom, and each error returns false straight away; the
	 * finally block still shows the partial report, so the error is the last line the user sees.
	 * Only the lookup callback passes true, which adds the resolution line and schedules no new
	 * lookup, so the two calls do not loop.
	 */
	private boolean createWebServerReport(boolean resolveAddress) {
		String report = "<html><div style=\"font-family:sans;font-size:10px;\">";
		try {
			if (this.listenAddressField.getPort() == 0) {
				report += htmlErr("You must set a port for the Server's Listen address.");
				return false;
			}
			if (!isListenHostValid()) {
				report += htmlErr("The Server's Listen Address must be either empty (all interfaces) " +
						"or a valid IPv4 address");
				return false;
			}
			// The int port is autoboxed for equals, so equal port numbers match.
			if (listenAddressEmapiPort != null && listenAddressEmapiPort.equals(this.listenAddressField.getPort())) {
				report += htmlErr("This port is already in use by the M500 Service." +
						" Configuration of the M500 Service port is only supported through the VideoManager web.");
				return false;
			}
			report += "The Server's Listen Address is: <strong>"
					+ htmlAddress(this.listenAddressField) + "</strong>";

			// SSL certificate checks for the listen address.
			if (this.listenAddressField.isSslSelected()) {
				// Setting the configure button's state here keeps it in step with the listen SSL
				// checkbox on every rebuild.
				this.configureSSL.setEnabled(true);
				if (!hasCert()) {
					report += "<br/>" + htmlErr("If you set the Listen address to be over SSL, you must " +
							"provide an SSL Certificate.");
					return false;
				}
			} else {
				this.configureSSL.setEnabled(false);
				if (hasCert()) {
					report += "<br/>" + htmlWarn("The certificate will not be used as SSL is switched off.");
				}
			}

			if (listenAddressCount > 1) {
				report += "<br/>" + htmlWarn("Server has " + listenAddressCount + " listen addresses; configuration of multiple addresses is only supported through VideoManager web<br/>");
			}

			if (this.publicAddressField.isHostSet()) {
				if (!this.publicAddressField.getHost().contains(".")) {
					report += "<br/>"
							+ htmlErr("The Public Address host must be a fully-qualified domain name"
							+ " e.g. server.mycompany.com");
					return false;
				}
				if (this.publicAddressField.getPort() == 0) {
					report += "<br/>" + htmlErr("If you set a Public Address you must set its port.");
					return false;
				}
				report += "<br/>The Server's Public Address is: <strong>"
						+ htmlAddress(this.publicAddressField) + "</strong>";
				// The resolution line appears only if the lookup was for the host now in the field
				// and that host is not an IP literal; a result for a host that has since been
				// edited is left out.
				if (resolveAddress && this.publicAddressField.getHost().equals(resolvedHost)
						&& !InetAddresses.isInetAddress(this.publicAddressField.getHost())) {
					report += "<br/>";
					if (resolvedAddress != null) {
						report += htmlSuccess(String.format("Resolved public address to %s", resolvedAddress));
					} else {
						report += htmlWarn("Unable to resolve public address");
					}
				}
				// SSL considerations for public address.
				if (this.publicAddressField.isSslSelected() && !this.listenAddressField.isSslSelected()) {
					report += "<br/>" + htmlWarn("If you are listening from behind a public gateway, make sure your gateway has a certificate for "
                            + toAddress(this.publicAddressField));
				}
				report += "<br/>"
						+ htmlSuccess("We recommend you test this Public Address from different machines on"
						+ " your network to ensure you can see it.");

				if (publicAddressCount > 1) {
					report += "<br/>" + htmlWarn("Server has " + publicAddressCount + " public addresses; configuration of multiple addresses is only supported through VideoManager web<br/>");
				}
			} else {
				report += "<br>"
						+ htmlWarn("Warning: Some features of this system will be disabled if you do"
						+ " not have a public-facing web address.");
			}
			// Rebuild the report with address resolution after a short delay.
			if (!resolveAddress) {
				// Cancelling and rescheduling on every rebuild means that quick typing leads to a
				// single lookup, one second after the last change; cancel(true) can interrupt a
				// lookup that is already running.
				if (resolveTask != null) {
					resolveTask.cancel(true);
				}
				// The scheduled run does only the host lookup on the executor thread, so the
				// blocking getByName call is kept off the event thread. The report itself is then
				// rebuilt on the Swing event thread.
				final String host = this.publicAddressField.isHostSet() ? this.publicAddressField.getHost() : null;
				resolveTask = executor.schedule(() -> {
					String address = null;
					if (host != null) {
						try {
							address = InetAddress.getByName(host).getHostAddress();
						} catch (UnknownHostException e) {
							address = null;
						}
					}
					final String result = address;
					SwingUtilities.invokeLater(() -> {
						resolvedHost = host;
						resolvedAddress = result;
						createWebServerReport(true);
					});
				}, 1, TimeUnit.SECONDS);
			}
			return true;
		} finally {
			// Runs on every return path, closing the markup; the caret is reset so the view
			// scrolls back to the top.
			this.webServerReport.setText(report + "</div></html>");
			this.webServerReport.setCaretPosition(0);
		}
	}


	/**
	 * Each of these helpers formats msg with args through StringUtil.f and wraps it in one inline
	 * HTML element.
	 */
	private String htmlCode(String msg, Object... args) {
		return "<code>"+StringUtil.f(msg, args)+"</code>";
	}

	private String htmlWarn(String msg, Object... args) {
		return "<span style='color:orange;font-weight:bold'>"+StringUtil.f(msg, args)+"</span>";
	}

	private String htmlErr(String msg, Object... args) {
		return "<span style='color:red;font-weight:bold'>"+StringUtil.f(msg, args)+"</span>";
	}

	private String htmlSuccess(String msg, Object... args) {
		return "<span style='color:green;font-weight:bold'>"+StringUtil.f(msg, args)+"</span>";
	}

	/**
	 * Only a set host gets a clickable link; the "(all addresses)" text is shown as code only.
	 */
	private String htmlAddress(NetworkAddressField field) {
        String listenAddr = toAddress(field);
        if (field.isHostSet()) {
            return "<a href=\""+listenAddr+"\">"+htmlCode(listenAddr)+"</a>";
        } else {
            return htmlCode(listenAddr);
        }
	}

    private String toAddress(NetworkAddressField field) {
        String s = field.isSslSelected() ? "https://" : "http://";
        s += field.isHostSet() ? field.getHost() : "(all addresses)";
        if (field.getPort() != UriUtil.getDefaultHttpPort(field.isSslSelected())) {
            s += ":"+field.getPort();
        }
        return s;
    }


	/**
	 * Always makes the address panel visible and enabled, then invalidates it so the layout is
	 * recalculated.
	 */
	private void updateCustomFieldVisibility() {
		this.webServerAddressPanel.setVisible(true);

		this.setEnabled(true);
		this.invalidate();
	}


	/**
	 * Taken from the field's current contents, not from the address passed to the constructor.
	 */
	public ServerAddress getWebListenAddress() {
		return this.listenAddressField.getAsServerAddress();
	}

	public ServerAddress getWebPublicAddress() {
		return this.publicAddressField.getAsServerAddress();
	}

	/**
	 * After a delete this is EMPTY_CERTIFICATE rather than null.
	 */
	public VdsCertificate getVdsCertificate() {
		return vdsCertificate;
	}

	private boolean hasCert() {
		return vdsCertificate != null && !vdsCertificate.equals(VdsCertificate.EMPTY_CERTIFICATE);
	}

	/**
	 * The listen field allows an empty host and shows the same "(all addresses)" prompt text that
	 * toAddress uses in the report.
	 */
	private class WebServerListenNetworkAddressField extends NetworkAddressField {
		private static final long serialVersionUID = 1L;

		public WebServerListenNetworkAddressField(UiComponent parent, String host,
				int port, Boolean sslMode) {
			super(parent, host, port, sslMode);
			this.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
			this.setHostLabel("Server Listen address:");
			this.setAllowEmptyHost(true);
			new TextPrompt("(all addresses)", this.hostTextField);
		}
	}

	/**
	 * An empty public host is allowed; the report then warns that some features will be disabled.
	 */
	private class WebServerPublicNetworkAddressField extends NetworkAddressField {
		private static final long serialVersionUID = 1L;

		public WebServerPublicNetworkAddressField(UiComponent parent, String host,
				int port, Boolean sslMode) {
			super(parent, host, port, sslMode);
			this.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
			this.setHostLabel("Public address:");
			this.setAllowEmptyHost(true);
		}
	}
}
