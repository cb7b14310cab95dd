/*
 * Shows a window that lists application status warnings from an AppMonitorSession, with the full
 * report for the selected warning in a split pane below the table. open shows nothing until
 * setAppMonitor has supplied a session, and setAppMonitor loads that session's current warnings
 * into the table model. After that, AppMonitorUpdateEvents delivered through the Ui listener
 * registration add and update rows. Selecting a row displays the warning and, if it is unread,
 * tells the session it has been read. quit clears the table and disposes the window on the event
 * thread.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.ListTable;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AppStatusBrowser extends UiFrame 
                              implements ActionListener,
                                         AppMonitorUpdateListener {
                                             
    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();
    
    /**
     * Null until setAppMonitor runs, and null again after serverLost; open does nothing while it
     * is null.
     */
    private AppMonitorSession appMonitor;
    
    private WarningsTableModel warningTableModel;
    private ListTable<Warning> warningTable;
    private WarningDisplay warningDisplay;
    private JButton closeBtn;        
    
    public AppStatusBrowser(Ui ui) {
        super(ui, "Application Warnings");        
        // Registers for monitor events, which appMonitorEvent applies to the table model that
        // initialise creates.
        ui.addListener(AppMonitorUpdateListener.class, this);
        setIconImages(ui.getIconImages());
        initialise();
        // Sizes the frame from its children's preferred sizes, such as the report pane's 400x300.
        pack();           
        setLocationByPlatform(true);
    }        
    
    public void setAppMonitor(AppMonitorSession appMonitor) throws RemoteException {
        this.appMonitor = appMonitor;                        
        // Hands the model a new list holding the session's warnings, replacing whatever rows it
        // showed before.
        warningTableModel.refresh(new ArrayList<>(appMonitor.getAppStatusWarnings()));        
    }
    
    public void open(Warning atWarning) {
        if (appMonitor != null) {
            setVisible(true);
            if (atWarning != null) {
                // Selecting the row fires the selection listener, which displays that warning and
                // marks it read.
                warningTable.setSelectedRow(atWarning);
            }            
        }
    }        
    
    private void initialise() {
        Container container = new Container();
        container.setLayout(new BorderLayout());        
        container.add(getInputPane(), BorderLayout.CENTER);
        container.add(getButtonPanel(), BorderLayout.SOUTH);
        setContentPane(container);
    }   
    
    private Container getInputPane() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));                       

        this.warningTableModel = new WarningsTableModel(ui.getBundle());
        this.warningTable = new ListTable<>(warningTableModel, 5);
        this.warningTable.setCellRenderer(new WarningsTableCellRenderer(warningTableModel));
        this.warningTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.warningTable.setFillsViewportHeight(true);
        this.warningTable.setRowSelectionAllowed(true);
        this.warningTable.setSelectionBackground(new Color(255,255, 128));
        this.warningTable.setSelectionForeground(Color.BLACK);        
        this.warningTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {            
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events of a selection that is still changing, so each
                // settled selection is handled once.
                if (!e.getValueIsAdjusting()) {
                    Warning warning = getSelectedWarning();
                    warningSelected(warning);
                }
            }
        });        
        JScrollPane scrWarnings = new JScrollPane(warningTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);        
        // Keeps the split pane divider from squeezing the table below 350x100.
        scrWarnings.setMinimumSize(new Dimension(350, 100));
        
        this.warningDisplay = new WarningDisplay(this);
        this.warningDisplay.setEmptyWarningMessage("Select a status message entry to see its full report.");
        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrWarnings, warningDisplay.getDisplayComponent());        
        
        panel.add(sp, BorderLayout.CENTER);        
        // Shows the empty-selection message before any row is chosen; this works with no session
        // set, because warningSelected only calls the session for a non-null warning.
        warningSelected(null);
        return panel;        
    }    
    
    private Warning getSelectedWarning() {
        // Maps the table's selected row index to its Warning through the model.
        return warningTableModel.getRow(warningTable.getSelectedRow());
    }
    
    private Component getButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.TRAILING));              
        this.closeBtn = new JButton("Close");
        this.closeBtn.addActionListener(this);
        panel.add(closeBtn);
        return panel;
    }    
    
    private void warningSelected(Warning warning) {
        warningDisplay.setWarning(warning);
        
        // Only unread warnings are reported, so reselecting a warning that is already read makes
        // no remote call; a RemoteException goes to the Ui error handler rather than out to Swing.
        if (warning != null && !warning.isRead()) {            
            try {
                appMonitor.appStatusWarningRead(warning);    
            } catch (RemoteException x) {
                ui.error(x);
            }
        }        
    }
                
    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == closeBtn) {
            // Hides the window without disposing it, so a later open can show it again with the
            // same table.
            setVisible(false);
        }
    }       
    
    public void quit() {
        serverLost();
    }    
    
    private void serverLost() {
        LOG.info("Server lost...");
        // Defers the teardown to the event dispatch thread so the table model and frame are
        // changed there, whichever thread calls quit.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                warningTableModel.refresh(new ArrayList<>());      
                setVisible(false);
                // Clearing the session makes later open calls do nothing.
                appMonitor = null;                
                dispose();                    
                LOG.info("AppStatusBrowser disposed of.");
            }            
        });
    }

    @Override
    public void appMonitorEvent(AppMonitorUpdateEvent event) {
        // Deleted and updated warnings both go through update and differ only in the boolean flag;
        // added warnings go through add.
        switch (event.eventType) {                   
            case WARNING_ADDED:
                LOG.info("appMonitorWarningAdded");
                warningTableModel.add(event.warning, true);
                break;
            case WARNING_DELETED:
                LOG.info("appMonitorWarningDeleted");
                warningTableModel.update(event.warning, true);
                break;                
            case WARNING_UPDATED:
                LOG.info("appMonitorWarningUpdated");
                warningTableModel.update(event.warning, false);
                break;
        }
    }

}
