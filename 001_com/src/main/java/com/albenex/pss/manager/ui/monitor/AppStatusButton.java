/*
 * Status bar button that sums up the monitor session's warnings: it shows a count and a warning
 * icon, flashing while any warning is unread, and an okay icon when there are none. Each monitor
 * event, and serverSessionInitialised, makes it query the session again for the warning count and
 * the unread flag, and then choose a Status. blink, driven by the StatusButton blink cycle, then
 * toggles or fixes the icon for that Status. The button stays disabled until setAppMonitor
 * supplies a session, and clicking it opens the status browser with no warning preselected.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.ui.UiIcons;
import com.albenex.pss.manager.ui.components.StatusButton;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.util.AtomicUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

public class AppStatusButton extends StatusButton implements ActionListener,
                                                             AppMonitorUpdateListener {
    
    private static final long serialVersionUID = 1L;
    
    private enum Status { OK, NEW_WARNING, OLD_WARNING, CRITICAL }
    
    private AppMonitorSession model;
    
    /**
     * Written by appStatusUpdated under a lock and read by blink on each tick, so the two can run
     * on different threads.
     */
    private AtomicReference<Status> status = AtomicUtil.makeAtomicReference("AppStatus", Status.OK);      

    public AppStatusButton(UiComponent parent) {
        super(parent, "  No Warnings  ");        
        ui.addListener(AppMonitorUpdateListener.class, this);
        // Disabled until setAppMonitor supplies a session; actionPerformed also checks for a
        // model.
        setEnabled(false);
        addActionListener(this);        
        setBackground(Color.red);
        setOpaque(false);
        setIcon(UiIcons.ICON_OKAY);
    }    
    
    @Override
    public void actionPerformed(ActionEvent e) {        
        if (model != null) {            
            ui.openAppStatusBrowser(null);
        }
    }
        
    public void setAppMonitor(AppMonitorSession monitor) throws RemoteException {
        model = monitor;
        setEnabled(true);
    }
    
    public void serverSessionInitialised() {
        appStatusUpdated();
    }
    
    public void serverSessionClosed() {
        stopBlinking();
    }        
        
    @Override
    protected void blink() {               
        Icon current = getIcon();             
        
        // NEW_WARNING and CRITICAL alternate between the warning icon and the empty icon on each
        // tick (warning, empty, warning…), while OK and OLD_WARNING set a fixed icon and end the
        // blink cycle.
        switch (status.get()) {
            case OK:
                setIcon(UiIcons.ICON_OKAY);    
                stopBlinking();                
                break;
            case OLD_WARNING:
                setIcon(UiIcons.ICON_WARNING);    
                stopBlinking();                
                break;                    
            case NEW_WARNING:
                setIcon(current == UiIcons.ICON_WARNING ? UiIcons.ICON_EMPTY : UiIcons.ICON_WARNING);
                break;
            case CRITICAL:
                setIcon(current == UiIcons.ICON_WARNING ? UiIcons.ICON_EMPTY : UiIcons.ICON_WARNING);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported state: " + status.get());                
        }
        
        super.blink();
    }    
    
    /**
     * The method lock serializes event callbacks that arrive together, so each one's count and
     * unread query is applied as a whole.
     */
    private synchronized void appStatusUpdated() {               
        try {
            if (model != null) {
                int nWarnings = model.getAppStatusWarningCount();
                boolean anyUnread = model.hasAppStatusUnreadWarnings();
                synchronized (status) {
                    // No warnings takes priority over the unread flag; otherwise any unread
                    // warning gives NEW_WARNING and starts blinking, and all read gives
                    // OLD_WARNING with a steady icon; 1 warning reads "1 Warning", 3 read "3
                    // Warnings".
                    if (nWarnings == 0) {
                        status.set(Status.OK);
                        setIcon(UiIcons.ICON_OKAY);
                        // Uses the padded text from the constructor when there is no okay icon to
                        // show beside it.
                        setText(UiIcons.ICON_OKAY == null ? "  No Warnings  " : "No Warnings");
                        updateStatus(StatusButton.Status.OK);
                    } else if (anyUnread) {
                        status.set(Status.NEW_WARNING);
                        setText(String.format("%d %s", nWarnings, (nWarnings == 1 ? "Warning" : "Warnings")));
                        updateStatus(StatusButton.Status.WARNING);                                   
                        setIcon(UiIcons.ICON_WARNING);
                        startBlinking(null);
                    } else {
                        setText(String.format("%d %s", nWarnings, (nWarnings == 1 ? "Warning" : "Warnings")));
                        setIcon(UiIcons.ICON_WARNING);
                        status.set(Status.OLD_WARNING);
                        updateStatus(StatusButton.Status.WARNING);
                    }
                }
            }
        } catch (Exception x) {
            ui.error(x);
        }
    }

    @Override
    public void appMonitorEvent(AppMonitorUpdateEvent event) {     
        appStatusUpdated();        
    }
    
}
