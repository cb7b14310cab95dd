/*
 * Keeps a typed InputDialog reference alongside passing it to the base panel, so subclasses and
 * callers can reach the dialog through getInputDialog.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.ui.InputDialog;

public class InputDialogPanel2 extends InputDialogPanel {
    
private static final long serialVersionUID = 1L;

protected final InputDialog inputDialog;

public InputDialogPanel2(InputDialog inputDialog, String tabName, String title) {
    super(inputDialog, tabName, title);
    this.inputDialog = inputDialog;
}

public InputDialog getInputDialog() {
    return inputDialog;
}

}
