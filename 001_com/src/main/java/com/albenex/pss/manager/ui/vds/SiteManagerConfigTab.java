/*
 * Builds the Site Manager tab, where the user sets whether and how this instance connects to a
 * central server, and copies those choices into AdminAppSettings. A single "Site" card holds a
 * connect check box and a subpanel of connection fields, and the check box enables or disables the
 * subpanel. validateTab checks the fields only when connecting is chosen, and updateSettings then
 * passes the normalised values to the settings. The stored password is never shown; a placeholder
 * keeps it unchanged unless the user types a new one.
 */
package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.ui.ErrorBox;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.InputDialogPanel2;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.util.StringUtil;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SiteManagerConfigTab extends InputDialogPanel2 {
    private static final long serialVersionUID = 1L;
    /**
     * Placeholder put in the password field when a password is already stored; updateSettings
     * turns it back into null.
     */
    private static final String NO_CHANGE = "NO_CHANGE";
    private AdminAppSettings settings;
    private static final String SITE_PANEL = "Site";
    /**
     * Read by the connect check box listener, so it must be set before the user can click that
     * box.
     */
    public WebServerConfigTab webServerTab;
    
    // Site Mode components
    private JCheckBox connectToVaultField;
    private NetworkAddressField vaultServerField;
    private JTextField siteIdentifierField;
    private JPasswordField sitePasswordField;
    private JCheckBox fetchSiteSecretCheckBox;

    /**
     * The layout holds only the "Site" card, and updateUi shows it.
     */
    private CardLayout cardLayout;
    private JPanel cardPanel;

    public SiteManagerConfigTab(InputDialog inputDialog, AdminAppSettings settings) throws Exception {
        super(inputDialog, "Site Manager", null);
        this.settings = settings;
        initialiseUi();
    }

    private void initialiseUi() throws Exception {
        this.cardLayout = new CardLayout();
        this.cardPanel = new JPanel(cardLayout);

        InputDialogPanel sitePanel = makeSiteModePanel();
        cardPanel.add(sitePanel, SITE_PANEL);

        addComponent(cardPanel, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
        updateUi();
    }

    private InputDialogPanel makeSiteModePanel() {
        InputDialogPanel panel = new InputDialogPanel(inputDialog, null, "");

        // Holds every setting that only applies when connecting, so the check box can enable or
        // disable it as one unit.
        InputDialogPanel subpanel = new InputDialogPanel(inputDialog, null, "");
        panel.setBorder(null);

        panel.addText(StringUtil.html(Brand.getSiteManagerName() + " can connect to a " + Brand.getCentralManagerName() + 
                " with information about locally collected footage.", 95));

        panel.addVerticalGap();
        
        connectToVaultField = new JCheckBox("", settings.getVdsConnectToServer());
        connectToVaultField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When the Web Server tab has this instance acting as the central manager and the
                // middle tier feature is absent, the box is unticked again with an error, and the
                // subpanel state is left unchanged.
                if (webServerTab.isCentralManager() && ! PssOptionalFeature.hasMiddleTier()) {
                    ErrorBox.show(SiteManagerConfigTab.this.inputDialog, 
                            Brand.getManagerName() + " is currently configured as a " + Brand.getCentralManagerName() +
                            " instance.  Please disable this on the Web Server tab before continuing.");
                    connectToVaultField.setSelected(false);
                }
                else {
                    enableInput(subpanel, connectToVaultField.isSelected());
                }
            }
        });
        panel.addInput("Connect to a server?", connectToVaultField);

        vaultServerField = new NetworkAddressField(panel, settings.getVdsServerRmiHost(), 
                settings.getVdsServerRmiPort(), settings.getVdsServerRmiUseSsl());
        subpanel.addInput("Server address", vaultServerField);

        subpanel.addVerticalGap();

        // An identifier that is not set is shown as an empty field.
        String identifier = StringUtil.defaultIfEmpty(settings.getVdsSiteIdentifier(), "");
        siteIdentifierField = new JTextField(identifier, 30);
        subpanel.addInput("This site's identifier", siteIdentifierField);

        // The real password is never loaded: the field holds the placeholder when one is stored
        // and is empty otherwise.
        String pass = settings.getVdsSitePassword() == null ? "" : NO_CHANGE;
        sitePasswordField = new JPasswordField(pass, 20);
        subpanel.addInput("This site's password", sitePasswordField);
        
        // Display only; updateSettings does not read this field.
        JTextField basestationField = new JTextField(ui.getBasestationRandomIdasHex());
        basestationField.setEditable(false);
        subpanel.addInput("Basestation Id", basestationField);
        
        panel.addVerticalGap();
        
        subpanel.addText(StringUtil.html(Brand.getManagerName() + " can connect to the server on start-up to obtain a site-specific secret"
                        + " that may be used, for example, to connect to encrypted local storage.", 95));
        
        fetchSiteSecretCheckBox = new JCheckBox("", settings.getVdsFetchSiteSecret());
        subpanel.addInput("Fetch site secret", fetchSiteSecretCheckBox);

        // add subpanel to panel
        panel.addInput("", subpanel);
        
        // Filler below the content keeps the rows packed at the top.
        panel.addVerticalFiller();

        // Sets the subpanel's starting state from the stored setting, because the listener only
        // runs on clicks.
        enableInput(subpanel, connectToVaultField.isSelected());
        return panel;
    }

    private void updateUi() {
        cardLayout.show(cardPanel, SITE_PANEL);
    }

    /**
     * Returns false at the first failing check, after an error has been shown; when connecting is
     * off, it always passes.
     */
    public boolean validateTab() {
        if (connectToVaultField.isSelected()) {
            if (! vaultServerField.validateField()) {
                inputDialog.errorBox(this, "Server address", "If you want to connect to a server, " +
                        "you must provide its network address.");
                return false;
            }
            if (!inputDialog.validate(this, siteIdentifierField, false, "Site identifier")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Rebinds the tab to the settings object passed in, then writes every input into it in one
     * update call.
     */
    public void updateSettings(AdminAppSettings newSettings) throws RemoteException {
        this.settings = newSettings;
        
        Integer vdsServerPort = vaultServerField.getPort();
        // A port of 0 is passed on as null.
        if (vdsServerPort == 0) vdsServerPort = null;
        
        String newPass = new String(sitePasswordField.getPassword());
        // Left as the placeholder, the password is passed as null; any other text, an emptied
        // field included, is passed as typed.
        if (NO_CHANGE.equals(newPass)) newPass = null;

        settings.updateVdsSiteSettings(
                connectToVaultField.isSelected(),
                StringUtil.trimToNull(vaultServerField.getHost()),
                vdsServerPort,
                vaultServerField.isSslSelected(),
                StringUtil.trimToNull(siteIdentifierField.getText()),
                newPass,
                fetchSiteSecretCheckBox.isSelected());
    }
    
    /**
     * Reports the check box state as it stands, which may not be saved yet.
     */
    public boolean isConnectToVaultSelected() {
        return connectToVaultField.isSelected();
    }
}
