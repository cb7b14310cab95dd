/*
 * Shows each active filespace with its path and live status, and rechecks them all when the dialog
 * opens. The constructor keeps only filespaces that are not deleted and are active, dropping the
 * BACKUPS category unless backup mode is ENABLED. It then sizes the per-row arrays and builds the
 * panel. Each Check press, or the initial sweep, goes through checkFileSpacePressed, which hands a
 * RunAfterCheck for that row to ui.checkFileSpace. A shared counter of checks in flight keeps
 * Close disabled until every started check has reported back.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BrokenFilespacesDialog extends InputDialog {
	private static final long serialVersionUID = 5201258065452746165L;
	private static final String WHAT_TO_DO_NEXT =
			"<html><p>If you are using external storage, check that it is connected and powered on. If the problem persists,<br/> try rebooting your system.</p></html>";
	
	private List<FileSpace> activeFilespaces;
	private JTextField[] statusFields;
	private JButton[] checkButtons;
	private JLabel warningTextField;
	/**
	 * Number of checks started but not yet reported. Example: the initial sweep over 3 filespaces
	 * raises it to 3, and Close comes back only after the third callback brings it to 0.
	 */
	private int cntCheckingFs = 0;

	public BrokenFilespacesDialog(UiFrame owner) throws Exception {
		super(owner, "Broken Filespaces", null);
		activeFilespaces = new ArrayList<>();
		AdminAppSettings settings = this.ui.getServer().getSettings();
		Settings.BackupMode backupMode = settings.getBackupMode();
		boolean backupEnabled = backupMode == Settings.BackupMode.ENABLED;
		List<FileSpace> fileSpaces = this.ui.getServer().getFileSpaces().getFileSpaces();
		for (FileSpace fs : fileSpaces) {
			if (!fs.isDeleted() && fs.isActive()) {
				if (backupEnabled || fs.getCategory() != Filesystem.FileSpaceCategory.BACKUPS) {
					activeFilespaces.add(fs);
				}
			}
		}
		// Sized to the filtered list, so row index i in these arrays, in CheckListener and in
		// RunAfterCheck always means activeFilespaces.get(i).
		statusFields = new JTextField[activeFilespaces.size()];
		checkButtons = new JButton[activeFilespaces.size()];
		warningTextField = new JLabel(WHAT_TO_DO_NEXT, UiIcons.ICON_WARNING, JLabel.LEADING);
		initialise();
		// Runs after initialise() so that the buttons and status fields it disables and rewrites
		// already exist.
		checkAllFileSpaces();
	}
	
	private void checkAllFileSpaces() {
		for (int i = 0; i < checkButtons.length; i++) {
			checkFileSpacePressed(i);
		}
	}
	
	@Override
	protected void populateInputPanel(InputDialogPanel panel) throws Exception {
		panel.addVerticalGap();
		int i = 0;
		for (FileSpace fs : activeFilespaces) {
			String name = fs.getName();
			String path = fs.getPath();
			JTextField pathField = new JTextField(path, 50);
			pathField.setToolTipText(path);
			pathField.setEditable(false);
			// Shows the stored status until the first check finishes and overwrites it.
			statusFields[i] = new JTextField(fs.getStatus().toString(), 50);
			statusFields[i].setEditable(false);
			checkButtons[i] = new JButton("Check");
			checkButtons[i].addActionListener(new CheckListener(i));
			panel.addInput(name, pathField);
			panel.addInput("Status", statusFields[i], checkButtons[i]);
			panel.addVerticalGap();
			i++;
		}
		panel.addComponent(warningTextField);
	}

	class CheckListener implements ActionListener {
		private int index;
		
		public CheckListener(int index) {
			this.index = index;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			checkFileSpacePressed(index);
		}
	}
	
	/**
	 * Locks the row and Close, then counts the check before starting it, so a callback can never
	 * take the counter below the number still pending.
	 */
	private void checkFileSpacePressed(int index) {
		cntCheckingFs++;
		okButton.setEnabled(false);
		checkButtons[index].setEnabled(false);
		statusFields[index].setText("Checking...");
		// Clears any earlier failure tooltip; RunAfterCheck sets a new one only if the status is
		// still not OK.
		statusFields[index].setToolTipText(null);
		this.ui.checkFileSpace(activeFilespaces.get(index), false, false, new RunAfterCheck(index));
	}

	class RunAfterCheck implements Runnable {
		int index;
		
		public RunAfterCheck(int index) {
			this.index = index;
		}

		@Override
		public void run() {			
			cntCheckingFs--;
			assert cntCheckingFs >= 0;
			if (cntCheckingFs == 0) {
				okButton.setEnabled(true);
			}
			checkButtons[index].setEnabled(true);
			FileSpace fs = activeFilespaces.get(index);
			FileSpaceStatus status = fs.getStatus();
			ValidationResult validationResult = fs.getValidationResult();
			String statusMessage = status.toString();
			// The validation message is appended only for statuses other than sOK and sOK_NEW, so
			// healthy rows show just their status and get no tooltip.
			if ((validationResult != null) && (status != FileSpaceStatus.sOK) &&
                    (status != FileSpaceStatus.sOK_NEW)) {
				statusMessage += ": " + validationResult.getResultMessage();
				statusFields[index].setToolTipText(statusMessage);
			}
			statusFields[index].setText(statusMessage);
			// Scrolls the field back to the start so a long failure message shows its beginning.
			statusFields[index].setCaretPosition(0);
			// The "what to do next" hint follows the server's frozen state after each check, shown
			// while frozen and hidden otherwise.
			if (ui.isServerFrozen() && !warningTextField.isVisible()) {
				warningTextField.setVisible(true);
			} else if (!ui.isServerFrozen() && warningTextField.isVisible()) {
				warningTextField.setVisible(false);
			}
		}
	}

	@Override
	protected UiButton createOkayButton() {
		UiButton button = super.createOkayButton();
		button.setText("Close");
		return button;
	}
	
	@Override
	protected UiButton createCancelButton() {
		// No cancel button, so the renamed Close button is the only way out.
		return null;
	}
	
	@Override
	protected void okay() throws Exception {
		close(true);
	}
}
