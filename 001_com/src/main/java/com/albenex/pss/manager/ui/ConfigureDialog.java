/*
 * Builds a settings dialog whose tabs are chosen by the current user's server permissions. On OK
 * it validates the site manager and web server tabs, asks for consent to a listen address change,
 * writes both tabs into one shared settings object and sends it to the server. The save runs as a
 * long task that starts only once a modal wait dialog has opened. That task disposes the wait
 * dialog from its finally block, so the blocking setVisible call returns whether the update
 * succeeds or throws. Any validation, consent or save failure returns early or shows an error, and
 * the dialog stays open.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.validation.UpdateValidationError;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.SimpleWaitDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.vds.SiteManagerConfigTab;
import com.albenex.pss.manager.ui.vds.WebServerConfigTab;
import com.albenex.pss.manager.util.OsUtil;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

public class ConfigureDialog extends InputDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Field initialisers run after the superclass constructor returns, so ui must already be set
     * by then. This one instance is handed to both config tabs and is what saveChanges sends to
     * the server.
     */
    private final AdminAppSettings settings = ui.getServer().getSettings();

    private InputDialogPanel filesystemTab;
    private SiteManagerConfigTab siteManagerConfigTab;
    private WebServerConfigTab webServerConfigTab;

    public ConfigureDialog(UiFrame owner) throws Exception {
        super(owner, "Manager settings", "Settings");
        // Called only after super() has returned, so settings is already assigned when
        // getInputPanels builds the tabs from it.
        initialise();
    }

    @Override
    protected List<InputDialogPanel> getInputPanels() throws Exception {
        List<InputDialogPanel> tabs = new ArrayList<InputDialogPanel>();
        // okay() and doUpdate() use siteManagerConfigTab and webServerConfigTab with no null
        // checks. So every tab is built even when it isn't added for lack of permission.
        filesystemTab = createFilesystemTab();
        if (ui.getServer().hasPermission(PssPermission.STORAGE_CONFIG_EDIT)) {
            tabs.add(filesystemTab);
        }
        siteManagerConfigTab = new SiteManagerConfigTab(this, settings);
        if (ui.getServer().hasPermission(PssPermission.SITE_MANAGER_SETTINGS_EDIT)) {
            tabs.add(siteManagerConfigTab);
        }
        // The web server tab gets the site manager tab when it is built. The reverse link is set
        // only when the web server tab is actually shown.
        webServerConfigTab = new WebServerConfigTab(this, settings, siteManagerConfigTab);
        if (ui.getServer().hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT)) {
            tabs.add(webServerConfigTab);
            // Let siteManagerConfigTab know about the web server configtab
            siteManagerConfigTab.webServerTab = webServerConfigTab;
        }
        return tabs;
    }

    private InputDialogPanel createFilesystemTab() throws Exception {
        InputDialogPanel panel = new InputDialogPanel(this, "Storage",  null);
        // Final so the click listener below can capture it; the path is read when the panel is
        // built.
        final File infrastructureDir = ui.getServer().getInfrastructureDir();
        panel.addText("The application's database, log files, temporary files and other internal use files are stored in:");
        // With a local server the path is a clickable link that opens the folder. Otherwise it is
        // shown only as plain text.
        if (ui.isServerLocal()) {
            panel.addComponent(new LinkLabel(infrastructureDir.getPath(), new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Existence is checked at click time, not when the tab is built. A failure to
                    // open the folder goes through error() rather than escaping the listener.
                    if (infrastructureDir.exists() && infrastructureDir.isDirectory()) {
                        try {
                            OsUtil.openFolder(infrastructureDir);
                        } catch (Throwable cause) {
                            error(cause);
                        }
                    } else {
                        ErrorBox.show(ConfigureDialog.this, "Unable to open",
                                "You may not have permissions to view folder: " + infrastructureDir);
                    }
                }
            }));
        } else {
            panel.addText(infrastructureDir.getPath());
        }
        return panel;
    }

    @Override
    protected void okay() {
        try {
            // Each step returns early and leaves the dialog open. Consent is asked only after both
            // tabs validate, and the save runs only after consent.
            if (!siteManagerConfigTab.validateTab()) {
                return;
            }
            if (!webServerConfigTab.validateTab()) {
                return;
            }
            if (!webServerConfigTab.userConsentsToListenAddressChange()) {
                return;
            }
            if (!doUpdate()) {
                // Errors will have been shown to user
                return;
            }
            // Reached only when the server reported success.
            dispose();
        } catch (Throwable e) {
            // Any exception from validation, consent or saving is shown here and the dialog stays
            // open.
            ErrorBox.show(this, e);
        }
    }

    private boolean doUpdate() throws Exception {
        // Both tabs write into the shared settings before the save. If the server rejects them,
        // the local object still holds the new values.
        siteManagerConfigTab.updateSettings(settings);
        webServerConfigTab.updateSettings(settings);
        SettingsValidator.SettingsUpdateReport report = saveChanges();
        // On failure the first validation error's text is shown. If the report carries no error, a
        // generic message is shown instead.
        if (!report.isOk()) {
            UpdateValidationError error = report.getFirstError();
            if (error == null) {
                errorBox(null, "Error",
                        "Sorry - there was a problem saving these settings."
                                + "  If this problem continues please contact your support operator.");
            } else {
                errorBox(null, "Error", error.error);
            }
        }
        return report.isOk();
    }

    @Override
    protected void populateInputPanel(InputDialogPanel panel) {

        // This dialog supplies its content through getInputPanels, so this path throws if it is
        // ever reached.
        throw new UnsupportedOperationException(
                "Shouldn't be calling this - input panel not populated this way in ConfigureDialog");
    }

    private SettingsValidator.SettingsUpdateReport saveChanges() throws Exception {
        // Built modeless and then made modal before showing. setVisible(true) then blocks this
        // caller until the task disposes the dialog.
        final SimpleWaitDialog pleaseWaitDialog =
                new SimpleWaitDialog(this, "Updating settings", false, null, Dialog.ModalityType.MODELESS);
        // Holder for the task's Future: it is filled inside the anonymous listener and read after
        // setVisible returns.
        final AtomicReference<Future<SettingsValidator.SettingsUpdateReport>> reportFuture = new AtomicReference<>();
        pleaseWaitDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Starting the task in windowOpened means the server call begins only once the
                // wait dialog is on screen. It also means the Future is set before the dialog can
                // be disposed.
                reportFuture.set(ui.addLongTask(new Callable<SettingsValidator.SettingsUpdateReport>() {
                    @Override
                    public SettingsValidator.SettingsUpdateReport call() throws Exception {
                        SettingsValidator.SettingsUpdateReport report;
                        try {
                            report = ui.getServer().updateSettings(settings);
                        } finally {
                            // The dispose is posted to the Swing event thread. Because it sits in
                            // finally, the blocking setVisible below returns even when
                            // updateSettings throws.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    pleaseWaitDialog.dispose();
                                }
                            });
                        }
                        return report;
                    }
                }));
            }
        });
        pleaseWaitDialog.setModal(true);
        pleaseWaitDialog.setVisible(true);
        // The inner get() returns the task's report. If the task threw, get() rethrows that
        // exception wrapped in an ExecutionException, which reaches okay()'s catch.
        return reportFuture.get().get();
    }

}
