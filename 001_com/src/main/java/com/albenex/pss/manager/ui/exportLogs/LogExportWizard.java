/*
 * Runs a two-step Swing wizard that gathers optional notes and then exports log entries into a
 * timestamped zip file on the desktop. When the exporting step is displayed, it disables the
 * buttons, resets the shared status and starts a "logExporter" thread that calls doLogExport and
 * then logExportComplete. doLogExport writes notes, service and ui logs into a temporary folder,
 * zips it and deletes the folder once the zip succeeds. Every progress message goes through
 * logProgress, which can only raise the shared status from OK to WARNINGS to FAILED.
 * logExportComplete then uses invokeAndWait to show the outcome on the event thread and re-enable
 * the Back and Next/Finish buttons.
 */
package com.albenex.pss.manager.ui.exportLogs;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiWizard;
import com.albenex.pss.manager.ui.components.Wizard;
import com.albenex.pss.manager.ui.components.WizardCommentStep;
import com.albenex.pss.manager.ui.components.WizardStep;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This class allows a user to export the application log entries.
 */
public class LogExportWizard extends UiWizard implements Wizard.WizardListener {

    /** The logger. */
    private static final Log LOG = Log.makeLog();

    /**
     * Foreground colour of the result label after a run that ends OK; the next two constants play
     * the same part for WARNINGS and FAILED.
     */
    private static final Color LOG_OK_COLOUR = new Color(48, 128, 48);

    private static final Color LOG_WARN_COLOUR = new Color(128, 48, 48);

    private static final Color LOG_FAIL_COLOUR = new Color(128, 48, 48);

    /**
     * Passed to the exporting step's constructor, next to a null, as the settings step's
     * identifier.
     */
    private static final String SETTINGS_IDENTIFIER = "SETTINGS";

    /**
     * Passed to the settings step's constructor, after a null, as the exporting step's identifier.
     */
    private static final String EXPORTING_IDENTIFIER = "EXPORTING";

    /** The wizard for exporting the logs. */
    private Wizard wizard;

    /** For entering notes. */
    private JTextArea notesField;

    /**
     * Read-only log of the current run: logProgress appends to it, and it is cleared each time the
     * exporting step is displayed.
     */
    private JTextArea progressField;

    /**
     * Severity of a run, lowest first; logProgress raises it but never lowers it.
     */
    private enum Status {
        OK,
        WARNINGS,
        FAILED
    }

    /**
     * Shared by the event thread and the export thread: reset to OK in displayingStep, raised by
     * logProgress and read by logExportComplete.
     */
    private Status status = Status.OK;

    /**
     * Assigned at the start of doLogExport, before the folder is created, so it is set whenever
     * logExportComplete reads it.
     */
    private File zipFile;
    /**
     * Sits under the progress area; only updateResultsLabel and displayingStep change its text.
     */
    private JLabel resultLabel = new JLabel();

    /**
     * Constructs a {@code LogExportWizard} object.
     * @param parentFrame the parent UI frame
     * @throws Exception if the wizard cannot be set up
     */
    public LogExportWizard(UiFrame parentFrame ) throws Exception {
        super(parentFrame);
        // initWizard reads the inherited parentFrame, so it must run after the superclass
        // constructor.
        initWizard();
    }

    /**
     * Starts the wizard.
     * @param owner the parent frame
     */
    public static void start(UiFrame owner) {
        // Any failure in building or showing the wizard goes to the owner's UI error handler and
        // is not thrown to the caller.
        try {
            LogExportWizard wiz = new LogExportWizard(owner);
            wiz.show();
        } catch (Throwable t) {
            owner.getUi().error(t);
        }
    }

    /**
     * Shows the wizard.
     */
    public Wizard.WizardResult show() {
        // Hands back the result of the underlying Wizard's show call.
        return wizard.show();
    }

