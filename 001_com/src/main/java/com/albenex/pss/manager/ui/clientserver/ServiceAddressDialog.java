/*
 * Asks the user for a service host, port and SSL choice, and returns the result as a
 * ServerAddress. okay() checks the field: valid input builds the address and closes the dialog
 * with true, while invalid input shows an error box and leaves the dialog open. getServerAddress()
 * returns null until okay() has accepted a valid address.
 */
package com.albenex.pss.manager.ui.clientserver;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.service.RmiSettings;

public class ServiceAddressDialog extends InputDialog {

    private static final long serialVersionUID = 1L;

    private NetworkAddressField addressField;
    private ServerAddress serverAddress;

    public ServiceAddressDialog(UiDialog owner) {
        super(owner, "Server address", null);
        initialise();
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    @Override
    protected void populateInputPanel(InputDialogPanel mainPanel) {
        // The field starts with an empty host and the default service port filled in.
        addressField = new NetworkAddressField(mainPanel, "", RmiSettings.DEFAULT_PSS_SERVICE_PORT, false);
        mainPanel.addInput("Address", addressField);
    }

    @Override
    protected void okay() {
        if (addressField.validateField()) {
            // The first ServerAddress argument is passed as null, and the host, port and SSL flag
            // are read from the field.
            serverAddress = new ServerAddress(null, addressField.getHost(), addressField.getPort(),
                    addressField.isSslSelected());
            close(true);
        } else {
            errorBox(null, "Service address", "Please enter a valid service address (hostname or ip address) and port number");
        }
    }
}
