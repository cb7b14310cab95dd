package com.albenex.pss.manager.ui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class SimpleWaitDialog
  extends JDialog {

  private static final long serialVersionUID = -590772264139081865L;

  private JProgressBar progressBar;
  private JLabel label;
  private String connectionInfo;
  
  private boolean cancel; // Cancel button?
  private boolean closeable; // e.g. Close button?

  private ActionListener cancelActionListener;

  public SimpleWaitDialog(JFrame parent,
                          String title,
                          boolean modal,
                          WindowListener listener,
                          ModalityType modalityType,
                          String connectionInfo,
                          boolean cancel,
                          ActionListener cancelActionListener,
                          boolean closeable) {
    super(parent, title, modal);
    this.connectionInfo = connectionInfo;
    this.cancel = cancel;
    this.closeable = closeable;
    assert !cancel || cancelActionListener != null;
    this.cancelActionListener = cancelActionListener;
    initialiseUi(listener, modalityType);
  }

  public SimpleWaitDialog(JFrame parent,
                          String title,
                          boolean modal,
                          WindowListener listener,
                          ModalityType modalityType,
                          String connectionInfo,
                          boolean cancel,
                          ActionListener cancelActionListener) {
    this(parent, title, modal, listener, modalityType, connectionInfo, cancel, cancelActionListener, false);
  }
  
  public SimpleWaitDialog(JFrame parent,
                          String title,
                          boolean modal,
                          WindowListener listener,
                          ModalityType modalityType) {
    this(parent, title, modal, listener, modalityType, null, false, null);
  }
  

  public SimpleWaitDialog(JDialog parent,
                          String title,
                          boolean modal,
                          WindowListener listener,
                          ModalityType modalityType) {
    super(parent, title, modal);
    initialiseUi(listener, modalityType);
  }

  public SimpleWaitDialog(JDialog parent,
                          String title,
                          boolean modal,
                          WindowListener listener,
                          ModalityType modalityType,
                          boolean closeable) {
    super(parent, title, modal);
    this.closeable = closeable;
    initialiseUi(listener, modalityType);
  }

  private void initialiseUi(WindowListener listener, ModalityType modalityType) {
    setResizable(false);
    setModalityType(modalityType);

    if (listener != null) {
      addWindowListener(listener);
    }

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
    
    // North
    JComponent northComponent = getNorthComponent();
    if (northComponent != null) {
      panel.add(northComponent, BorderLayout.NORTH);
    }
    
    // Center
    JComponent centerComponent = getCenterComponent();
    if (centerComponent != null) {
      panel.add(centerComponent, BorderLayout.CENTER);
    }
    
    // South
    JComponent southComponent = getSouthComponent();
    if (southComponent != null) {
      panel.add(southComponent, BorderLayout.SOUTH);
    }

    // Finish off
    setContentPane(panel);
    pack();
    setLocationRelativeTo(getOwner());
  }

  protected JComponent getNorthComponent() {
    label = new JLabel();
    setConnectionInfo(connectionInfo); // Update the label message
    return label;
  }
  
  protected JComponent getCenterComponent() {
    progressBar = new JProgressBar();
    progressBar.setPreferredSize(new Dimension(300, 20));
    progressBar.setIndeterminate(true);
    progressBar.setStringPainted(true);
    progressBar.setString("");
    return progressBar;
  }

  protected JComponent getSouthComponent() {
    // No need for panel if not showing cancel or close buttons
    if (!cancel && !closeable) {
      return null;
    }

    JPanel jpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton button = new JButton(cancel ? "Cancel" : "Close");
    button.addActionListener(cancel ? cancelActionListener : new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
    jpanel.add(button);
    return jpanel;
  }

  public void setConnectionInfo(String connectionInfo) {
    this.connectionInfo = connectionInfo;
    StringBuilder msg = new StringBuilder("<html>");
    if (connectionInfo != null) {
      msg.append("Connected to ").append(connectionInfo).append("<br/>");
    }
    msg.append("Please wait...</html>");
    label.setText(msg.toString());
  }

  public void setStatus(String status) {
    progressBar.setString(status);
  }
}