    /**
     * Sets up and initialises the wizard.
     * @throws Exception if the wizard cannot be set up
     */
    private void initWizard() throws Exception  {
        // The wizard must exist before the step factories run, because both of them call
        // wizard.getDialog().
        wizard = new Wizard(parentFrame, "Export Logs Wizard");

        WizardStep settingsStep = wizard.addStep(makeSettingsStep());
        WizardStep exportingStep = wizard.addStep(makeExportingStep());

        // Register back and next steps
        WizardStep[] steps = { settingsStep, exportingStep };
        // Links each step to its neighbours; with two steps, step 0 gets back null and next
        // steps[1], and step 1 gets back steps[0] and next "WIZARD_FINISH".
        for (int s = 0; s < steps.length; ++s) {
            WizardStep step = steps[s];
            step.setBackIdentifier(s == 0 ? null : steps[s - 1].getIdentifier());
            step.setNextIdentifier(s == steps.length - 1 ? 
                    "WIZARD_FINISH" : steps[s + 1].getIdentifier());
        }

        // Jump to first step
        wizard.setCurrentStep(steps[0].getIdentifier());
        // Registers this class for aboutToLeaveStep and wizardClosed callbacks.
        wizard.addListener(this);
    }

    /**
     * Creates the first step of the wizard.
     * @return the {@code WizardStep} object that represents this step
     */
    private WizardStep makeSettingsStep() {
        // The export thread reads this field's text when the exporting step starts.
        notesField = new JTextArea(5, 30);
        notesField.setLineWrap(true);
        notesField.setWrapStyleWord(true);
        JScrollPane notesSp = new JScrollPane(notesField,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JLabel notesLabel = new JLabel("Additional notes (optional)");

        Container box = new JPanel(new BorderLayout());
        box.add(notesLabel, BorderLayout.NORTH);
        box.add(notesSp, BorderLayout.CENTER);
        // Leaves a 20-pixel gap under the notes area.
        box.add(Box.createVerticalStrut(20), BorderLayout.SOUTH);

        WizardStep settingsStep = new WizardCommentStep(wizard.getDialog(),
                "Export Log files",
                StringUtil.html("You can export the application log files, which will be saved as a zip file on your desktop.", 70),
                box, null, EXPORTING_IDENTIFIER) {
            @Override
            public void displayingStep() {
                // Puts the cursor in the notes area so the user can type straight away.
                notesField.grabFocus();
            }
        };
        return settingsStep;
    }

    /**
     * <p>
     * Creates the exporting step.
     * </p>
     * <p>
     * The exporting step takes no input; it runs the log export in the
     * background and reports on its progress.
     * </p>
     * @return the {@code WizardStep} object that represents this step
     * 
     */
    private WizardStep makeExportingStep()  {
        progressField = new JTextArea(10, 30);
        progressField.setLineWrap(true);
        progressField.setWrapStyleWord(true);
        // Only logProgress writes here, so the user cannot edit it.
        progressField.setEditable(false);
        JScrollPane progressSp = new JScrollPane(progressField,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Starts the result label empty before any run.
        updateResultsLabel(null);

        Container box = new JPanel(new BorderLayout());
        box.add(new JLabel("Progress:"), BorderLayout.NORTH);
        box.add(progressSp, BorderLayout.CENTER);
        box.add(resultLabel, BorderLayout.SOUTH);

        WizardStep exportingStep = new WizardCommentStep(wizard.getDialog(),
                "Exporting log files...",
                StringUtil.html( Brand.getManagerName() +
                        " is now exporting the log files and saving them as a zip file on your desktop.", 70),
                box, SETTINGS_IDENTIFIER, null) {
            @Override
            public void displayingStep() {
                // Disable buttons while the export runs
                getWizard().setCancelButtonEnabled(false);
                getWizard().setBackButtonEnabled(false);
                getWizard().setNextFinishButtonEnabled(false);
                // A repeat visit through Back must start from OK, because logProgress can never
                // lower the status.
                status = Status.OK;
                progressField.setText("");
                resultLabel.setText("");
                // The export runs off the event thread so the dialog keeps painting; completion
                // handling runs on the same thread, only after doLogExport returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doLogExport(notesField.getText());
                        logExportComplete();
                    }
                }, "logExporter").start();
            }
        };
        return exportingStep;
    }

    /**
     * Adds the message to the progress list of the wizard.
     * 
     * @param status the status
     * @param msg the message text
     * @param args the arguments for the message text
     */
    private void logProgress(Status status, String msg, Object... args) {
        // The message is used as a String.format pattern with the given arguments.
        msg = String.format(msg, args);

        String logMessage;
        // FAILED always wins; WARNINGS only replaces OK, so warn-then-fail ends FAILED and
        // fail-then-warn stays FAILED.
        if (status == Status.FAILED) {
            logMessage = "FAIL: " + msg;
            this.status = Status.FAILED;
            LOG.error(logMessage);
        } else if (status == Status.WARNINGS) {
            if (this.status == Status.OK) {
                this.status = Status.WARNINGS;
            }
            logMessage = "WARN: " + msg;
            LOG.warn(logMessage);
        } else {
            logMessage = msg;
            // OK messages are logged at info level and leave the status unchanged.
            LOG.info(logMessage);
        }

        progressField.append(logMessage);
        progressField.append("\n");
        // Moves the caret to the end so the scroll pane follows the newest line.
        progressField.setCaretPosition(progressField.getDocument().getLength());
    }

    /**
     * Handles the completion of the log export.
     */
    private void logExportComplete() {
        try {
            // The summary is logged with the current status, so the status does not change; an OK
            // run gets no summary line, and the leading newline goes after the "FAIL: " or "WARN:
            // " prefix.
            if (status == Status.FAILED) {
                logProgress(status, "\nThe log export failed.");
            } else if (status == Status.WARNINGS) {
                logProgress(status, "\nThe log export succeeded, but with warnings.");
            }

            // invokeAndWait blocks the export thread until the modal message dialog is dismissed
            // and the buttons are re-enabled on the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    updateResultsLabel(status);
                    switch (status) {
                    case OK:
                        // Only the zip's file name is shown, not its folder.
                        JOptionPane.showMessageDialog(wizard.getDialog(),
                                "The logs have been successfully exported to a zip file on your desktop:\n\n" + zipFile.getName(),
                                "Export logs", JOptionPane.INFORMATION_MESSAGE);
                        break;

                    case WARNINGS:
                        JOptionPane.showMessageDialog(wizard.getDialog(),
                                "The logs have been exported - with warnings - to a zip file on your desktop:\n\n" + zipFile.getName(),
                                "Export logs - warning", JOptionPane.WARNING_MESSAGE);
                        break;

                    case FAILED:
                        JOptionPane.showMessageDialog(wizard.getDialog(),
                                "Sorry - the log files could not be exported at this time.",
                                "Export log entries failed", JOptionPane.ERROR_MESSAGE);
                        break;
                    }

                    wizard.setBackButtonEnabled(true);
                    wizard.setNextFinishButtonEnabled(true);
                }
            });
        } catch (Throwable t) {
            LOG.error(t, "Error handling logExportComplete event");
        }
    }

    /**
     * A null status clears the text; any other value sets the matching colour and sentence.
     */
    private void updateResultsLabel(Status status) {
        if (status == null) {
            resultLabel.setText("");
        } else {
            switch (status) {
            case OK:
                resultLabel.setForeground(LOG_OK_COLOUR);
                resultLabel.setText("The task completed successfully.");
                break;
            case WARNINGS:
                resultLabel.setForeground(LOG_WARN_COLOUR);
                resultLabel.setText("The task completed, but with warnings.");
                break;
            case FAILED:
                resultLabel.setForeground(LOG_FAIL_COLOUR);
                resultLabel.setText("The task failed.");
                break;
            default:
                LOG.error("Unsupported status " + status);
                resultLabel.setText("");
                break;
            }
        }
    }

    /**
     * This method exports the log entries and saves them as a zip file
     * on the user's desktop.
     * 
     * @param notes the information that the user has provided, if any
     */
    private void doLogExport(String notes) {

        // The timestamp goes down to the second, so two exports in the same second produce the
        // same folder name; mkdirs then returns false and the run fails.
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

        File rootFolder = OsUtil.getDesktopFolder();
        File logFolder = new File(rootFolder, "pss_logs_" + df.format(new Date()));
        // The zip sits beside the temporary folder and is named after it plus ".zip".
        zipFile = new File(rootFolder, logFolder.getName() + ".zip");
        boolean zippedOk = false;
        // If the folder cannot be made, nothing is written, zippedOk stays false and the run is
        // marked FAILED.
        if (!logFolder.mkdirs()) {
            LOG.error("Can't create export log entries folder: %s", logFolder.getAbsolutePath());
            logProgress(Status.FAILED, "Sorry - I cannot create a temporary file to hold the exported log entries.");
        } else {

            try  {

                logProgress(Status.OK, "Writing out notes...");
                // try-with-resources closes the writer; a failure here is only a warning, and the
                // export continues.
                try (PrintWriter pw = new PrintWriter(new File(logFolder, "notes.txt"))) {
                    pw.println("NOTES:");
                    // When notes are empty, the "(no notes)" fallback is passed to
                    // StringUtil.defaultIfEmpty.
                    pw.println(StringUtil.defaultIfEmpty(notes, "(no notes)"));
                } catch (Throwable t) {
                    LOG.error(t, "Error writing out notes to log folder");
                    logProgress(Status.WARNINGS, "There was a problem writing out the notes.");
                }

                // The wait cursor is set only on this path; the finally block puts the default
                // cursor back even after an exception.
                wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                logProgress(Status.OK, "Exporting service log entries...");
                File serverLogFile = new File(logFolder, "service.log");
                try (FileOutputStream fileOutputStream = new FileOutputStream(serverLogFile)) {
                    PssServerSession session = ui.getServer();
                    // With a valid session, the service logs are copied from a server resource
                    // named "service-logs" and the resource is deleted afterwards; otherwise the
                    // local service log entries are written instead.
                    if (session.checkIfStillValid()) {
                        ServiceResource.ServiceLogResource serviceResource = ui.getServer().createServiceLogResource("service-logs");
                        serviceResource.transfer(ui.getServer(), fileOutputStream);
                        ui.getServer().deleteServiceResource(serviceResource);

                        fileOutputStream.flush();
                    } else {
                        // If we can't talk to the service, let's at least export out the local logs
                        ui.getServiceLogEntries(fileOutputStream);
                        fileOutputStream.flush();
                    }

                } catch (Throwable t) {
                    LOG.error(t, "Error writing out server logs to file: %s",
                            serverLogFile.getAbsolutePath());
                    logProgress(Status.WARNINGS, "There was a problem exporting the service log entries.");
                }

                logProgress(Status.OK, "Exporting ui log entries");
                File uiLogFile = new File(logFolder, "ui.log");
                // The ui log entries are written as one UTF-8 string; a failure is only a warning.
                try (Writer fwriter = IoUtil.utf8Writer(uiLogFile)) {
                    String uiLogEntries = ui.getUiLogEntries();
                    fwriter.append(uiLogEntries);
                    fwriter.flush();
                } catch (Throwable t) {
                    LOG.error(t, "Error writing out ui logs to file: %s", uiLogFile.getAbsolutePath());
                    logProgress(Status.WARNINGS, "There was a problem exporting the ui log entries.");
                }


                logProgress(Status.OK, "Zipping logged entries to file: %s", zipFile.getAbsolutePath());

                // Only zipping can mark the run FAILED inside this block: a false return and an
                // exception are reported the same way.
                try {
                    zippedOk = FileUtil.zipFolder(logFolder, zipFile);
                    if (!zippedOk) {
                        logProgress(Status.FAILED, "There was a problem zipping the log folders.");
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error zipping logs folder: %s", logFolder.getPath());
                    logProgress(Status.FAILED, "There was a problem zipping the log folders.");
                }

                // The temporary folder is deleted only after a successful zip, so a failed run
                // leaves it on the desktop; a failed delete is logged but does not change the
                // status.
                if (zippedOk) {
                    // Delete the temporary folder
                    boolean deletedOk = IoUtil.deleteDir(logFolder);
                    if (deletedOk) {
                        LOG.info("The temporary folder %s was deleted successfully", logFolder.getAbsolutePath());
                    } else {
                        LOG.warn("The deletion of the temporary folder %s was failed", logFolder.getAbsolutePath());
                    }
                } else {
                    LOG.warn ("Something went wrong with the zipping");
                }

            } catch (Throwable t) {
                // Catches anything the inner handlers did not, such as a failure fetching the
                // server session, and marks the run FAILED.
                LOG.error(t, "Error exporting logs");
                logProgress(Status.FAILED, "There was a problem exporting the log entries.");
            } finally {
                wizard.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

        }

    }

    /**
     * Always returns true, so the user can leave any step without checks.
     */
    @Override
    public boolean aboutToLeaveStep(WizardStep step) {
        return true;
    }

    @Override
    public void wizardClosed(Wizard.WizardResult result) {
        // Do nothing
    }
}
