/*
 * Builds the connect prompt shown either when switching users or after a failed connection. When
 * the connection failed, the failure's error code picks either a login form or an error page with
 * Help, and unless that code is one of three fatal ones, a collapsible server-address panel is
 * added. populateInputPanel assembles the content and fills the buttons array that getButtonPanel
 * later lays out. okay() validates the address and the username and asks for logout confirmation
 * when switching users. It then replaces serverAddress and credentials, which callers read through
 * the getters.
 */
package com.albenex.pss.manager.ui.clientserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.IncompatibleConnectionException;
import com.albenex.pss.manager.clientserver.MultipleConnectionsException;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.MoreInfoPanel;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiTextArea;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ConnectDialog extends InputDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * populateInputPanel reads this without a null check when switchingUsers is false, so it must
	 * be non-null then; canTryAgain treats null as retryable.
	 */
	private final ServerConnectionException failure;
	private final RealmSettings.RealmAuthType preferredAuthType;
	/**
	 * Starts as the caller's credentials, which prefill the form, and is replaced by okay() only
	 * when the login form exists.
	 */
	private Credentials credentials;
	/**
	 * okay() replaces this with the typed address; the address panel's title reads this field each
	 * time its arguments are requested.
	 */
	private ServerAddress serverAddress;
	/**
	 * Opens the address panel when it is first built; a blank address forces it open regardless of
	 * this flag.
	 */
	private final boolean expandedServiceAddress;
	private final boolean switchingUsers;
	/**
	 * This field and passwordField stay null on the error page, which is why setVisible and okay()
	 * check for null.
	 */
	private JTextField usernameField;
	private JPasswordField passwordField;
	/**
	 * Filled by makeLoginDialog or makeErrorDialog, so getButtonPanel relies on populateInputPanel
	 * having run first.
	 */
	private Component[] buttons;
	private MoreInfoPanel serviceAddressPanel;
	/**
	 * Set only by addServerAddressPanel, which runs in every case that gets a Connect or Try Again
	 * button; okay() uses it without a null check.
	 */
	private NetworkAddressField addressField;

	public ConnectDialog(UiFrame owner, ServerAddress serverAddress, RealmSettings.RealmAuthType preferredAuthType, Credentials credentials, ServerConnectionException failure, boolean switchingUsers,
			boolean expandedServiceAddress) {
		super(owner, UiBundle.Key.ConnectDialogTitle.addArgs(Brand.getManagerName()), null);
		this.serverAddress = serverAddress;
		this.preferredAuthType = preferredAuthType;
		this.credentials = credentials;
		this.failure = failure;
		this.switchingUsers = switchingUsers;
		this.expandedServiceAddress = expandedServiceAddress;
		initialise();
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Focus is requested only when the login form exists, because the error page has no
		// password field.
		if (visible && passwordField != null) {
			passwordField.requestFocusInWindow();
		}
		super.setVisible(visible);
	}
	
	public Credentials getCredentials() {
		return credentials;
	}
	
	public ServerAddress getServerAddress() {
		return serverAddress;
	}

	@Override
	protected UiButton createOkayButton() {
		return createOkayButton(UiBundle.Key.ConnectButtonText);
	}
	
	@Override
	protected UiButton createCancelButton() {
		// The label is Cancel when switching users and Exit after a failed connection.
		return createCancelButton(switchingUsers ? UiBundle.Key.CancelButtonText : UiBundle.Key.ExitButtonText);
	}

	@Override
	protected Component getButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (Component button : buttons)
			panel.add(button);
		return panel;
	}

	@Override
	protected void populateInputPanel(InputDialogPanel mainPanel) {
		// Switching users always gets the login form and the address panel; otherwise the
		// failure's code decides the layout.
		if (switchingUsers ) {
			makeLoginDialog(mainPanel);
			addServerAddressPanel(mainPanel);
		} else {
			// The listed account and sign-in codes get the login form with the failure shown above
			// it; every other code gets the error page.
			switch (failure.getConnectionError()) {
			case ACCOUNT_SUSPENDED:
			case ACCOUNT_LOCKED:
			case AUTH_FAILED:
			case CONNECTION_TIMEOUT:
			case LOGIN_ERROR:
			case FIRST_TIME_AUTH_FAIL:
			case TEMPORARY_PASSWORD_EXPIRED:
			case ACCOUNT_NO_PERMISSIONS:
				makeLoginDialog(mainPanel);
				break;
			default:
				makeErrorDialog(mainPanel);
			}
			// Skipped for the three fatal codes, whose error page also gets no Try Again button,
			// so no okay-style button exists without an address field.
			if (canTryAgain())
				addServerAddressPanel(mainPanel);
		}
		
		mainPanel.addComponent(new InputDialogPanel.ExpandingPanel(), 10, 1);
	}

	private void makeLoginDialog(InputDialogPanel mainPanel) {
		if (switchingUsers ) {
			addIntroduction(mainPanel, UiBundle.Key.SwitchUsersBanner.noArgs(), UiBundle.Key.SwitchUsersIntro.addArgs(credentials));
		} else {
			// FIRST_TIME_AUTH_FAIL shows the plain login banner instead of failure text, and so
			// does a null failure.
			if (failure != null && failure.getConnectionError() != ServerConnectionException.ConErr.FIRST_TIME_AUTH_FAIL) {
				addFailure(mainPanel);
			} else {
				mainPanel.addWarningBanner(UiBundle.Key.LoginBanner);
			}
		}
		InputDialogPanel loginPanel = new InputDialogPanel(this, null, null);
		loginPanel.addVerticalGap();
		String initialUsername;
		// Only VIDEO_MANAGER and OAUTH2 prefill the username from credentials; WINDOWS_AUTH and
		// any other type start empty. preferredAuthType must be non-null for this switch.
		switch (preferredAuthType) {
		case WINDOWS_AUTH: initialUsername = ""; break;
		case VIDEO_MANAGER:
		case OAUTH2:       initialUsername = credentials.getUsername(); break;
		default:           initialUsername = "";
		}
		String username = initialUsername;
		// A null username from credentials becomes an empty field.
		if (username == null)
			username = "";
		usernameField = new JTextField(username, 20);
		loginPanel.addInput(UiBundle.Key.LoginUsernameLabel, usernameField);
		// The password is prefilled from credentials in every case, so credentials must be
		// non-null here.
		passwordField = new JPasswordField(new String(credentials.getPassword()), 20);
		loginPanel.addInput(UiBundle.Key.LoginPasswordLabel, passwordField);
		loginPanel.addVerticalGap();
		mainPanel.addComponent(loginPanel, 10, 1);
		addReturnToOkay(passwordField, usernameField);
		// Connect plus Cancel or Exit; getButtonPanel places them right-aligned in this order.
		buttons = new Component[] { createOkayButton(), createCancelButton() };
	}
	
	private void makeErrorDialog(InputDialogPanel mainPanel) {
		addFailure(mainPanel);
		// The error page's buttons depend on canTryAgain, and no login fields are created.
		buttons = createFailureButtons();
	}
	
	private void addFailure(InputDialogPanel mainPanel) {
		assert failure != null;
		// Banner and text are both chosen from the failure's code; a code with no case in
		// getFailureMessage throws Error here.
		addIntroduction(mainPanel, getFailureTitle(failure), getFailureMessage(failure));
	}
	
	private void addIntroduction(InputDialogPanel mainPanel, UiBundle.MessageFormatArgs banner, UiBundle.MessageFormatArgs text) {
		mainPanel.addWarningBanner(banner);
		UiTextArea detailTextArea = new UiTextArea(this, text, 40, true);
		detailTextArea.setBackground(Color.white);
		detailTextArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
		detailTextArea.setWrapStyleWord(true);
		detailTextArea.setLineWrap(true);
		detailTextArea.setEditable(false);
		// The message is wrapped at word boundaries, read-only and on white, inside a scroll pane.
		mainPanel.addComponent(new JScrollPane(detailTextArea), 1.0, 1.0, 10, 1);
	}

	private void addServerAddressPanel(InputDialogPanel mainPanel) {
		InputDialogPanel panel = new InputDialogPanel(this, null, null);
		addressField = new NetworkAddressField(this, serverAddress);		
		panel.addInput(UiBundle.Key.ServiceAddressLabel, addressField);
		
		// The arguments are computed on each getArgs() call, so the summary reflects serverAddress
		// at that moment rather than when the panel was built; a default address is shown as local
		// service.
		UiBundle.MessageFormatArgs title = new UiBundle.MessageFormatArgs() {
			private static final long serialVersionUID = 1591129612469148304L;
			@Override
			public boolean hasArgs() {
				return true;
			}
			@Override
			public UiBundle.Key getKey() {
				return UiBundle.Key.ConnectionAddressSummary;
			}
			@Override
			public Object[] getArgs() {
				return new Object[] { serverAddress.isDefault()?"local service":serverAddress.toString() };
			}
		};
		
		// A blank address gets a fixed Connecting to title instead of an address summary, since
		// there is nothing to summarise.
		if (serverAddress.isBlankAddress())
			serviceAddressPanel = new MoreInfoPanel(this, "Connecting to", panel);
		else
			serviceAddressPanel = new MoreInfoPanel(this, title, panel);
		
		serviceAddressPanel.getTitleLabel().setFont(serviceAddressPanel.getTitleLabel().getFont().deriveFont(Font.PLAIN));
		serviceAddressPanel.setBorder(BorderFactory.createEtchedBorder());
		
		// Expanded when the caller asked for it, or when the address is blank so the field is in
		// view for filling in.
		serviceAddressPanel.showBottom(expandedServiceAddress || serverAddress.isBlankAddress());
		mainPanel.addComponent(serviceAddressPanel, 10, 2);
	}

	/**
	 * Static, needing only the failure. Codes without a case here, such as LOGIN_ERROR or
	 * ACCOUNT_NO_PERMISSIONS, fall back to the generic connection error banner, and
	 * TEMPORARY_PASSWORD_EXPIRED shares the locked-account banner.
	 */
	public static UiBundle.MessageFormatArgs getFailureTitle(ServerConnectionException failure) {
		UiBundle.MessageFormatArgs args;
		switch (failure.getConnectionError()) {
		case ACCOUNT_SUSPENDED:	args = UiBundle.Key.AccountSuspendedBanner.noArgs(); break;
		case ACCOUNT_LOCKED: args = UiBundle.Key.AccountLockedBanner.noArgs(); break;
		case AUTH_FAILED: args = UiBundle.Key.AuthFailureBanner.noArgs(); break;
		case CONNECTION_TIMEOUT: args = UiBundle.Key.ConnectionTimeoutBanner.noArgs(); break;
		case TEMPORARY_PASSWORD_EXPIRED: args = UiBundle.Key.AccountLockedBanner.noArgs(); break;
		case ERROR_CONNECTING: args = UiBundle.Key.ErrorConnectingBanner.noArgs(); break;
		case CONNECTION_LOST: args = UiBundle.Key.ConnectionLostBanner.noArgs(); break;
		case SERVER_INIT_FAILED: args = UiBundle.Key.ServerInitFailedBanner.noArgs(); break;
		case SCHEMA_UPGRADE_FAIL: args = UiBundle.Key.SchemaUpgradeFailureBanner.noArgs(); break;
		case SCHEMA_CREATE_FAIL: args = UiBundle.Key.SchemaCreateFailBanner.noArgs(); break;
		case SERVER_INITIALISING: args = UiBundle.Key.ServerInitialisingBanner.addArgs(Brand.getManagerName()); break;
		default: args = UiBundle.Key.ConnectionErrorBanner.noArgs();
		}
		return args;
	}
	
	/**
	 * A null failure allows a retry; SERVER_INIT_FAILED, SCHEMA_UPGRADE_FAIL and
	 * SCHEMA_CREATE_FAIL are the only codes that block it, which removes both Try Again and the
	 * address panel.
	 */
	private boolean canTryAgain() {
		if (failure == null)
			return true;
		boolean tryAgain;
		switch (failure.getConnectionError()) {
		case SERVER_INIT_FAILED:
		case SCHEMA_UPGRADE_FAIL:
		case SCHEMA_CREATE_FAIL:     tryAgain = false; break;
		default:                     tryAgain = true;
		}
		return tryAgain;
	}

	private JButton[] createFailureButtons() {
		assert failure != null;
		// For example, CONNECTION_LOST yields Try Again, Help and Exit, while SCHEMA_CREATE_FAIL
		// yields only Help and Exit.
		if (canTryAgain())
			return new JButton[] { createTryAgainButton(), createHelpButton(), createCancelButton() };
		return new JButton[] { createHelpButton(), createCancelButton() };
	}
	
	private JButton createTryAgainButton() {
		return createOkayButton(UiBundle.Key.TryAgainButtonText);
	}
	
	private JButton createHelpButton() {
		UiButton helpButton = new UiButton(this, UiBundle.Key.HelpButtonText);
		// Each click opens a new help dialog for the same failure, owned by this dialog.
		helpButton.addActionListener((@SuppressWarnings("unused") ActionEvent e) -> { new ConnectHelpDialog(this, failure).open(); });
		return helpButton;
	}

	/**
	 * Unlike getFailureTitle, this has no fallback: any code without a case throws Error, so a new
	 * error code needs a case here before it can reach the login form or the error page.
	 */
	private UiBundle.MessageFormatArgs getFailureMessage(ServerConnectionException failure) {
		assert failure != null;
		UiBundle.MessageFormatArgs args;
		switch (failure.getConnectionError()) {
		case ACCOUNT_SUSPENDED:           args = UiBundle.Key.AccountSuspendedText.noArgs(); break;
		case ACCOUNT_LOCKED:              args = UiBundle.Key.AccountLockedText.noArgs(); break;
		case AUTH_FAILED:                 args = UiBundle.Key.AuthFailureText.noArgs(); break;
		case CONNECTION_TIMEOUT:          args = UiBundle.Key.ConnectionTimeoutText.noArgs(); break;
		case LOGIN_ERROR:                 args = UiBundle.Key.LoginErrorText.noArgs(); break;
		case FIRST_TIME_AUTH_FAIL:        args = UiBundle.Key.FirstTimeAuthFailText.noArgs(); break;
		case TEMPORARY_PASSWORD_EXPIRED:  args = UiBundle.Key.TemporaryPasswordExpiredText.noArgs(); break;
		case ACCOUNT_NO_PERMISSIONS:      args = UiBundle.Key.LoginAccountNoPermissionErrorText.noArgs(); break;
		case ERROR_CONNECTING:            args = UiBundle.Key.ErrorConnectingText.addArgs(Brand.getManagerName()); break;
		case CONNECTION_LOST:             args = UiBundle.Key.ConnectionLostText.noArgs(); break;
		case SERVER_INIT_FAILED:          args = UiBundle.Key.ServerInitFailedText.addArgs(Brand.getManagerName()); break;
		case SCHEMA_UPGRADE_FAIL:         args = UiBundle.Key.SchemaUpgradeFailureText.addArgs(Brand.getManagerName()); break;
		case SCHEMA_CREATE_FAIL:          args = UiBundle.Key.SchemaCreateFailText.addArgs(Brand.getManagerName()); break;
		case SERVER_INITIALISING:         args = UiBundle.Key.ServerInitialisingText.noArgs(); break;
		case INFRASTRUCTURE_DIR_ERROR:    args = UiBundle.Key.InfrastructureDirErrorText.noArgs(); break;
		case FILE_SPACE_DIR_ERROR:        args = UiBundle.Key.FileSpaceDirErrorText.noArgs(); break;
		// These two texts come from the failure's own subclass, so the error code must match the
		// exception class or the cast throws.
		case INCOMPATIBLE_CONNECTION:     args = ((IncompatibleConnectionException)failure).getMessageText(); break;
		case MULTIPLE_CONNECTIONS:        args = ((MultipleConnectionsException)failure).getMessageText(); break;
		case RESTART_REQUIRED:            args = UiBundle.Key.RestartRequiredText.noArgs(); break;
		case CLIENT_DISCONNECTED:         args = UiBundle.Key.ConnectionCancelled.noArgs(); break;
		case GRID_WORKER_ERROR:           args = UiBundle.Key.LoginGridWorkerErrorText.noArgs(); break;
		case INITIAL_SETUP_REQUIRED:      args = UiBundle.Key.InitialSetupRequired.noArgs(); break;
		default:
			throw new Error("Unexpected ServerConnectionException: " + failure);
		}
		return args;
	}
	
	@Override
	protected void okay() {
		// The address is checked first; if it is invalid, the panel is expanded so the bad field
		// is visible, and the dialog stays open.
		if (!addressField.validateField()) {
			serviceAddressPanel.showBottom(true);
			this.errorBox(null, UiBundle.Key.InvalidServiceAddressTitle, UiBundle.Key.InvalidServiceAddressMessage);
			return;
		}
		// serverAddress is replaced before the username check, so a failed username check leaves
		// the new address in place while the dialog stays open.
		serverAddress = new ServerAddress(null, addressField.getHost(), addressField.getPort(), addressField.isSslSelected());
		// Windows authentication skips the username check, and so does the error page, which has
		// no username field.
		if (preferredAuthType != RealmSettings.RealmAuthType.WINDOWS_AUTH && this.usernameField != null && !validate(null, this.usernameField, false, UiBundle.Key.LoginUsernameLabel))
			return;
		// Answering anything but Yes to the logout confirmation keeps the dialog open with
		// credentials unchanged.
		if (switchingUsers) {
			if (JOptionPane.showConfirmDialog(this, ui.getString(UiBundle.Key.LogoutConfirmationMessage),
					ui.getString(UiBundle.Key.LogoutConfirmationTitle), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}
		// Credentials are rebuilt only from the login form; on the error page the caller's
		// credentials are kept.
		if (usernameField != null)
			credentials = Credentials.forAppUser(usernameField.getText(), passwordField.getPassword());
		// Reached only after every check has passed, closing with a true result.
		close(true);
	}

}
