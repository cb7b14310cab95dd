package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.ui.components.HtmlPane;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CopyrightInfoDialog extends InputDialog {

    private static final long serialVersionUID = -8766289726982877775L;

    public CopyrightInfoDialog(UiFrame owner) {
        super(owner, "Copyright", "Copyright");
        initialise();
    }

    @Override
    protected void populateInputPanel(InputDialogPanel panel) throws Exception {
        HtmlPane htmlPane = new HtmlPane(false);
        JPanel infoPanel = new JPanel(new BorderLayout());
        // A white opaque background behind the HTML pane.
        infoPanel.setBackground(Color.white);
        infoPanel.setOpaque(true);
        htmlPane.setText(Version.getCopyrightNotice(null));
        // Horizontal scrolling is disabled, so the notice is laid out to the pane's width and
        // scrolls vertically only.
        JScrollPane reportScrPane = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Minimum and preferred sizes are both 300x200, so the pane starts at that size.
        reportScrPane.setMinimumSize(new Dimension(300, 200));
        reportScrPane.setPreferredSize(new Dimension(300, 200));
        infoPanel.add(reportScrPane, BorderLayout.CENTER);
        // Weights of 1.0 with BOTH fill let the notice grow with the dialog.
        panel.addComponent(infoPanel, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    }

    @Override
    protected UiButton createOkayButton() {
        return createOkayButton(UiBundle.Key.CloseButtonText);
    }

    @Override
    protected UiButton createCancelButton() {
        // No cancel button is supplied, leaving the relabelled OK button as the only action.
        return null;
    }

    @Override
    protected void okay() throws Exception {
        close(true);
    }


}
