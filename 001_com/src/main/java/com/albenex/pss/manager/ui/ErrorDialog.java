/*
 * An error dialog showing a message and, when detail text is given, an expandable details panel.
 * It can only be created through the static factories, which pick the constructor for the owner's
 * window type and set both texts before initialise() builds the content.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiWindow;
import com.albenex.pss.util.StringUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

public class ErrorDialog extends InputDialog {
    private static final long serialVersionUID = 1L;

    private String errorMessage;
    private String moreDetails;
    private DetailsPanel moreDetailsPanel;

    /**
     * Private so every instance goes through make, which fills the fields before building.
     */
    private ErrorDialog(UiFrame owner, String title) {
        super(owner, title, null);
    }

    private ErrorDialog(UiDialog owner, String title) {
        super(owner, title, null);
    }

    public static ErrorDialog makeForErr(UiWindow owner, String title, String errorMessage, Throwable error) {
        // A null error gives null details, so no details panel is added.
        return make(owner, title, errorMessage, error == null ? null : StringUtil.errorToString(error));
    }

    public static ErrorDialog make(UiWindow owner, String title, String errorMessage, String moreDetails) {
        ErrorDialog ed = null;
        // Any owner that is not a UiDialog is cast to UiFrame. A null owner passes the cast and
        // reaches the UiFrame constructor; other window types throw ClassCastException.
        if (owner instanceof UiDialog) {
            ed = new ErrorDialog((UiDialog) owner, title);
        } else {
            ed = new ErrorDialog((UiFrame) owner, title);
        }
        // Set before initialise() so the text is in place when the content is built.
        ed.errorMessage = errorMessage;
        ed.moreDetails = moreDetails;
        ed.initialise();
        return ed;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Enforces a minimum width of 400 while keeping the computed height. For example, a
        // preferred width of 250 becomes 400, and 520 stays 520.
        return new Dimension(Math.max(400, dim.width), dim.height);
    }

    @Override
    public UiButton createCancelButton() {
        return null;
    }

    @Override
    protected void populateInputPanel(InputDialogPanel panel) {
        // Wrapped as HTML at 100 characters unless the message is already HTML.
        panel.addText(StringUtil.htmlIfNotHtml(errorMessage, 100));
        // The details panel is added only for non-empty text. Its weights of 1.0 with BOTH fill
        // let it take extra space when expanded.
        if (StringUtil.isNotEmpty(moreDetails)) {
            moreDetailsPanel = new DetailsPanel(this, moreDetails);
            panel.addComponent(moreDetailsPanel, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH);
        }

    }

    @Override
    protected void okay() {
        close(true);
    }

}
