/*
 * A home panel with one large button that opens the server's main web address in a browser. The
 * button starts disabled and is enabled only when logicInitComplete is called. Browser failures
 * get a specific message, and any other failure is passed to ui.error.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiFramePanel;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JPanel;

public class HomePanel extends UiFramePanel {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = Log.makeLog();

    private UiButton launchWebButton;

    public HomePanel(UiFrame parentFrame, int listSize) {
        super(parentFrame, new BorderLayout());
        add(getLaunchWebPanel(listSize), BorderLayout.CENTER);
    }

    private Component getLaunchWebPanel(int listSize) {
        // GridBagLayout with one component and default constraints keeps the button centred at its
        // preferred 300x100.
        JPanel panel = new JPanel(new GridBagLayout());
        launchWebButton = new UiButton(this, "Launch " + Brand.getManagerName() + " web");
        launchWebButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchWebSite();
            }
        });
        launchWebButton.setMinimumSize(new Dimension(300, 100));
        launchWebButton.setPreferredSize(new Dimension(300, 100));
        // Stays disabled until logicInitComplete runs.
        launchWebButton.setEnabled(false);
        panel.add(launchWebButton);
        return panel;
    }

    protected void launchWebSite() {
        try {
            String uriStr = ui.getServer().getMainWebUri();
            // A null or empty address ends the click silently.
            if (StringUtil.isEmpty(uriStr)) {
                return;
            }
            // A malformed address makes URI.create throw IllegalArgumentException. The outer catch
            // handles it, not the browser error box.
            final URI uri = URI.create(uriStr);
            try {
                LOG.info("Launching browser for URI: %s", uri);
                OsUtil.openBrowser(uri);
            } catch (IOException e) {
                ui.errorBox("Browser error", "Unable to open web browser for " + uri);
            }
        } catch (Throwable e) {
            ui.error(e);
        }
    }

    public void logicInitComplete() {
        // Enables the launch button; it must be called after construction, since the button is
        // created there.
        launchWebButton.setEnabled(true);
    }

}
