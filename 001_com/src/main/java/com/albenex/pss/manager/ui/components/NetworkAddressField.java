package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.util.DataUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *         A generic control for specifying a hostname/IP address and a port.
 */
public class NetworkAddressField extends UiJComponent implements UiUpdateable, DocumentListener {

  private static final long serialVersionUID = 1L;
  
  private static final int MAX_PORT_LENGTH = 5;

  private boolean allowEmptyHost = false;
  
  private JLabel hostLabel;
  protected JTextField hostTextField;

  private UiLabel portLabel;
  protected JTextField portTextField;

  private UiLabel sslLabel;
  protected JCheckBox sslField;

  public NetworkAddressField(UiComponent parent, Integer ipAddress, int port) {
    this(parent, parseIpAddressToString(ipAddress), port, null);
  }
  
  public NetworkAddressField(UiComponent parent, String host, int port, Boolean sslMode) {
    super(parent);
    setLayout(new GridBagLayout());
    addHost(host);
    portTextField = RestrictedTextField.positiveIntegerField(port  <= 0 ? "" : ""+port, 4, MAX_PORT_LENGTH);
    portLabel = new UiLabel(this, UiBundle.Key.NetworkAddressFieldPortLabel);
    portLabel.setLabelFor(portTextField);
    add(portLabel);
    add(portTextField);
    portTextField.getDocument().addDocumentListener(this);

    if (sslMode != null) {
      sslField = new JCheckBox("", sslMode);
      sslLabel = new UiLabel(this, UiBundle.Key.NetworkAddressFieldSslLabel);
      sslLabel.setLabelFor(sslField);
      add(sslLabel);
      add(sslField);
      sslField.addActionListener((e) -> sslChanged(sslField.isSelected()));
    }
  }

  public NetworkAddressField(UiComponent parent, ServerAddress address) {
    this(parent, address.host, address.port, address.useSsl);
  }
  
  public NetworkAddressField(UiComponent parent, Integer ipAddress) {
    super(parent);
    setLayout(new GridBagLayout());
    addHost(parseIpAddressToString(ipAddress));
  }

  public JLabel getHostLabel() {
    return hostLabel;
  }
  
  public JTextField getHostTextField() {
    return hostTextField;
  }
  
  public UiLabel getPortLabel() {
    return portLabel;
  }
  
  public JTextField getPortField() {
    return portTextField;
  }
  
  public UiLabel getSslLabel() {
    return sslLabel;
  }
  
  public JCheckBox getSslField() {
    return sslField;
  }

  public NetworkAddressField updateSettings(String host, Integer port, boolean useSsl) {
    hostTextField.setText(host);
    portTextField.setText(port != null ? port.toString() : "");
    sslField.setSelected(useSsl);
    return this;
  }
  
  public void setHostLabel(String label) {
    hostLabel.setText(StringUtil.defaultIfEmpty(label, "") + " ");
    hostLabel.setVisible(StringUtil.isEmpty(label) == false);
    validate();
  }
  
  public void setAllowEmptyHost(boolean allowEmptyHost) {
    this.allowEmptyHost = allowEmptyHost;
  }
  
  private void addHost(String host) {
    if (StringUtil.isEmpty(host)) {
      host = "";
    }
    hostTextField = new JTextField(host, 20);
    hostLabel = new JLabel("");
    hostLabel.setLabelFor(hostTextField);
    hostLabel.setVisible(false);
    add(hostLabel);
    add(hostTextField);
    hostTextField.getDocument().addDocumentListener(this);
  }
  
  @Override
  public void update() {
    if (portLabel != null) {
      portLabel.update();
    }
    
    if (sslLabel != null) {
      sslLabel.update();
    }
  }

  public boolean hasPortField() {
    return portTextField != null;
  }

  public boolean hasSslField() {
    return sslField != null;
  }

  public boolean isHostSet() {
    return StringUtil.isNotEmpty(getHost());
  }
  
  public String getHost() {
    return StringUtil.trimToEmpty(hostTextField.getText());
  }
  
  public boolean isValidIpAddress() {
    return isHostSet() && Ipv4Util.isIPv4Address(getHost());
  }
  
  public String getPortString() {
    return portTextField.getText();
  }

  public boolean isValidPort() {
    assert portTextField != null;
    return StringUtil.isInteger(portTextField.getText());
  }

  public int getPort() {
    String ps = getPortString();
    return StringUtil.isEmpty(ps) ? 0 : Integer.parseInt(ps);
  }

  public boolean isSslSelected() {
    assert sslField != null;
    return sslField.isSelected();
  }

  public void setSslSelected(boolean enable) {
    sslField.setSelected(enable);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (Component comp : getComponents()) {
      comp.setEnabled(enabled);
    }
  }
  
  public Integer getIpAddressAsInteger() {
    if (isValidIpAddress()) {
      // Be sure to only convert to an integer if it's an IP address!
      return DataUtil.parseIpAddressToInt(getHost());
    } else {
      return null;
    }
  }

  public static String parseIpAddressToString(Integer ipAddress) {
    return ipAddress == null ? null : DataUtil.parseIpAddressToString(ipAddress);
  }
  
  public boolean validateField() {
    return (allowEmptyHost || isHostSet()) && (!hasPortField() || isValidPort());
  }
  
  public ServerAddress getAsServerAddress() {
    return new ServerAddress(getHost(), getPort(), sslField != null && isSslSelected());
  }

  protected void sslChanged(boolean newState) {
    int port = getPort();
    if (port == UriUtil.getDefaultHttpPort(!newState)) {
      portTextField.setText("" + UriUtil.getDefaultHttpPort(newState));
    }
    fireChangeEvent();
  }
  
  public void addChangeListener(ChangeListener listener) {
    listenerList.add(ChangeListener.class, listener);
  }

  public void removeChangeListener(ChangeListener listener) {
    listenerList.remove(ChangeListener.class, listener);
  }

  private void fireChangeEvent() {
    Object[] listeners = listenerList.getListenerList();
    ChangeEvent ev = new ChangeEvent(this);
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ChangeListener.class) {
        ((ChangeListener) listeners[i + 1]).stateChanged(ev);
      }
    }

  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    fireChangeEvent();
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    fireChangeEvent();
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    fireChangeEvent();
  }

}
