/*
 * Collects the four filespace directories (footage, exports, backups and reports) into the
 * FileSpaceInitSettings the caller passes in. Each text field is prefilled from the settings' path
 * map, and when the server is local a Browse button sits beside each field. On OK every field is
 * validated, and only when all four pass are the texts written back into that same map and the
 * dialog closed. Callers should check wasCancelled before calling getFileSpaceInitSettings, which
 * asserts the dialog was confirmed.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class InitFilespaceDirsDialog
extends InputDialog
implements ActionListener {
    private static final long                          serialVersionUID = 1L;

    private LogicImpl.FileSpaceInitSettings             fsSettings;

    private JTextField                                 footageDirField;
    private JTextField                                 exportDirField;
    private JTextField                                 backupDirField;
    private JTextField                                 reportDirField;
    private JButton                                    footageBrowseButton;
    private JButton                                    exportBrowseButton;
    private JButton                                    backupBrowseButton;
    private JButton                                    reportBrowseButton;

    /**
     * Starts true, so closing the dialog any way other than a successful okay() reports a
     * cancellation; only okay() clears it, and only after all validation has passed.
     */
    private boolean wasCancelled = true;

    public InitFilespaceDirsDialog(UiFrame owner, LogicImpl.FileSpaceInitSettings fsSettings)
    throws Exception {
        super(owner, "Configure Filespace directories", null);
        // Stored before initialise(), because populateInputPanel dereferences fsSettings to
        // prefill the fields.
        this.fsSettings = fsSettings;
        initialise();
    }

    public boolean wasCancelled() {
        return wasCancelled;
    }

    public LogicImpl.FileSpaceInitSettings getFileSpaceInitSettings() {
        // The assert only runs when assertions are enabled. Without them a cancelled dialog still
        // returns the settings, and their map holds the caller's original paths, since okay() is
        // the only place that writes to it.
        assert !wasCancelled;
        return fsSettings;
    }

    @Override
    protected void populateInputPanel(InputDialogPanel panel) {
        // filespace path(s)
        this.footageDirField = new JTextField(fsSettings.paths.get(FileSpaceCategory.FOOTAGE), 35);
        // Each field starts with the current path for its category at 35 columns wide. A category
        // absent from the map yields null, which JTextField shows as empty text.
        this.exportDirField = new JTextField(fsSettings.paths.get(FileSpaceCategory.EXPORTS), 35);
        this.backupDirField = new JTextField(fsSettings.paths.get(FileSpaceCategory.BACKUPS), 35);
        this.reportDirField = new JTextField(fsSettings.paths.get(FileSpaceCategory.REPORTS), 35);

        if (ui.isServerLocal()) {
            // running locally, we can give the user a Browse button to find their path(s)
            footageBrowseButton = new JButton("Browse...");
            // The dialog itself is the listener for all four buttons, so actionPerformed has to
            // tell them apart by identity. When the server is not local, these button fields stay
            // null.
            footageBrowseButton.addActionListener(this);
            exportBrowseButton = new JButton("Browse...");
            exportBrowseButton.addActionListener(this);
            backupBrowseButton = new JButton("Browse...");
            backupBrowseButton.addActionListener(this);
            reportBrowseButton = new JButton("Browse...");
            reportBrowseButton.addActionListener(this);
        }

        // filespace path(s)
        panel.addText(StringUtil.html(
            "Where you would like to store your footage, exports and other files?",
            100));
        panel.addGap();

        // main path
        InputDialogPanel footagePanel = new InputDialogPanel(this, null, "Footage");
        footagePanel.addText(StringUtil.html(
            "Please choose a directory for the storage of video footage.  " +
            "This is your primary footage space, but you can add others.",
            100));
        footagePanel.addGap();
        footagePanel.addInput("Footage", footageDirField, footageBrowseButton);
        footagePanel.addGap();
        panel.addComponent(footagePanel, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH);

        // other paths
        InputDialogPanel otherPanel = new InputDialogPanel(this, null, "Other directories");
        otherPanel.addText("Please enter the directories for other files:");
        otherPanel.addInput("Exports", exportDirField, exportBrowseButton);
        otherPanel.addInput("Backups", backupDirField, backupBrowseButton);
        otherPanel.addInput("Reports", reportDirField, reportBrowseButton);
        otherPanel.addGap();
        panel.addComponent(otherPanel, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH);

        panel.addVerticalFiller();
    }

    @Override
    protected void okay() {
        // validation
        if (!validate(null, footageDirField, false, "Footage directory"))
            return;
        // Fields are checked in screen order and the method returns at the first failure, so an
        // empty footage directory is reported before any problem in the other three.
        if (!validate(null, exportDirField, false, "Exports directory"))
            return;
        if (!validate(null, backupDirField, false, "Backups directory"))
            return;
        if (!validate(null, reportDirField, false, "Reports directory"))
            return;

        // update data structures
        wasCancelled = false;
        // Writes into the caller's own map in place, so the object handed to the constructor
        // already holds the new paths even before getFileSpaceInitSettings is called.
        fsSettings.paths.put(FileSpaceCategory.FOOTAGE, footageDirField.getText());
        fsSettings.paths.put(FileSpaceCategory.EXPORTS, exportDirField.getText());
        fsSettings.paths.put(FileSpaceCategory.BACKUPS, backupDirField.getText());
        fsSettings.paths.put(FileSpaceCategory.REPORTS, reportDirField.getText());

        // shut the dialog down
        close(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src instanceof JTextField) {
            // open a JFileChooser starting at this field's path
            JTextField field = (JTextField)src;
            String path = field.getText();
            JFileChooser chooser = new JFileChooser(path);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int retVal = chooser.showOpenDialog(getOwner());

            // if we selected a directory
            if (retVal == JFileChooser.APPROVE_OPTION) {
                // set the text of the field to the absolute path of the file we selected
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        } else if (src instanceof JButton) {
            // Reference comparison picks which text field receives the result. Each browse starts
            // from that field's current text and is limited to selecting directories, and whatever
            // browse returns replaces the field's text.
            if (src == footageBrowseButton) {
                // footage directory
                footageDirField.setText(browse("Path to File Space", null, footageDirField.getText(), JFileChooser.DIRECTORIES_ONLY));
            } else if (src == exportBrowseButton) {
                // export directory
                exportDirField.setText(browse("Export folder", null, exportDirField.getText(), JFileChooser.DIRECTORIES_ONLY));
            } else if (src == backupBrowseButton) {
                // backup directory
                backupDirField.setText(browse("Backups folder", null, backupDirField.getText(), JFileChooser.DIRECTORIES_ONLY));
            } else if (src == reportBrowseButton) {
                // report directory
                reportDirField.setText(browse("Report folder", null, reportDirField.getText(), JFileChooser.DIRECTORIES_ONLY));
            }
        }
    }
}
