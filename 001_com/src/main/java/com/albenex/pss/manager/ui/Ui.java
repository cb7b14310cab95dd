/*
 * Runs the desktop management client: main reads command-line overrides, then builds one Ui that
 * loads the saved server address, shows the Swing main frame with its menus, tabs and status bar,
 * and starts an RmiUiClient connection. Once the client reports the server ready,
 * initServerSession wraps the remote session in a timing proxy and serverSessionSet enables the
 * menus that need a session. A daemon poller thread pulls service event reports from that session
 * and posts each event to the event dispatch thread, where it reaches listeners and the status
 * bar. The fields serverSession, client and shuttingDown are shared by the poller, worker threads
 * and the event dispatch thread; a null serverSession means no session, and getServer then hands
 * back a fake session. Connection failures, time-outs, logout and user changes all end in a
 * ConnectDialog followed by a later connectToServer, and errors from any thread are queued and
 * shown one at a time on the event dispatch thread.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.ResourceMessageFormatArgs;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PasswordChangeRequiredException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.RestartRequiredException;
import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.RmiUiClient;
import com.albenex.pss.manager.clientserver.SafeRemoteException;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.clientserver.ServerConnectInfo;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.clientserver.ServerInitialisingException;
import com.albenex.pss.manager.clientserver.ServiceEvent;
import com.albenex.pss.manager.clientserver.ServiceEventReport;
import com.albenex.pss.manager.db.VersionUpgradeRequiredException;
import com.albenex.pss.manager.hibernate.InitInfrastructureDirError;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.hibernate.Thrunnable;
import com.albenex.pss.manager.model.ClientSettings;
import com.albenex.pss.manager.model.DirectoryPermissionException;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.PssServiceEvent;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.filesystem.FilesystemEvent;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.model.vds.VdsServiceEvent;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.ui.clientserver.ConnectDialog;
import com.albenex.pss.manager.ui.clientserver.FakeServerSession;
import com.albenex.pss.manager.ui.components.SimpleWaitDialog;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.manager.ui.components.UiContainer;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiMenu;
import com.albenex.pss.manager.ui.components.UiMenuItem;
import com.albenex.pss.manager.ui.components.UiTabbedPane;
import com.albenex.pss.manager.ui.exportLogs.LogExportWizard;
import com.albenex.pss.manager.ui.monitor.AppStatusBrowser;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.service.PssServiceResourceFetchRemote;
import com.albenex.pss.service.RmiSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.UiUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.rmi.AlreadyBoundException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

/**
 * One instance is created by main and lives for the whole process; other UI classes reach the
 * server, the resource bundle, error display and the task executors through it.
 */
public class Ui {

    private static final Log LOG = Log.makeLog();

    /**
     * Passed to the HomePanel built in getContentPane; package-private so other classes in this
     * package can use the same value.
     */
    static final int DEFAULT_LIST_SIZE = 24;

    /**
     * Pixel sizes of the window icons loaded by icons(); each size N is read from the classpath
     * resource iconN.png, and a size whose image cannot be loaded is logged and left out of the
     * list.
     */
    private static final int[] ICON_SIZES = { 16, 32, 48, 256 };

    /**
     * Passed as the minimum and maximum wait arguments of getServiceEventReport in the poller
     * loop, so each poll call can block on the server until events arrive or the maximum passes.
     */
    private static final long SERVICE_EVENT_WAIT_MIN = 200L;
    private static final long SERVICE_EVENT_WAIT_MAX = 10000;
    
    /**
     * Milliseconds, compared against System.currentTimeMillis in keepAliveSession, so at most one
     * keep-alive call leaves this client every 5000 ms however many key or mouse events arrive.
     */
    private static final long MIN_PERIOD_KEEP_ALIVE = 5 * 1000;

    public static File fileChooserDir;

    // Collected Connect Info
    private ServerAddress serverAddress;
    /**
     * Refreshed from the client in initServerSession and handed to every ConnectDialog, so the
     * login dialog opens with the server's preferred authentication type once one is known.
     */
    private RealmSettings.RealmAuthType preferredAuthType;
    /**
     * Passed back into client.getServerOsName as the previous value, and the returned name
     * replaces it on each session initialisation.
     */
    private String recentServerOsName;
    /**
     * Starts as the saved username with an empty password; updateConnectDetails replaces it after
     * each accepted ConnectDialog, changePassword replaces it after a successful change, and
     * logout and loginAfterTimeOut clear all or part of it.
     */
    private Credentials recentCredentials;
    
    /**
     * Non-null is what isConnectedToServer treats as connected; set by connectToServer and set
     * back to null by clearRmiClient, which also stops the client's reconnect attempts.
     */
    private RmiUiClient client;

    // Locale
    private Locale locale;
    /**
     * Assigned by setLocale; getString and formatString use it and so work only after setLocale
     * has run in showGUI.
     */
    private UiBundle.Accessor resources;
    /**
     * Both formats are rebuilt by setLocale for the bundle's locale and picked between by
     * formatTimestamp.
     */
    private DateFormat timestampFormatWithSeconds;
    private DateFormat timestampFormatWithoutSeconds;

    // UI
    private UiFrame mainFrame;
    /**
     * Created on demand by showStartingUpDialog and set back to null by closePleaseWaitDialog, so
     * null means no starting-up dialog is on screen.
     */
    private SimpleWaitDialog pleaseWaitDialog;

    /**
     * Built together with homePanel in getContentPane; the home tab is added first and selected.
     */
    private UiTabbedPane tabbedPane;

    /**
     * Told through logicInitComplete when a server session has been set up.
     */
    private HomePanel homePanel;

    /**
     * Guarded by synchronizing on the queue itself; the head is the error showErrors is currently
     * displaying, and it stays in the queue until the next loop pass so error() can see that a
     * display loop is already running.
     */
    private Queue<Throwable> errorQueue = new LinkedList<Throwable>();

    // Menus
    private JMenu settingsMenu;
    /**
     * The items below start disabled in getMenuBar; serverSessionSet enables change user, logout
     * and change password, and checkPermissions enables configure, restart and the two exports
     * from the user's permissions.
     */
    private JMenu advancedMenu;
    private JMenuItem configureMenuItem;
    private JMenuItem changeUserMenuItem;
    private JMenuItem changePasswordMenuItem;
    private JMenuItem logoutMenuItem;
    private JMenuItem restartMenuItem;
    private JMenuItem exportDbMenuItem;
    private JMenuItem exportLogsMenuItem;

    // Dialogs
    private AppStatusBrowser appStatusBrowser;
    // Status bar
    private StatusBar statusBar;

    /**
     * Set true by quit and quitAsap and never set back; the poller loop, event handlers, listener
     * registration, getServer and error display all check it so that work stops once the client is
     * closing.
     */
    private boolean shuttingDown = false;

    /**
     * Holds the ConnectDialog opened by changeUser, loginAfterTimeOut or logout only while it is
     * on screen, so that loginAfterTimeOut can cancel a dialog already open before showing its
     * own.
     */
    private ConnectDialog connectDialog = null;

    // Connection
    private PssServiceResourceFetchRemote clientFetchRemote = new PssResourceFetchClient();
    /**
     * The timing proxy made by proxyServerSession around the remote session; it is set to null on
     * disconnect, time-out, close and connection failure, and code that needs it copies it to a
     * local first because other threads may clear it.
     */
    private PssServerSession serverSession;

    /**
     * Returned by getServer whenever there is no live session, so callers get an object to call
     * rather than null.
     */
    private PssServerSession fakeServerSession = new FakeServerSession();

    /**
     * Read from the session in initServerSession and cleared in disconnect;
     * getServerAuthenticationToken returns it only while a session exists.
     */
    private String serverSessionAuthenticationToken;
    /**
     * Replaced each time proxyServerSession runs, so it counts calls for the latest session only;
     * the poller logs it when it exits.
     */
    private ServerSessionStats serverSessionStats;
    /**
     * Created by the poller thread when it starts and written from both the poller and the event
     * dispatch thread.
     */
    private EventReportStats eventReportStats;

    /**
     * Cached by getSite after the first successful fetch and reset to null whenever there is no
     * session, so a new session fetches it again.
     */
    private Site site;
    private boolean fixFolderPermissionsConfirmed = false;
    /**
     * True until initServerSession gets a session for the first time; while true,
     * initServerSession throws a login exception so the user must log in even when cached
     * credentials exist, and serverConnectionFailed also sets it false.
     */
    private boolean firstAttempt = true;

    /**
     * Built by connectToServer from the local host's name and address, the application version and
     * the local flag; checkIsLocallyConnectedAdmin reads its local flag.
     */
    private ClientConnectInfo clientConnectInfo;

    // Execution service for long tasks
    private ExecutorService longTaskExecutor = ThreadUtil.newSingleThreadScheduledExecutor("UiLongTaskExecutor",
        0L, true, false);

    // Scheduled executor used to invoke tasks in the event dispatch thread at a
    // fixed rate
    private final ScheduledExecutorService scheduledInvokeExecutor =
            Executors.newSingleThreadScheduledExecutor();

    // Listeners
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Time in milliseconds of the last keep-alive sent; zero makes the first call always go
     * through.
     */
    private long keepAliveLastTouch = 0;

    /**
     * Each argument is lower-cased and matched by prefix; for the two server options the text
     * after the last '=' is trimmed, blank becomes null, and it is stored in ClientSettings. For
     * example "--rmiserverport=1099" stores 1099, while "--rmiserverport=" gives null, which
     * Integer.parseInt rejects with an exception that the outer catch logs as a start-up error.
     */
    public static void main( String[] args) {
        try {
            PssLog.initialiseLogging();
            for ( String arg : args) {
                arg = arg.toLowerCase(Locale.ROOT);
                if ( arg.startsWith( "--rmiserverhost")) {
                    String value = StringUtil.trimToNull( arg.substring( arg.lastIndexOf('=') +1));
                    LOG.info( "Using overridden rmi server address: '%s'", value);
                    ClientSettings.OVERRIDDEN_RMI_SERVER_ADDRESS = value;
                } else if ( arg.startsWith( "--rmiserverport")) {
                    String value = StringUtil.trimToNull( arg.substring( arg.lastIndexOf('=') +1));
                    LOG.info( "Using overridden rmi server port: '%s'", value);
                    ClientSettings.OVERRIDDEN_RMI_SERVER_PORT = Integer.parseInt( value);
                } else if ( arg.equals( "--check-root-locale")) {
                    UiBundle.checkRootLocale();
                }
            }
            // Set before any Swing component is created so that every window uses the same look
            // and feel.
            OsUtil.setLookAndFeel();
            new Ui().startGUI();
        } catch ( Throwable e) {
            // Start-up failures are only logged; no GUI exists yet to show them in.
            LOG.error( e, "Error starting up");
        }
    }

    /**
     * Registration is ignored once shutting down because quit sets shuttingDown before dropping
     * listenerList to null, so this check keeps late callers off the null list.
     */
    public <T extends EventListener> void addListener( Class<T> c, T l) {
        if ( !shuttingDown) {
            listenerList.add( c, l);
        }
    }

    public <T extends EventListener> void removeListener( Class<T> c, T l) {
        if ( !shuttingDown) {
            listenerList.remove( c, l);
        }
    }

    public static String productName() {
        return Brand.getProductName();
    }

    /**
     * Goes through getServer, so with no session the fake session answers; a RemoteException gives
     * null, and the about dialog then leaves out the serial number line.
     */
    private String serialNumber() {
        try {
            return getServer().getEdgeControllerSerialNumber();
        } catch ( RemoteException e) {
            LOG.warn( "Remote exception caught getting serial number.");
            return null;
        }
    }

    public String getServerAuthenticationToken() {
        if ( !shuttingDown && serverSession != null) {
            return serverSessionAuthenticationToken;
        }
        return null;
    }

    /**
     * Callers always get an object: the proxied live session while connected and not shutting
     * down, otherwise the fake session with a warning logged.
     */
    public PssServerSession getServer() {
        // Returns a object with the correct serverSession interface

        if ( !shuttingDown && serverSession != null) {
            return serverSession;
        }
        LOG.warn( "Request for ServerSession when serverSession gone - returning fakeServerSession");
        return fakeServerSession;
    }

    public RmiUiClient getClient() {
        return client;
    }

    /**
     * True only when a client exists and its connect info was built with the local flag set by
     * connectToServer.
     */
    public boolean isServerLocal() {
        return client != null && client.getConnectInfo().clientConnectInfo.isLocal();
    }

    // Image Icon
    public List<Image> getIconImages() {
        // Needs showGUI to have created mainFrame, whose icons come from icons().
        return mainFrame.getIconImages();
    }

    /**
     * Starts the service event poller and shows the GUI.
     */
    void startGUI() throws AlreadyBoundException, NotBoundException, IOException {

        // The poller starts before the GUI but idles in one-second sleeps until a session and
        // client exist, so it can be started this early without a connection.
        Thread t = new Thread( new Runnable() {

            @Override
            public void run() {
                eventReportStats = new EventReportStats();

                while ( !shuttingDown) {
                    // Copied to a local because the field may be set to null by other threads
                    // while a report is being fetched.
                    PssServerSession session = serverSession;
                    if ( session == null || !isConnectedToServer()) {
                        try {
                            Thread.sleep( 1000L);
                        } catch ( InterruptedException x) {
                            // Ignore.
                        }
                        continue;
                    }

                    ServiceEventReport report = null;
                    try {
                        // A failed fetch is logged and followed by a one-second pause; report then
                        // stays null and the loop tries again on the next pass.
                        report = session.getServiceEventReport( SERVICE_EVENT_WAIT_MIN, SERVICE_EVENT_WAIT_MAX);
                    } catch ( Throwable t) {
                        LOG.error( t, "Error fetching service report - wait a bit, try again.");
                        try {
                            Thread.sleep( 1000L);
                        } catch ( InterruptedException x) {
                            // Ignore.
                        }
                    }
                    if ( report != null) {
                        try {
                            // CLOSED and SERVER_SHUTDOWN only drop the session, which sends the
                            // poller back to idling; TIMED_OUT also starts the re-login dialog
                            // through serverSessionTimedOut.
                            switch ( report.clientStatus) {
                            case CLOSED:
                                serverSessionClosing();
                                break;
                            case TIMED_OUT:
                                serverSessionTimedOut();
                                break;
                            case SERVER_SHUTDOWN:
                                serverSessionClosing();
                                break;
                            case CONNECTED:
                                // Counted before dispatch so that eventHandled, which runs later
                                // on the event dispatch thread, finds the event's type already in
                                // the per-type stats.
                                eventReportStats.reportReceived( report);
                                for (ServiceEvent event : report.getEvents()) {
                                    // Stops posting the rest of a report once the client is
                                    // closing or the connection has gone, so stale events do not
                                    // pile up on the event dispatch thread.
                                    if ( shuttingDown || !isConnectedToServer()) {
                                        break;
                                    }
                                    handleServiceEvent( event);
                                }
                                break;
                            default:
                                LOG.error( "Unknown client status returned from session: %s", report.clientStatus);
                                break;
                            }
                        } catch ( Throwable t) {
                            LOG.error( t, "Error handling service event report");
                        }
                    }
                }

                // Reached only when shuttingDown becomes true; the stats go to the log as the
                // client closes.
                eventReportStats.log();
                if ( serverSessionStats != null) {
                    serverSessionStats.log();
                }
            }
        }, "service-event-poller");
        // Daemon so that this thread alone never keeps the JVM running after the frame is
        // disposed.
        t.setDaemon( true);
        t.start();

        // Runs on the calling thread before the GUI task is queued, so serverAddress and
        // recentCredentials are set by the time showGUI and connectToServer run.
        loadConnectionInfo();
        invokeLater( true, new Thrunnable() {

            @Override
            public void run() {
                // Installed first so that exceptions thrown while building the GUI or connecting
                // are caught by it; quitOnError is true, so a failure in this task closes the
                // client.
                EventDispatchThreadExceptionHandler.install();
                showGUI();
                connectToServer();
            }
        });
    }

    private void handleServiceEvent( final ServiceEvent event) {
        // The event is posted to the event dispatch thread, and the checks below run there because
        // the client may have disconnected or started closing between posting and running.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                try {
                    if ( shuttingDown) {
                        LOG.warn( "UI is shutting down - ignoring service event");
                        return;
                    }

                    if ( !isConnectedToServer() || serverSession == null) {
                        LOG.warn( "Not connected to server - ignoring service event");
                        return;
                    }

                    // The time spent handling each event is added to eventReportStats for the
                    // per-type report logged at shutdown.
                    long startNanos = System.nanoTime();
                    if ( event instanceof AppMonitorUpdateEvent) {
                        // Each listener runs in its own try block so one listener's exception is
                        // logged and the rest still get the event.
                        for (AppMonitorUpdateListener l : listenerList
                                .getListeners( AppMonitorUpdateListener.class)) {
                            try {
                                l.appMonitorEvent( (AppMonitorUpdateEvent) event);
                            } catch ( Throwable t) {
                                LOG.error( t, "Error firing event: %s", event);
                            }
                        }
                    } else if ( event instanceof FilesystemEvent) {
                        handleFilesystemEvent( (FilesystemEvent) event);
                    } else if ( event instanceof PssServiceEvent) {
                        handleGeneralServiceEvent( (PssServiceEvent) event);
                    } else if ( event instanceof VdsServiceEvent) {
                        handleVdsServiceEvent( (VdsServiceEvent) event);
                    } else {
                        LOG.warn( "Unsupported ServiceEvent - ignoring: %s", event);
                    }

                    long endNanos = System.nanoTime();
                    eventReportStats.eventHandled( event, (endNanos - startNanos));
                } catch ( Throwable t) {
                    LOG.error( t, "Error handling serviceEvent %s", event);
                }
            }
        });
    }

    /**
     * Collects counts and timings of service event reports and events for the log written when the
     * poller stops; counters are plain fields, and the per-type map is guarded by synchronizing on
     * it.
     */
    private static class EventReportStats {

        private long startNanos;

        private long reportsReceived;
        private long eventsReceived;
        private long eventsHandled;
        private long totalEventExecutionTimeNanos;

        /**
         * TreeMap ordered by EventCountBucket.compareTo, so the histogram logs from the smallest
         * bucket up.
         */
        private Map<EventCountBucket, Long> eventsPerReport = new TreeMap<EventCountBucket, Long>();

        private Map<String, EventStats> eventsByType = new HashMap<String, EventStats>();

        public EventReportStats() {
            this.startNanos = System.nanoTime();
        }

        /**
         * Counts one report, adds its event count, bumps the report count of its size bucket and
         * counts each event under its type. For example a report of 3 events, 2 of type A and 1 of
         * type B, adds one report to bucket 0-49, adds 2 to A's received count and 1 to B's.
         */
        public void reportReceived( ServiceEventReport report) {
            reportsReceived++;
            Collection<ServiceEvent> events = report.getEvents();
            int numEvents = events.size();
            eventsReceived += numEvents;

            EventCountBucket numEventsKey = EventCountBucket.forCount( numEvents);
            Long numReportsValue = eventsPerReport.get( numEventsKey);
            long numReports = (numReportsValue == null ? 0 : numReportsValue);
            numReportsValue = ++numReports;
            eventsPerReport.put( numEventsKey, numReportsValue);

            synchronized (eventsByType) {
                for (ServiceEvent event : events) {
                    String eventType = event.getType();
                    EventStats eventStats = eventsByType.get( eventType);
                    if ( eventStats == null) {
                        eventStats = new EventStats();
                        eventsByType.put( eventType, eventStats);
                    }
                    eventStats.eventReceived();
                }
            }
        }

        /**
         * Expects the event's type to have been counted by reportReceived already, which the
         * poller does before posting events for handling.
         */
        public void eventHandled( ServiceEvent event, long executionTimeNanos) {
            eventsHandled++;
            totalEventExecutionTimeNanos += executionTimeNanos;

            synchronized (eventsByType) {
                String eventType = event.getType();
                EventStats eventStats = eventsByType.get( eventType);
                eventStats.eventHandled( executionTimeNanos);
            }
        }

        /**
         * Writes totals, the events-per-report histogram, the share of elapsed time spent handling
         * events and a per-type table. For example 2,000,000,000 elapsed nanos with 500,000,000
         * spent handling logs 25%.
         */
        public void log() {
            long endNanos = System.nanoTime();
            LOG.info( "Service event stats...");
            LOG.info( "reports received: %s, events received: %s, events handled: %s, events outstanding: %s",
                reportsReceived, eventsReceived, eventsHandled, (eventsReceived - eventsHandled));
            LOG.info( "events per report histogram...");
            String erFmt = "%10s, %8s";
            LOG.info( erFmt, "events", "reports");
            for (Map.Entry<EventCountBucket, Long> e : eventsPerReport.entrySet()) {
                LOG.info( erFmt, e.getKey(), e.getValue());
            }
            long elapsedNanos = endNanos - startNanos;
            LOG.info( "elapsed nanos: %s, event execution nanos: %s (%s%%)",
                elapsedNanos, totalEventExecutionTimeNanos, divOr0( totalEventExecutionTimeNanos * 100, elapsedNanos));

            synchronized (eventsByType) {
                List<Map.Entry<String, EventStats>> eventStats = new ArrayList<Map.Entry<String, EventStats>>(
                    eventsByType.entrySet());
                // Orders types by total execution time, largest first, with equal totals ordered
                // by type name.
                Collections.sort( eventStats, new Comparator<Map.Entry<String, EventStats>>() {

                    @Override
                    public int compare( Map.Entry<String, EventStats> e1, Map.Entry<String, EventStats> e2) {
                        EventStats v1 = e1.getValue();
                        EventStats v2 = e2.getValue();

                        long t1 = v1.totalExecutionTimeNanos;
                        long t2 = v2.totalExecutionTimeNanos;
                        if ( t2 > t1) {
                            return 1;
                        } else if ( t2 < t1) {
                            return -1;
                        }

                        String n1 = e1.getKey();
                        String n2 = e2.getKey();
                        return n1.compareTo( n2);
                    }
                });

                LOG.info( "event execution time...");
                String exFmt = "%15s, %3s, %40s, %12s, %12s, %12s, %12s, %12s, %12s";
                LOG.info( exFmt, "totalNanos", "%", "type", "received", "handled", "outstanding", "minNanos",
                    "maxNanos", "avgNanos");
                // Each row shows the type's share of all event execution time, received and
                // handled counts, the difference between them, and min, max and average nanos;
                // divOr0 turns an average over zero handled events into 0.
                for (Map.Entry<String, EventStats> e : eventStats) {
                    String eventType = e.getKey();
                    EventStats s = e.getValue();
                    LOG.info( exFmt, s.totalExecutionTimeNanos,
                        divOr0( s.totalExecutionTimeNanos * 100, totalEventExecutionTimeNanos), eventType,
                        s.numReceived, s.numHandled, (s.numReceived - s.numHandled), s.minNanos, s.maxNanos,
                        divOr0( s.totalExecutionTimeNanos, s.numHandled));
                }
            }
        }

        /**
         * Integer division that gives 0 instead of throwing when the divisor is 0.
         */
        private long divOr0( long n, long d) {
            return (d == 0 ? 0 : n / d);
        }
    }

    /**
     * A histogram bucket of 50 event counts per report, logged as "min-max".
     */
    private static class EventCountBucket implements Comparable<EventCountBucket> {

        private int min;
        private int max;

        private EventCountBucket( int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public String toString() {
            return (min + "-" + max);
        }

        /**
         * Comparing min alone is enough because forCount only makes buckets whose min is a
         * multiple of 50 with max equal to min plus 49; counts come from collection sizes, so the
         * subtraction stays small.
         */
        @Override
        public int compareTo( EventCountBucket b) {
            return (min - b.min);
        }

        /**
         * Rounds down to the bucket start; for example a count of 137 gives min 137/50*50 = 100
         * and max 149, logged as "100-149", and a count of 0 gives "0-49".
         */
        public static EventCountBucket forCount( int count) {
            int min = (count / 50) * 50;
            int max = min + 49;
            return new EventCountBucket( min, max);
        }
    }

    /**
     * Per-event-type counters; min and max stay 0 until the first handled event.
     */
    private static class EventStats {

        private long numReceived;
        private long numHandled;
        private long minNanos;
        private long maxNanos;
        private long totalExecutionTimeNanos;

        public EventStats() {
        }

        public void eventReceived() {
            numReceived++;
        }

        /**
         * The first handled event sets both min and max, since numHandled is still 0; later events
         * widen the range only when they fall outside it.
         */
        public void eventHandled( long executionTimeNanos) {
            if ( numHandled == 0 || executionTimeNanos < minNanos) {
                minNanos = executionTimeNanos;
            }
            if ( numHandled == 0 || executionTimeNanos > maxNanos) {
                maxNanos = executionTimeNanos;
            }
            numHandled++;
            totalExecutionTimeNanos += executionTimeNanos;
        }
    }

    private void handleVdsServiceEvent( VdsServiceEvent event) {
        // VDS events go to the status bar; unknown types are logged and dropped.
        switch (event.type) {
        case VDS_SHUTDOWN:
            vdsShutdown();
            break;
        case VDS_STATUS_UPDATED:
            vdsStatusUpdated( event.getStatus(), event.getFailWarning());
            break;
        default:
            LOG.error( "Unsupported VdsServiceEvent: %s", event);
            break;
        }

    }

    private void handleGeneralServiceEvent( PssServiceEvent event) {
        // ERROR goes through the shared error queue, PERMISSIONS_UPDATED re-checks the menu items
        // and status bar, and status and user updates go to the status bar.
        switch (event.type) {
        case ERROR:
            error( event.getError());
            break;
        case PERMISSIONS_UPDATED:
            permissionsUpdated();
            break;
        case PSS_USERS_UPDATED:
            pssUsersUpdated();
            break;
        case SERVICE_STATUS_UPDATED:
            statusBar.serviceStatusUpdated( event.getServiceStatus());
            break;
        default:
            LOG.error( "Unsupported GeneralServiceEvent: %s", event);
            break;
        }
    }

    private void handleFilesystemEvent( FilesystemEvent event) {
        // Only byte-count updates are handled, and they are passed on to the status bar.
        switch (event.type) {
        case BYTES_UPDATED:
            statusBar.filesystemBytesAltered( event.usedBytes, event.allocatedBytes);
            break;
        default:
            LOG.error( "Unsupported FilesystemEvent: %s", event);
            break;
        }

    }

    private void loadConnectionInfo() {
        // With no saved address a default local address is built and saved at once, so later
        // starts load it from the settings.
        ServerAddress serverAddress = ClientSettings.loadServerConnectAddress();
        if ( serverAddress == null) {
            serverAddress = new ServerAddress( "Manager service on local machine", "127.0.0.1",
                RmiSettings.DEFAULT_PSS_SERVICE_PORT, false);
            ClientSettings.saveServerConnectAddress( serverAddress);
        }

        this.serverAddress = serverAddress;
        // Only the username is kept between runs; the password starts empty.
        this.recentCredentials = Credentials.forAppUser( ClientSettings.getServerUsername(), new char[] {});
    }

    // GUI

    private void showGUI() {
        // setLocale runs first so the resource strings and option pane button texts are ready
        // before the frame and its components are built.
        setLocale();
        mainFrame = new UiFrame( this, productName());
        mainFrame.setIconImages( icons());
        mainFrame.setContentPane( getContentPane());
        // Closing the window does nothing by itself; the listener below routes it to quit so
        // executors, listeners and the session are torn down in order.
        mainFrame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosing( WindowEvent e) {
                quit();
            }
        });
        
        // this listener is to monitor any sort of mouse or keyboard hit by the user and send a keep-alive 
        // to the current web-user session
        Toolkit toolkit = mainFrame.getToolkit();
        // Registered on the toolkit rather than the frame, so key and mouse events in any window
        // of this client are seen, including dialogs.
        KeepAliveListener listener = new KeepAliveListener(this);
        toolkit.addAWTEventListener( listener , 
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);  
        
        mainFrame.setResizable( true);
        // The frame can be resized by the user but not below 800 by 500 pixels.
        mainFrame.setMinimumSize( new Dimension( 800, 500));
        mainFrame.pack();
        mainFrame.setLocationByPlatform( true);
        mainFrame.setVisible( true);

        // Created after the frame is shown; serverSessionSet and openAppStatusBrowser use it and
        // expect it to exist.
        appStatusBrowser = new AppStatusBrowser( this);
    }

    public UiFrame getMainFrame() {
        return mainFrame;
    }

    // LOCALE

    public void setLocale() {
        // The locale comes from the bundle accessor, and the UIManager entries below make
        // JOptionPane button labels use the bundle's strings.
        resources = UiBundle.getAccessor( null);
        locale = resources.getLocale();
        JOptionPane.setDefaultLocale( locale);
        UIManager.put( "OptionPane.yesButtonText", getString( Key.YesButtonText));
        UIManager.put( "OptionPane.noButtonText", getString( Key.NoButtonText));
        UIManager.put( "OptionPane.okButtonText", getString( Key.OkButtonText));
        UIManager.put( "OptionPane.cancelButtonText", getString( Key.CancelButtonText));
        timestampFormatWithSeconds = FormatUtil.getTimestampFormat( locale, true);
        timestampFormatWithoutSeconds = FormatUtil.getTimestampFormat( locale, false);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * The JVM default locale, which can differ from the bundle locale returned by getLocale.
     */
    public Locale getUserLocationLocale() {
        return Locale.getDefault();
    }

    public UiBundle.Accessor getBundle() {
        return resources;
    }

    public String getString( Key key) {
        return resources.getString( key);
    }

    public String formatString( Key key, Object... args) {
        return resources.formatString( key, args);
    }

    public String formatString( ResourceMessageFormatArgs<UiBundle.Key> keyAndArgs) {
        return resources.formatString( keyAndArgs);
    }

    public String formatTimestamp( Date timestamp, boolean withSeconds) {
        // A null timestamp gives the bundle's text for an unknown timestamp instead of throwing.
        if ( timestamp == null) {
            return getString( UiBundle.Key.UnknownTimestamp);
        }
        if ( withSeconds) {
            return timestampFormatWithSeconds.format( timestamp);
        } else {
            return timestampFormatWithoutSeconds.format( timestamp);
        }
    }

    // UI CONTENT

    private List<Image> icons() {
        // Images are read at each size in ICON_SIZES; a missing resource is turned into an
        // IOException so it is logged by the same catch as an unreadable image.
        List<Image> icons = new ArrayList<Image>( ICON_SIZES.length);
        for (int size : ICON_SIZES) {
            String png = "/com/albenex/pss/manager/icon" + size + ".png";
            try {
                URL resource = getClass().getResource( png);
                if ( resource == null) {
                    throw new IOException( String.format( "Resource %s not found", png));
                }
                Image img = ImageIO.read( resource);
                icons.add( img);
            } catch (IOException e) {
                LOG.error( "Loading logo: %s", png);
            }
        }
        return icons;
    }

    private void showStartingUpDialog() {
        // The dialog is built once and reused; its cancel action disconnects with cancelPressed
        // set, which is passed on to the client's quit.
        if ( pleaseWaitDialog == null) {
            pleaseWaitDialog = new SimpleWaitDialog( mainFrame, "Starting up", false, null, Dialog.ModalityType.MODELESS,
                serverAddress.toString(), true, new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent e) {
                        disconnect( true);
                    }
                });
        }
        // The default address is shown as "local service"; any other address shows its own text.
        pleaseWaitDialog.setConnectionInfo( serverAddress.isDefault() ? "local service" : serverAddress.toString());
        pleaseWaitDialog.setVisible( true);
    }

    private void closePleaseWaitDialog() {
        // Disposed and forgotten, so the next showStartingUpDialog builds a new dialog.
        if ( pleaseWaitDialog != null) {
            pleaseWaitDialog.dispose();
            pleaseWaitDialog = null;
        }
    }

    private void setStartingUpDialogStatus( String status) {
        if ( pleaseWaitDialog != null) {
            pleaseWaitDialog.setStatus( status);
        }
    }

    /**
     * Callable from any thread: the status text is applied on the event dispatch thread and is
     * dropped if the dialog has already closed.
     */
    public void setStartingUpStatus( final String status) {
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                setStartingUpDialogStatus( status);
            }
        });
    }

    private void showAboutDialog() {
        final JDialog aboutDialog = new JDialog( mainFrame, "About", true);
        JLabel titleLabel = new JLabel( productName());
        JLabel versionLabel = new JLabel( Version.desc( null));
        JLabel localeLabel = new JLabel( locale.getDisplayName( locale) + " [" + locale + "]");
        versionLabel.setFont( versionLabel.getFont().deriveFont( Font.PLAIN));
        JButton closeButton = new JButton( "Close");

        closeButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                aboutDialog.dispose();
            }
        });
        LinkLabel copyrightLabel = new LinkLabel( "Copyright...", new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                CopyrightInfoDialog dialog = new CopyrightInfoDialog( mainFrame);
                dialog.open();
            }
        });
        // The panel is created without a layout because BoxLayout needs the panel itself, so the
        // layout is set on the next line.
        JPanel aboutPanel = new JPanel( null);
        aboutPanel.setLayout( new BoxLayout( aboutPanel, BoxLayout.Y_AXIS));
        aboutPanel.setBorder( BorderFactory
                .createEmptyBorder( 10, 10, 10, 10));
        titleLabel.setAlignmentX( 0.5f);
        aboutPanel.add( titleLabel);
        versionLabel.setAlignmentX( 0.5f);
        aboutPanel.add( versionLabel);
        localeLabel.setAlignmentX( 0.5f);
        aboutPanel.add( localeLabel);

        String serialNumber = serialNumber();
        if ( serialNumber != null) {
            JLabel serialNumberLabel = new JLabel( "EdgeController serial number: MyW-" + serialNumber);
            serialNumberLabel.setAlignmentX( 0.5f);
            aboutPanel.add( serialNumberLabel);
        }

        copyrightLabel.setAlignmentX( 0.5f);
        aboutPanel.add( copyrightLabel);
        aboutPanel.add( Box.createVerticalStrut( 10));
        closeButton.setAlignmentX( 0.5f);
        aboutPanel.add( closeButton);
        aboutDialog.setContentPane( aboutPanel);
        aboutDialog.pack();
        aboutDialog.setLocationRelativeTo( mainFrame);
        aboutDialog.setVisible( true);
    }

    private File getDocumentationPage() {
        // The path comes from the "docs.page.path" property; getMenuBar adds the documentation
        // item only when this file exists.
        String path = OsUtil.getProperty( "docs.page.path");
        return new File( path);
    }

    private void showDocumentationPage() {
        // The file is opened through its absolute file URI; if the browser cannot be started the
        // user sees an error box with that URI.
        URI uri = null;
        try {
            uri = getDocumentationPage().getAbsoluteFile().toURI();
            OsUtil.openBrowser( uri);
        } catch (IOException e) {
            String msg = "Unable to open web browser for " + uri;
            LOG.error( e, msg);
            errorBox( "Browser error", msg);
        }
    }

    private Container getContentPane() {
        // Besides building the content, this assigns homePanel, tabbedPane and statusBar, which
        // other methods use later.
        UiContainer container = new UiContainer( mainFrame);
        homePanel = new HomePanel( mainFrame, DEFAULT_LIST_SIZE);
        tabbedPane = new UiTabbedPane( container);
        tabbedPane.addTab( UiBundle.Key.HomeTabTitle, homePanel);
        tabbedPane.setSelectedComponent( homePanel);

        statusBar = new StatusBar( mainFrame);
        container.setLayout( new BorderLayout());
        container.add( getMenuBar( container), BorderLayout.NORTH);
        container.add( tabbedPane, BorderLayout.CENTER);
        container.add( statusBar, BorderLayout.SOUTH);
        return container;
    }

    // MENUS

    private JMenuBar getMenuBar( UiComponent parent) {
        // Main menu
        UiMenu fileMenu = new UiMenu( parent, UiBundle.Key.FileMenuTitle);
        // Session-related items start disabled and are enabled by serverSessionSet or
        // checkPermissions.
        logoutMenuItem = new UiMenuItem( fileMenu, UiBundle.Key.FileMenuItemLogout);
        logoutMenuItem.setEnabled( false);
        logoutMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                logout();
            }
        });

        changeUserMenuItem = new UiMenuItem( fileMenu, UiBundle.Key.FileMenuItemChangeUser);
        changeUserMenuItem.setEnabled( false);
        changeUserMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                changeUser();
            }
        });

        changePasswordMenuItem = new UiMenuItem( fileMenu, UiBundle.Key.FileMenuItemChangePassword);
        changePasswordMenuItem.setEnabled( false);
        changePasswordMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                changePassword();
            }
        });

        // Quit stays enabled in every state so the user can always leave.
        JMenuItem quitItem = new UiMenuItem( fileMenu, UiBundle.Key.FileMenuItemQuit);
        quitItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                quit();
            }
        });

        fileMenu.add( changeUserMenuItem);
        fileMenu.add( changePasswordMenuItem);
        fileMenu.add( logoutMenuItem);
        fileMenu.add( quitItem);

        // Settings menu

        settingsMenu = new UiMenu( parent, UiBundle.Key.SettingsMenuTitle);
        configureMenuItem = new JMenuItem( "Manager settings...");
        configureMenuItem.setMnemonic( KeyEvent.VK_M);
        configureMenuItem.setEnabled( false);
        configureMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                configure();
            }
        });
        settingsMenu.add( configureMenuItem);

        // Advanced menu

        advancedMenu = new UiMenu( parent, UiBundle.Key.AdvancedMenuTitle);
        restartMenuItem = new JMenuItem( "Restart service");
        restartMenuItem.setMnemonic( KeyEvent.VK_R);
        restartMenuItem.setEnabled( false);
        restartMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                restart();
            }
        });

        exportLogsMenuItem = new JMenuItem( "Export log files");
        exportLogsMenuItem.setMnemonic( KeyEvent.VK_E);
        exportLogsMenuItem.setEnabled( false);
        exportLogsMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                exportLogFiles();
            }
        });

        exportDbMenuItem = new JMenuItem( "Export the database");
        exportDbMenuItem.setMnemonic( KeyEvent.VK_D);
        exportDbMenuItem.setEnabled( false);
        exportDbMenuItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                exportDb();
            }
        });
        
        advancedMenu.add( exportLogsMenuItem);
        advancedMenu.add( restartMenuItem);
        advancedMenu.add( exportDbMenuItem);

        // Help menu
        JMenu helpMenu = new UiMenu( parent, UiBundle.Key.HelpMenuTitle);
        JMenuItem aboutItem = new JMenuItem( "About...");
        aboutItem.setMnemonic( KeyEvent.VK_A);
        aboutItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                showAboutDialog();
            }
        });

        JMenuItem docsItem = new JMenuItem( "Documentation");
        docsItem.setMnemonic( KeyEvent.VK_D);
        docsItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                showDocumentationPage();
            }
        });

        JMenuItem licenceItem = new JMenuItem( "Show Licence...");
        licenceItem.setMnemonic( KeyEvent.VK_L);
        licenceItem.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e) {
                showLicenceAgreement( false);
            }
        });

        helpMenu.add( aboutItem);
        // Checked once while the menu is built; a documentation file that appears later is not
        // added.
        if ( getDocumentationPage().exists()) {
            helpMenu.add( docsItem);
        }
        helpMenu.add( licenceItem);

        // Put them together
        JMenuBar menuBar = new JMenuBar();
        menuBar.add( fileMenu);
        menuBar.add( settingsMenu);
        menuBar.add( advancedMenu);
        menuBar.add( helpMenu);
        return menuBar;
    }

    public void vdsShutdown() {
        // Called on the event dispatch thread by handleVdsServiceEvent; the status bar shows the
        // change.
        statusBar.vdsShutdown();
    }

    public void vdsStatusUpdated( VdsStatus newStatus, VdsFailWarning failWarning) {
        statusBar.vdsStatusUpdated( newStatus, failWarning);
    }

    public void openAppStatusBrowser( Warning atWarning) {
        // Opens the status browser created in showGUI, positioned at the given warning.
        appStatusBrowser.open( atWarning);
    }

    public PssUserOrGroup getLoggedInPssUser() throws RemoteException {
        // The assert runs only when assertions are enabled; otherwise a null user is returned to
        // the caller.
        PssUserOrGroup pssUser = getServer().getAuditSession().getPssUser();
        assert (pssUser != null);
        return pssUser;
    }

    public void changePassword() {
        // Two remote complexity rules are fetched; the alternate rule is used only when it is
        // enabled and the server says the logged-in user needs it, otherwise the standard rule.
        // Stored credentials are replaced only when OK was pressed and the dialog returned
        // credentials.
        try {
            PssUserOrGroup user = getLoggedInPssUser();
            PasswordComplexity alternate = getServer().getPasswordComplexity( true);
            PasswordComplexity standard = getServer().getPasswordComplexity( false);

            PasswordComplexity complexity = (alternate.isEnabled() && getServer()
                    .loggedInUserRequiresAlternatePassword() ? alternate : standard);
            ChangePasswordDialog dialog = new ChangePasswordDialog( mainFrame, user, complexity, null, false);
            dialog.open();
            if ( dialog.wasOkPressed() && dialog.getCredentials() != null) {
                // updatesession with new password
                recentCredentials = dialog.getCredentials();
            }
        } catch (RemoteException x) {
            ErrorBox.show( mainFrame, x);
        }
    }

    public void changeUser() {
        // Shows the connect dialog with the current address and credentials; the old session is
        // closed only after the user presses OK, and the new connection is started on a later
        // event dispatch turn.
        ConnectDialog dialog = new ConnectDialog( mainFrame, serverAddress, preferredAuthType,
                Credentials.withClearPassword( recentCredentials), null, true, false);
        connectDialog = dialog;
        dialog.setVisible( true);
        connectDialog = null;
        if ( dialog.wasOkPressed()) {
            disconnect( false);
            updateConnectDetails( dialog);
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    connectToServer();
                }
            });
        }
    }
    
    // touches the current user session
    public void keepAliveSession() {
        // Ignored with no session, and throttled by MIN_PERIOD_KEEP_ALIVE: with the last touch at
        // 1,000 ms, a call at 4,000 ms is dropped because 4,000 < 6,000, while a call at 6,000 ms
        // goes through. The remote call then runs on its own daemon thread so input handling is
        // not held up.
        if (serverSession == null) return;
        // restrict the number of calls to one each MIN_PERIOD_KEEP_ALIVE milliseconds
        if (System.currentTimeMillis() < MIN_PERIOD_KEEP_ALIVE + keepAliveLastTouch ) return;  
        
        keepAliveLastTouch = System.currentTimeMillis();
        
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getServer().keepAliveSession();
                } catch (Throwable e) {
                    error(e);
                }
            }
        }, "keep-alive-session");
        th.setDaemon(true);
        th.start();
    }
    
    public void loginAfterTimeOut() {
        // Any connect dialog already open is cancelled first so only the time-out dialog stays;
        // the password is cleared but the username is kept, and cancelling the new dialog closes
        // the client.
        if ( connectDialog != null) {
            connectDialog.cancel();
            connectDialog = null;
        }
        disconnect( false);
        recentCredentials.clearPassword();
        ConnectDialog dialog = new ConnectDialog(
                mainFrame,
                serverAddress,
                preferredAuthType,
                recentCredentials,
                new ServerConnectionException( ServerConnectionException.ConErr.CONNECTION_TIMEOUT),
                false, false);
        connectDialog = dialog;
        dialog.setVisible( true);
        connectDialog = null;
        if ( dialog.wasOkPressed()) {
            updateConnectDetails( dialog);
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    connectToServer();
                }
            });
        } else {
            quitAsap();
        }
    }
    
    private void logout() {
        // The menu action opens the login dialog without the expanded server address view.
        logout(false);
    }

    public void logout(boolean expandedServiceAddress) {
        // Unlike loginAfterTimeOut this clears the whole stored credentials, not only the
        // password; cancelling the login dialog closes the client.
        disconnect( false);
        recentCredentials.clear();
        ConnectDialog dialog = new ConnectDialog( mainFrame, serverAddress, preferredAuthType, recentCredentials,
            new ServerConnectionException( ServerConnectionException.ConErr.FIRST_TIME_AUTH_FAIL), false, expandedServiceAddress);
        connectDialog = dialog;
        dialog.setVisible( true);
        connectDialog = null;
        if ( dialog.wasOkPressed()) {
            updateConnectDetails( dialog);
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    connectToServer();
                }
            });
        } else {
            quitAsap();
        }
    }
    
    private void restart() {
        // Asks for confirmation, then warns that the connection will drop before sending the
        // remote restart; any failure goes to the shared error queue.
        if ( JOptionPane.showConfirmDialog( mainFrame, "This will shut down the "
                + Brand.getManagerName() + " background service and restart it.\n\n"
                + "If others are using the service they will be affected.\n\n"
                + "Are you sure you want to restart the service?", "Restart the service?",
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
            JOptionPane.showMessageDialog( mainFrame, "The "
                    + Brand.getManagerName() + " background service " + "is now being restarted.  You\n"
                    + "will lose your connection while the service restarts.", "Restarting the service",
                JOptionPane.WARNING_MESSAGE);
            try {
                getServer().restart();
            } catch (Throwable t) {
                error( t);
            }
        }
    }

    private void configure() {
        // Errors from building or opening the settings dialog go to the shared error queue.
        try {
            ConfigureDialog configureDialog = new ConfigureDialog(mainFrame);
            configureDialog.open();
        } catch (Exception e) {
            error( e);
        }
    }
    
    private void exportDb() {
        ExportDbDialog.exportDatabase( mainFrame, this);
    }
    
    private void exportLogFiles() {
        LogExportWizard.start( mainFrame);
    }


    private void quitAsap() {
        // The flag is set at once so the poller and event handlers stop and error boxes are
        // suppressed; the teardown itself runs later on the event dispatch thread.
        shuttingDown = true;
        invokeLater(true, new Thrunnable() {
            @Override
            public void run() {
                quit();
            }
        });
    }

    private void quit() {
        // Executors stop first so no scheduled or long task runs during teardown; listeners are
        // told before the list is dropped; logging shuts down last so every earlier step can still
        // log.
        if ( longTaskExecutor != null) {
            longTaskExecutor.shutdownNow();
        }

        if ( scheduledInvokeExecutor != null) {
            scheduledInvokeExecutor.shutdownNow();
        }

        LOG.info( "Quitting client");
        shuttingDown = true;

        closePleaseWaitDialog();
        if ( listenerList != null) {
            UiListener[] listeners = listenerList.getListeners( UiListener.class);
            if ( listeners != null) {
                for (UiListener listener : listeners) {
                    listener.uiShuttingDown( this);
                }
            }
            listenerList = null;
        }
        ShutdownWatcher.go();
        if ( appStatusBrowser != null) {
            appStatusBrowser.quit();
            appStatusBrowser = null;
        }
        disconnect( false);

        if ( mainFrame != null) {
            mainFrame.dispose();
            mainFrame = null;
        }
        PssLog.shutdown();
    }

    private void disposeAllWindows() {
        // Every window except the main frame is disposed, so open dialogs from the old session do
        // not stay on screen.
        Window[] windows = Window.getWindows();
        if ( windows != null) {
            for (Window window : windows) {
                if ( window != mainFrame) {
                    window.dispose();
                }
            }
        }
    }

    // Connection with server

    private void disconnect( boolean cancelPressed) {
        // Logout is sent to the session on a best-effort basis: a failure is logged and the rest
        // of the teardown still runs, ending with the RMI client being stopped.
        disposeAllWindows();
        PssServerSession sess = serverSession;
        if ( sess != null) {
            try {
                sess.logout();
            } catch (Throwable t) {
                LOG.error( t, "Error during server session logout");
            }
            LOG.info( "Sent logout to serverSession");
            serverSession = null;
        }
        if ( statusBar != null) {
            statusBar.serverSessionClosed();
        }
        serverSession = null;
        serverSessionAuthenticationToken = null;
        clearRmiClient( cancelPressed);
    }

    private void clearRmiClient( boolean cancelPressed) {
        // The client is read once into a local so a concurrent change to the field cannot make the
        // null check and the quit call act on different objects.
        LOG.info( "Clearing RMI Client");
        // try to remove it as much as possible multi-threading issues
        RmiUiClient copy = client;
        if ( copy != null) {
            // this stops reconnect attempts.
            copy.quit( cancelPressed);
            client = null;
        }
        RmiHelper.stopClient();
    }

    public void connectToServer() {
        showStartingUpDialog();
        try {
            LOG.info( "connectToServer: %s ", serverAddress);

            InetAddress clientAddress = Hostname.getLocalHost();
            boolean local = false;
            if ( serverAddress.isLocal() || serverAddress.host.equals( clientAddress.getHostAddress())) {
                // assume the server is on the localHost.
                local = true;
            }
            clientConnectInfo = new ClientConnectInfo( clientAddress.getHostName(),
                clientAddress.getHostAddress(), Version.getApplicationVersionLabel(), local);
            client = new RmiUiClient( this, newServerConnectInfo());
            client.start();
        } catch (Throwable t) {
            error( t);
        }
    }

    private ServerConnectInfo newServerConnectInfo() {
        // Built fresh from the current address, credentials and client info each time, so edits
        // from updateConnectDetails are picked up.
        return new ServerConnectInfo( serverAddress, recentCredentials, clientConnectInfo);
    }

    public void serverInitialised() throws RemoteException {
        LOG.info( "Server initialised");
        // Runs off the UI thread as it makes remote calls and waits for initial setup
        Thread t = new Thread( new Runnable() {

            // Runs off the event dispatch thread because it makes remote calls and can wait on the
            // setup dialog for a long time.
            @Override
            public void run() {
                try {
                    if ( client.logicServiceRemote.getInitialSetupRequired() != null) {
                        // get dialogs out of the way of the web setup
                        for (Window w : Window.getWindows()) {
                            // Dialogs are hidden so the browser-based initial setup is not covered
                            // by them.
                            if ( w instanceof JDialog) {
                                w.setVisible( false);
                            }
                        }

                        int attempts = 0;
                        String serverUri = null;
                        // Asks for the web address up to ten times at 500 ms gaps, stopping early
                        // once an address arrives or the client is gone; still empty after that
                        // throws an Error, which the catch below reports.
                        while (StringUtil.isEmpty( serverUri) && client != null && attempts++ < 10) {
                            Thread.sleep( 500L);
                            serverUri = client.logicServiceRemote.getMainWebUriStr();
                        }
                        if ( StringUtil.isEmpty( serverUri)) {
                            throw new Error( "failed to retrieve server address");
                        }
                        URI uri = URI.create( serverUri);

                        OsUtil.openBrowser( uri);
                        // add a cancel button to a JOPtionPane
                        JOptionPane pane = new JOptionPane( "Set up " + Brand.getManagerName(),
                            JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
                            new Object[] { "Cancel" });
                        // A single Cancel button; the poller started below hides the dialog once
                        // setup is done, which also ends the blocking setVisible call.
                        pane.setMessage( "Please agree to the license agreement in your web browser");
                        JDialog dlg = pane.createDialog( mainFrame, "Set up " + Brand.getManagerName());
                        pollSetupDialog( dlg);
                        try {
                            // The modality is set before showing so this thread waits until the
                            // dialog is hidden or cancelled.
                            dlg.setModalityType( Dialog.ModalityType.APPLICATION_MODAL); // make it modal again
                            dlg.setVisible( true);
                        } finally {
                            dlg.dispose();
                        }
                        // Checked again after the dialog closes because the user may have pressed
                        // Cancel before setup finished; in that case the error is reported and no
                        // session is started.
                        if ( client.logicServiceRemote.getInitialSetupRequired() != null) {
                            error( new ServerConnectionException(
                                    ServerConnectionException.ConErr.INITIAL_SETUP_REQUIRED, Brand.getManagerName()
                                            + " requires initial set up through the web application."));
                            return;
                        }
                    }
                    // Reached when no initial setup is needed or setup completed while the dialog
                    // was open.
                    initServerSession();
                } catch (Throwable t) {
                    error( t);
                }
            }

            private void pollSetupDialog( final JDialog dlg) {
                // Checks every 250 ms whether setup is still needed and hides the dialog once it
                // is not or the client has gone; on any error the dialog is hidden as well so the
                // waiting thread is released.
                Thread t = new Thread(() -> {
                    try {
                        while (true) {
                            Thread.sleep( 250);
                            if ( client == null || client.logicServiceRemote.getInitialSetupRequired() == null) {
                                break;
                            }
                        }
                        dlg.setVisible( false);

                    } catch (Throwable x) {
                        LOG.error( x, "error awaiting inital setup");
                        dlg.setVisible( false);
                    }
        
                });
                t.start();
            }
        }, "server-session-init");
        t.start();
    }

    public void serverSessionInitFailed( ServerConnectionException cause) throws RemoteException {
        // Each known failure type gets its own dialog flow; a null cause or any other type falls
        // through to the generic report, which ends the client.
        if ( cause != null) {
            LOG.error( "Server init failed; cause=%s", cause);
        }

        try {
            if ( cause instanceof InitFileSpaceError) {
                selectFileSpaceDirs( (InitFileSpaceError) cause);
            } else if ( cause instanceof VersionUpgradeRequiredException) {
                String loadDataPath = ((VersionUpgradeRequiredException) cause).getLoadDataPath();
                confirmVersionUpgrade( loadDataPath);
            } else if ( cause instanceof DirectoryPermissionException) {
                confirmFixFolderPermissions( (DirectoryPermissionException) cause);
            } else if ( cause instanceof SchemaUpgradeFailed) {
                reportSchemaUpgradeFailed( (SchemaUpgradeFailed) cause);
            } else if ( cause instanceof RestartRequiredException) {
                // not null cause, cause contains message
                serviceRestartRequired();
            } else if ( cause instanceof ServerInitialisingException) {
                // just show error high level
                error( cause);
            } else {
                reportServerInitException( cause);
            }
        } catch (Exception ix) {
            LOG.error( ix, "Error reporting server init failed to user");
            // If even the reporting fails there is no safe way to continue, so the client closes.
            quitAsap();
        }
    }

    private void initServerSession() throws Exception {
        // On the first attempt the session is not fetched; the thrown login exception travels
        // through error and showErrors to serverConnectionFailed, which shows the login dialog and
        // clears firstAttempt, so the next connect goes past this point.
        LOG.info( "Init Server Session");
        if ( client == null) {
            // this should never happen really
            LOG.error( "UI.client is null! Ignoring initServerSession call.");
            return;
        }
        recentServerOsName = client.getServerOsName( recentServerOsName);
        preferredAuthType = client.getPreferredAuthType( preferredAuthType);
        if ( firstAttempt) {
            // ensure login after initialisation even if cached credentials.
            throw new PssLoginException( ServerConnectionException.ConErr.LOGIN_ERROR, "First time login");
        }

        // Every later call on serverSession goes through the timing proxy.
        serverSession = proxyServerSession( client.getServerSession());
        LOG.info( "initServerSession - got PssServerSession");
        // this is the one place where login is genuinely first time.
        firstAttempt = false;

        Set<PssOptionalFeature> serverFeatures = serverSession.getEnabledFeatures();
        // The server's enabled feature set is used for both the enabled and the licensed feature
        // lists.
        PssOptionalFeature.initEnabledFeatures( serverFeatures);

        PssOptionalFeature.initLicencedFeatures( serverFeatures);

        serverSessionAuthenticationToken = serverSession.getAuthenticationToken();
        // The GUI updates run later on the event dispatch thread, after the token has been stored.
        invokeLater( new Thrunnable() {

            @Override
            public void run() throws RemoteException {
                serverSessionSet();
            }
        });
    }

    private PssServerSession proxyServerSession(PssServerSession realSession) {
        // Each call is timed and counted in a new ServerSessionStats; an InvocationTargetException
        // is unwrapped and its cause rethrown, so callers see the remote call's own exception,
        // such as a RemoteException, rather than a reflection wrapper.
        serverSessionStats = new ServerSessionStats();
        return (PssServerSession) Proxy.newProxyInstance(getClass().getClassLoader(), 
            new Class<?>[] { PssServerSession.class }, new InvocationHandler() {

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    long startNanos = System.nanoTime();
                    
                    Object ret = null;
                    InvocationTargetException ex = null;
                    try {
                        ret = method.invoke(realSession, args);
                    } catch (InvocationTargetException e) {
                        ex = e;
                    }
                    
                    long endNanos = System.nanoTime();
                    serverSessionStats.methodCalled(method, endNanos - startNanos);
                    
                    if (ex != null) {
                        throw ex.getCause();
                    }
                    return ret;
                }
            });
    }
    
    /**
     * Call counts and timings per proxied session method; synchronized because the poller, the
     * event dispatch thread and worker threads all call through the proxy.
     */
    private static class ServerSessionStats {
        
        private long totalNumCalls;
        private long totalExecutionTimeNanos;
        private Map<Method, CallStats> calls = new HashMap<Method, CallStats>();
        
        public ServerSessionStats() {}
        
        public synchronized void methodCalled(Method method, long executionTimeNanos) {
            totalNumCalls++;
            totalExecutionTimeNanos += executionTimeNanos;
            
            CallStats call = calls.get(method);
            if (call == null) {
                call = new CallStats(method);
                calls.put(method, call);
            }
            call.methodCalled(executionTimeNanos);
        }
        
        /**
         * getServiceEventReport is taken out of the percentage base and its row shows "n/a". For
         * example with 10,000 total nanos of which 8,000 are event report calls, a method with 500
         * nanos shows 500*100/2000 = 25%.
         */
        public synchronized void log() {
            LOG.info("Server session stats...");
            LOG.info("totalCalls: %s, totalNanos: %s", totalNumCalls, totalExecutionTimeNanos);
            
            List<CallStats> stats = new ArrayList<CallStats>(calls.values());
            Collections.sort(stats);
            
            long totalNonEventReportExecutionTimeNanos = totalExecutionTimeNanos;
            Method getServiceEventReport = null;
            for(CallStats s : stats) {
                if (s.method.getName().equals("getServiceEventReport")) {
                    getServiceEventReport = s.method;
                    totalNonEventReportExecutionTimeNanos -= s.executionTimeNanos;
                    break;
                }
            }
            
            LOG.info("call execution time...");
            String fmt = "%15s, %3s, %40s, %8s, %12s, %12s, %12s";
            LOG.info(fmt, "nanos", "%", "method", "calls", "minNanos", "maxNanos", "avgNanos");    
            for(CallStats s : stats) {
                long percent = (s.method == getServiceEventReport ? -1 :
                    divOr0(s.executionTimeNanos * 100, totalNonEventReportExecutionTimeNanos));
                
                LOG.info(fmt, s.executionTimeNanos, (percent < 0 ? "n/a" : percent),
                    s.method.getName(), s.numCalls, s.minNanos, s.maxNanos, divOr0(s.executionTimeNanos, s.numCalls));
            }
        }
        
        private long divOr0(long n, long d) {
            return (d == 0 ? 0 : n / d);
        }
    }
    
    /**
     * Sorts by total execution time descending, then by call count descending, then by method
     * name.
     */
    private static class CallStats implements Comparable<CallStats> {
        
        private Method method;
        private long numCalls;
        private long executionTimeNanos;
        private long minNanos;
        private long maxNanos;
        
        public CallStats(Method method) {
            this.method = method;
        }
        
        public void methodCalled(long executionTimeNanos) {
            // The first call sets both min and max because numCalls is still 0.
            if (numCalls == 0 || executionTimeNanos < minNanos) {
                minNanos = executionTimeNanos;
            }
            if (numCalls == 0 || executionTimeNanos > maxNanos) {
                maxNanos = executionTimeNanos;
            }
            numCalls++;
            this.executionTimeNanos += executionTimeNanos;
        }

        @Override
        public int compareTo( CallStats s) {
            if (executionTimeNanos < s.executionTimeNanos) {
                return 1;
            }
            if (executionTimeNanos > s.executionTimeNanos) {
                return -1;
            }

            if (numCalls < s.numCalls) {
                return 1;
            }
            if (numCalls > s.numCalls) {
                return -1;
            }

            return method.getName().compareTo(s.method.getName());
        }
    }

    public interface ActionPerformListener {

        void actionUpdated( int m_SelectedIndex);
    }

    private void serverSessionSet() throws RemoteException {
        // The session may have been cleared between initServerSession queuing this task and its
        // running, and then nothing is enabled.
        if ( serverSession == null) {
            return;
        }
        appStatusBrowser.setAppMonitor( serverSession);
        statusBar.setAppMonitor( serverSession);
        closePleaseWaitDialog();
        permissionsUpdated();
        changeUserMenuItem.setEnabled( true);
        logoutMenuItem.setEnabled( true);
        changePasswordMenuItem.setEnabled( true);

        homePanel.logicInitComplete();

        statusBar.serverSessionInitialised();
        // isServerFrozen gives true when the check fails, so the status bar then shows the frozen
        // state.
        statusBar.serviceStatusUpdated( isServerFrozen());
    }

    public boolean hasPermission( PssPermission permission) {
        // Any failure is reported through error and counts as no permission.
        try {
            return getServer().hasPermission( permission);
        } catch (Exception x) {
            error( x);
            return false;
        }
    }

    public boolean canAssignPermission( PssPermission permission) {
        try {
            return getServer().canAssignPermission( permission);
        } catch (Exception x) {
            error( x);
            return false;
        }
    }

    public void permissionsUpdated() {
        // Runs on the calling thread, not queued; it is called from the event dispatch thread by
        // the event handler and by serverSessionSet.
        invokeNow( true, new Thrunnable() {

            @Override
            public void run() {
                checkPermissions();
                statusBar.checkPermissions();
            }
        });
    }

    protected void checkPermissions() {
        // Each hasPermission is a separate remote call; configure is enabled when any one of the
        // five edit permissions is held.
        configureMenuItem.setEnabled( hasPermission( PssPermission.STORAGE_CONFIG_EDIT)
                || hasPermission( PssPermission.SITE_MANAGER_SETTINGS_EDIT)
                || hasPermission( PssPermission.WEB_SERVER_SETTINGS_EDIT)
                || hasPermission( PssPermission.UI_SETTINGS_EDIT)
                || hasPermission(PssPermission.LOGIN_MODE_EDIT));
        exportLogsMenuItem.setEnabled(hasPermission(PssPermission.DOWNLOAD_SYSTEM_LOG));
        restartMenuItem.setEnabled(hasPermission(PssPermission.SERVER_RESTART));
        exportDbMenuItem.setEnabled(hasPermission(PssPermission.DATABASE_EXPORT));
    }

    // ERRORS

    public void errorBox( String title, String message) {
        ErrorBox.show( mainFrame, title, message);
    }

    public void error( Throwable e) {
        // RMI connect failures are only logged, a lost remote object or a socket time-out becomes
        // a connection-lost error that drops other queued errors, and errors caused by server
        // shutdown are only logged. Only the error that finds the queue empty schedules
        // showErrors; later ones are picked up by that running loop.
        boolean clearQueue = false;
        if ( (e instanceof ConnectException) || (e instanceof ConnectIOException)) {
            // if there is an immediate connection exception - don't report it
            LOG.error( "Received RMI error: %s", e);
            return;
        } else if ( e instanceof NoSuchObjectException && e.getMessage().equals( "no such object in table")) {
            LOG.error( "Received NoSuchObject RMI error - probably after reconnect?: %s", e);
            e = new ServerConnectionException( ServerConnectionException.ConErr.CONNECTION_LOST,
                    "The connection to the service was lost");
            clearQueue = true;
        } else if ( e instanceof SafeRemoteException
                && ((SafeRemoteException) e).getSanitisedMessages().contains( "java.net.SocketTimeoutException")) {
            e = new ServerConnectionException( ServerConnectionException.ConErr.CONNECTION_LOST,
                    "The connection to the service was lost");
            clearQueue = true;
        } else if ( e.getCause() instanceof ShutDownInProgress) {
            // swallow error as we are shutting down.
            LOG.error( e, "Received ShutdownInProgress; not reporting to user.");
            return;
        }
        boolean queueWasEmpty;
        synchronized (errorQueue) {
            // The head is kept because showErrors may be displaying it and removes it on its next
            // pass; only the errors behind it are dropped.
            if ( clearQueue) {
                Throwable head = errorQueue.poll();
                errorQueue.clear();
                if ( head != null) {
                    errorQueue.add( head);
                }
            }
            queueWasEmpty = errorQueue.isEmpty();
            errorQueue.add( e);
        }
        if ( queueWasEmpty) {
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    showErrors();
                }
            });
        }
    }

    private void showErrors() {
        // Each pass removes the previous head and peeks the next, so the error on screen stays in
        // the queue while shown. A full filesystem is shown at most once per run; a connection
        // error empties the queue and starts the reconnect flow unless closing.
        boolean shownFull = false;
        boolean first = true;
        while (true) {
            Throwable e;
            synchronized (errorQueue) {
                if ( !first) {
                    errorQueue.remove();
                } else {
                    first = false;
                }
                e = errorQueue.peek();
            }
            if ( e == null) {
                return;
            }
            Throwable root = ExceptionUtil.rootCause( e);
            if ( root instanceof FilesystemFull) {
                if ( !shownFull) {
                    ErrorBox.show( mainFrame, root.getMessage());
                    shownFull = true;
                }
                continue;
            } else if ( root instanceof ServerConnectionException) {
                errorQueue.clear();
                if ( !shuttingDown) {
                    serverConnectionFailed( (ServerConnectionException) root);
                }
                return;
            } else if ( root instanceof SafeRemoteException) {
                ErrorBox.show( mainFrame, (SafeRemoteException) root);
                continue;
            } else if ( root instanceof RemoteException) {
                LOG.error( root, "RemoteException to UI");
                ErrorBox.show( mainFrame, e);
            } else {
                ErrorBox.show( mainFrame, e);
            }
        }
    }

    // INIT SETUP

    public void bringToFront() {
        // Restores the main frame if minimised and raises it.
        UiUtil.deiconifyAndBringToFront( mainFrame);
    }

    /*
     * Select file space dirs
     */

    public void selectFileSpaceDirs( final InitFileSpaceError fsError) {
        // The message with the previous validation problem is shown only when there is one;
        // cancelling the directory dialog closes the client, and any failure is reported and also
        // closes it.
        final ValidationResult previousResult = fsError.getValidationResult();
        final LogicImpl.FileSpaceInitSettings fsSettings = fsError.getProblemSettings();
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                closePleaseWaitDialog();

                if ( previousResult != null) {
                    String msg = "<html>There was a problem with the configured filespace directory:"
                            + "<br><br><b>Filespace: </b>" + fsError.getProblemFileSpace()
                            + "<br><b>Directory: </b>" + fsError.getProblemPath()
                            + "<br><b>Problem: </b>" + previousResult.getResultMessage() + "<br><br>"
                            + "Please select another directory to use.<br><br></html>";
                    JOptionPane.showMessageDialog( mainFrame, msg, "File space directory",
                        JOptionPane.ERROR_MESSAGE);
                }
                try {

                    InitFilespaceDirsDialog dialog = new InitFilespaceDirsDialog( mainFrame, fsSettings);
                    dialog.open();
                    if ( isConnectedToServer()) {
                        if ( dialog.wasCancelled()) {
                            quitAsap();
                        } else {
                            showStartingUpDialog();
                            client.initialiseFileSpaceDirs( Ui.this, dialog.getFileSpaceInitSettings());
                        }
                    }
                } catch (Exception x) {
                    error( x);
                    quitAsap();
                }
            }
        });
    }

    private boolean showLicenceAgreement( boolean requireAgreement) {
        // True only when OK was pressed; the dialog is disposed even if opening it throws.
        LicenceAgreementDialog dlg = new LicenceAgreementDialog( mainFrame, requireAgreement);
        try {
            dlg.open();
            boolean ok = dlg.wasOkPressed();
            return ok;
        } finally {
            dlg.dispose();
        }
    }

    /*
     * Confirm folder permissions
     */

    public void confirmFixFolderPermissions( final DirectoryPermissionException e) {
        // The flag is true only when the user answers yes and the local administrator check
        // passes; YES_OPTION and OK_OPTION share the same value in JOptionPane, so the comparison
        // matches a yes. Without confirmation the client closes.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                closePleaseWaitDialog();
                try {
                    String msg = Brand.getManagerName()
                            + " must fix permissions on the following folder(s) before it can run:\n";
                    for (File f : e.getBadDirs()) {
                        msg += "  " + f + "\n";
                    }
                    msg += "\n";
                    msg += "Please confirm that the contents are valid before proceeding.";

                    fixFolderPermissionsConfirmed = (JOptionPane.showConfirmDialog( mainFrame, msg,
                        "Confirm folder permissions change", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
                            && checkIsLocallyConnectedAdmin();

                    if ( isConnectedToServer()) {
                        if ( fixFolderPermissionsConfirmed) {
                            showStartingUpDialog();
                            client.initialiseFixFolderPermissions( Ui.this);
                        } else {
                            quitAsap();
                        }
                    }
                } catch (Exception x) {
                    error( x);
                    quitAsap();
                }
            }

        });
    }

    private boolean checkIsLocallyConnectedAdmin() throws LoginException {
        // Show native error message dialog if not admin
        if ( clientConnectInfo != null && clientConnectInfo.isLocal()) {
            if ( !isAdministrator()) {
                JOptionPane.showMessageDialog(
                    mainFrame,
                    "You must run " + Brand.getProductName() + " as an administrator to perform this operation",
                    "Administrative Operation", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        } else {
            JOptionPane.showMessageDialog(mainFrame, "You must run " + Brand.getProductName()
                    + " locally as an administrator to perform this operation", "Administrative Operation",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean isAdministrator() throws LoginException {
        // True only when a subject is returned and Authorisation recognises it as an OS
        // administrator.
        Subject subject = Authorisation.loginIfRequired();
        if ( subject != null && Authorisation.isOsAdminSubject( subject)) {
            return true;
        }
        return false;
    }

    /*
     * Confirm upgrade
     */

    public void reportSchemaUpgradeFailed( final SchemaUpgradeFailed cause) {
        // Shows the versions and the problem, then closes the client; nothing is retried from
        // here.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                closePleaseWaitDialog();

                String schemaHash = StringUtil.defaultIfEmpty( cause.getFromSchemaFingerprint(), "(Unknown)");
                // Fingerprints longer than 15 characters are cut to their last 6; for example a
                // 20-character fingerprint keeps characters 14 to 19 counting from 0.
                if ( schemaHash.length() > 15) {
                    // shorten to last 6 characters
                    schemaHash = schemaHash.substring( schemaHash.length() - 6);
                }

                JOptionPane.showMessageDialog(
                    mainFrame,
                    String.format( "Database upgrade problem: the existing database cannot be upgraded.\n\n"
                            + "New version: " + Version.getApplicationVersionLabel() + "\n"
                            + "Existing version: " + cause.getFromApplicationVersion() + " (database code '"
                            + schemaHash + "')\n\n" + "Problem: " + cause.getMessage() + "\n\n"
                            + "Your data has not been affected. " + "Please contact your support\n"
                            + "team for more information."));

                quitAsap();
            }
        });
    }

    public void reportServerInitException( final ServerConnectionException cause) {
        // An infrastructure directory error adds its validation text to the message; either way
        // the client closes after the box.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                closePleaseWaitDialog();

                if ( cause instanceof InitInfrastructureDirError) {
                    InitInfrastructureDirError x = (InitInfrastructureDirError) cause;
                    String vr = x.getValidationResult();
                    String msg = "There was an unexpected error during the service initialisation.\n"
                            + vr + "\n" + "Please contact your support team for more information.";
                    ErrorBox.show( mainFrame, cause, msg);
                } else {
                    ErrorBox
                            .show( mainFrame, cause,
                                "There was an unexpected error during the service initialisation.  Please contact your support team for more information:");
                }

                quitAsap();
            }
        });
    }

    public void confirmVersionUpgrade( final String oldDataPath) {
        // The licence must be accepted first; when old data cannot be upgraded directly the user
        // must also agree to a new empty database. Refusing either closes the client, and agreeing
        // sends the upgrade request through the client.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                closePleaseWaitDialog();
                // the licence must be agreed to before upgrading
                try {
                    if ( !showLicenceAgreement( true)) {
                        quitAsap();
                        return;
                    }
                    if ( oldDataPath != null) {
                        if ( JOptionPane.showConfirmDialog(
                            mainFrame,
                            "The database in "
                                    + oldDataPath
                                    + " cannot be upgraded\n"
                                    + "without installing an intermediate software version.\n"
                                    + "A new, empty database will be created - and the old data orphaned.\n\n"
                                    + "Would you like to continue?", "Create new database",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
                            quitAsap();
                            return;
                        }
                    }

                    if ( isConnectedToServer()) {
                        showStartingUpDialog();
                        client.initialiseVersionUpgrade( Ui.this, null);
                    }
                } catch (Exception x) {
                    error( x);
                    quitAsap();
                }
            }
        });
    }

    public void serviceRestartRequired() {
        // Informs the user and closes the client if still connected.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                closePleaseWaitDialog();
                JOptionPane.showMessageDialog(
                    mainFrame,
                    "The service has changed its configuration and must\n\n"
                            + "restart.  Please wait a few seconds and then start\n\n" + "the "
                            + Brand.getManagerName() + " application again", "Service Restarting",
                    JOptionPane.INFORMATION_MESSAGE);
                if ( isConnectedToServer()) {
                    quitAsap();
                }
            }
        });

    }

    // Connection

    private boolean isConnectedToServer() {
        // Only checks that a client exists; a session may still be missing while the client is
        // connecting.
        return client != null;
    }

    /**
     * Set by confirmFixFolderPermissions after the user's answer.
     */
    public boolean isFixFolderPermissionsConfirmed() {
        return fixFolderPermissionsConfirmed;
    }

    // Thread runners

    public void invokeInThread( final boolean quitOnError, final Thrunnable thrunnable) {
        // Runs on a new thread; a failure shows an error box unless closing, and with quitOnError
        // the client then closes through quitAsap.
        Thread th = new Thread( new Runnable() {

            @Override
            public void run() {
                try {
                    thrunnable.run();
                } catch (Throwable e) {
                    if ( !shuttingDown) {
                        ErrorBox.show( mainFrame, e);
                        if ( quitOnError) {
                            quitAsap();
                        }
                    }
                }
            }
        });
        th.start();
    }

    /**
     * Runs the task later on the event dispatch thread.
     * 
     * @param quitOnError
     * @param r
     */
    public void invokeLater( final boolean quitOnError, final Thrunnable r) {
        // Wraps invokeNow so a task posted for later gets the same error handling as one run at
        // once.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                invokeNow( quitOnError, r);
            }
        });
    }

    public void invokeLater( final Thrunnable r) {
        // Errors are shown but the client keeps running.
        invokeLater( false, r);
    }

    public void invokeNow( final boolean quitOnError, final Thrunnable runnable) {
        // Runs on the caller's thread; unlike invokeInThread it calls quit directly when
        // quitOnError is set.
        try {
            runnable.run();
        } catch (Throwable e) {
            if ( !shuttingDown) {
                ErrorBox.show( mainFrame, e);
                if ( quitOnError) {
                    quit();
                }
            }
        }
    }

    // Client notifications

    public void serverSessionTimedOut() {
        // Called from the poller; clearing the session first stops polling and event handling
        // before the re-login dialog is queued.
        serverSession = null;
        invokeLater( new Thrunnable() {

            @Override
            public void run() {
                try {
                    loginAfterTimeOut();
                } catch (Exception x) {
                    error( x);
                }
            }
        });
    }

    public void serverSessionClosing() {
        // The poller then idles until a new session exists; no dialog is shown.
        serverSession = null;
    }

    public void pssUsersUpdated() {
        // Status bar refresh runs on the event dispatch thread; failures go to the error queue.
        invokeLater( new Thrunnable() {

            @Override
            public void run() {
                try {
                    statusBar.pssUsersUpdated();
                } catch (Exception x) {
                    error( x);
                }
            }
        });
    }

    public void serverConnectionFailed( ServerConnectionException x) {
        // The session is dropped even when closing. A required password change keeps the client
        // until the change dialog is done; every other failure stops it at once. Open input
        // dialogs are cancelled and other dialogs hidden before a new dialog appears.
        serverSession = null;

        if ( shuttingDown) {
            return;
        }
        boolean clearCredentials = !( x instanceof PasswordChangeRequiredException);
        if (clearCredentials) {
            clearRmiClient( false);
        }

        for (Window w : Window.getWindows()) {
            if ( w instanceof InputDialog) {
                ((InputDialog) w).cancel();
            } else if ( w instanceof JDialog) {
                w.setVisible( false);
            }
        }

        if ( x instanceof PasswordChangeRequiredException) {
            manditoryPasswordChange( (PasswordChangeRequiredException) x);
            return;
        }

        // A login failure on the very first attempt is relabelled as an ordinary "Please Log in"
        // prompt rather than shown as an error.
        if ( firstAttempt && (x instanceof PssLoginException)) {
            x = new ServerConnectionException( ServerConnectionException.ConErr.FIRST_TIME_AUTH_FAIL, "Please Log in", x);
        }
        // After the first attempt this is set false even if login failed.

        firstAttempt = false;
        boolean reconnect = false;

        // OK stores the entered details and reconnects on a later event dispatch turn; cancel
        // closes the client.
        ConnectDialog dialog = new ConnectDialog( mainFrame, serverAddress, preferredAuthType, recentCredentials, x,
            false, false);
        dialog.setVisible( true);
        if ( dialog.wasOkPressed()) {
            updateConnectDetails( dialog);
            reconnect = true;
        }

        if ( reconnect) {
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    connectToServer();
                }
            });
        } else {
            quitAsap();
        }
    }

    private void manditoryPasswordChange(PasswordChangeRequiredException e) {
        // After the user changes the password the client is stopped and a login dialog asks for
        // the new credentials; cancelling it closes the client.
        ChangePasswordDialog dialog = new ChangePasswordDialog( getMainFrame(), e.getUser(), e.getComplexity(),
                e.getCredentials(), true);
        dialog.open();
        clearRmiClient(false);
        ConnectDialog connectDialog = new ConnectDialog( mainFrame, serverAddress, preferredAuthType, recentCredentials,
            new ServerConnectionException( ServerConnectionException.ConErr.FIRST_TIME_AUTH_FAIL), false, false);
        connectDialog.open();
        if ( connectDialog.wasOkPressed()) {
            updateConnectDetails( connectDialog);
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    connectToServer();
                }
            });
        } else {
            quitAsap();
        }
    }


    private void updateConnectDetails( ConnectDialog dialog) {
        // Takes the address and credentials from the dialog the user accepted.
        updateConnectDetails( dialog.getServerAddress(), dialog.getCredentials());
    }

    private void updateConnectDetails( ServerAddress address, Credentials credentials) {
        // Only the address and username are saved to the settings; the password stays in memory.
        serverAddress = address;
        recentCredentials = credentials;
        ClientSettings.saveServerConnectAddress( serverAddress);
        ClientSettings.setServerUsername( recentCredentials.getUsername());
    }

    // Long tasks

    /**
     * add a long running task
     * 
     * @param callable
     */
    public <V> Future<V> addLongTask( Callable<V> callable) {
        // Runs on longTaskExecutor; after quit has shut that executor down, submitting is rejected
        // by the executor.
        return longTaskExecutor.submit( callable);
    }

    // misc

    public boolean developmentMode() {
        // Refreshes the cached site first, so the answer is false whenever there is no session or
        // the site could not be fetched.
        getSite();
        return (site != null) && site.developmentMode();
    }

    private void getSite() {
        // Fetched once per session and kept; dropped when the session is gone so the next session
        // loads its own.
        if ( serverSession == null) {
            site = null;
        } else if ( site == null) {
            try {
                site = getServer().getSite();
            } catch (RemoteException e) {
                // site stays null if the remote call fails
                LOG.error( e, "Error getting site settings");
            }
        }
    }

    /**
     * Get entire logs from the service virtual server
     * 
     * @param outStream
     * @throws Exception
     */
    public void getServiceLogEntries( OutputStream outStream) throws Exception {
        // Uses the current client or, when not connected, a temporary client that is stopped
        // afterwards; any failure writes a fixed message to the stream in UTF-8 instead of
        // throwing.
        try {
            if ( isConnectedToServer()) {
                client.getLogEntries( outStream);
            } else {
                RmiUiClient client = new RmiUiClient( this, newServerConnectInfo());
                client.getLogEntries( outStream);
                clearRmiClient( false);
            }
        } catch (Throwable t) {
            LOG.error( t, "System shutting down, logs not available");
            String entry = "System shutting down, logs not available";
            outStream.write( entry.getBytes( StringUtil.UTF8));
        }
    }

    public String getServiceInformation() {
        // Same pattern as getServiceLogEntries: a temporary client when not connected, and a fixed
        // message instead of an exception.
        String serviceVersion;
        try {
            if ( isConnectedToServer()) {
                serviceVersion = client.getServiceInformation();
            } else {
                RmiUiClient client = new RmiUiClient( this, newServerConnectInfo());
                serviceVersion = client.getServiceInformation();
                clearRmiClient( false);
            }
        } catch (Throwable t) {
            LOG.error( t, "System shutting down, Service version is not available");
            serviceVersion = "System shutting down, Service version is not available";
        }
        return serviceVersion;

    }

    public void checkFileSpace( final FileSpace fileSpace, final boolean isNew, final boolean mayHaveNewPath,
            final Runnable runAfterCheck) {

        // The remote check runs off the event dispatch thread; the cluster size is raised to at
        // least 1, and runAfterCheck is posted to the event dispatch thread even when the check
        // failed.
        invokeInThread( false, new Thrunnable() {

            @Override
            public void run() throws Throwable {
                try {
                    FileSpaceValidationResult fileSpaceValidationResult = getServer().checkFileSpaceStatus(
                        fileSpace, isNew, mayHaveNewPath);
                    FileSpaceStatus status = fileSpaceValidationResult.getFileSpaceStatus();
                    fileSpace.setStatus( status);
                    fileSpace.setClusterSize( Math.max( 1, fileSpaceValidationResult.getClusterSize()));
                    fileSpace.setValidationResult( fileSpaceValidationResult.getValidationResult());
                } catch (Throwable t) {
                    LOG.error( t, "Error during filespace validation.");
                }
                SwingUtilities.invokeLater( runAfterCheck);
            }
        });
    }

    public boolean isServerFrozen() {
        // A failure is reported through error and counts as frozen.
        try {
            return getServer().isServerFrozen();
        } catch ( Throwable t) {
            LOG.error( t, "Error on checking if the service is frozen");
            error( t);
            return true;
        }
    }
    
    public String getBasestationRandomIdasHex() {
        try {
            // The id is formatted as 8 lower-case hex digits with leading zeros; for example 255
            // gives "000000ff". Any failure gives null.
            return String.format( "%08x", getServer().getBasestation().getRandomId());
        } catch ( Throwable t) {
            LOG.error( t, "Error on getting the basestation random id");
            return null;
        }
    }

    public ScheduledFuture<?> scheduleAnimationTask( Runnable command, long initialDelay, long period, TimeUnit unit) {
        // The executor thread only posts the command to the event dispatch thread, so the command
        // itself always runs there; after quit the executor is shut down and scheduling is
        // rejected.
        return scheduledInvokeExecutor.scheduleAtFixedRate( newInvokeLaterRunnable( command), initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleDelayedTask( Runnable command, long delay, TimeUnit unit) {
        // One-shot version of scheduleAnimationTask with the same hand-off to the event dispatch
        // thread.
        return scheduledInvokeExecutor.schedule( newInvokeLaterRunnable( command), delay, unit);
    }

    private Runnable newInvokeLaterRunnable( final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater( r);
            }
        };
    }

    
    /**
     * Returns the UI logs that are available for download
     * @return - the logs to be downloaded on the form of a string
     */
    public String getUiLogEntries() { 
        // Log text is fetched through the local resource fetch client held in clientFetchRemote.
        return PssLog.getLogEntries( clientFetchRemote);
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }
    
    //Locks section
    
    public <T> void lockAndExecute( List<? extends Lockable> list, Key action, boolean deleted, Thrunnable t) {
        // Takes write locks; a null result means an empty list or a lock failure already reported.
        // The task's errors go to the error queue and the locks are released in the finally block
        // whether it succeeds or fails.
        Set<Lockable> lockKeys = lock(list, false, action, deleted);
        if (lockKeys == null) {
            // error handled by wrapper;
            return;
        }
        try {
            t.run();
        } catch (Throwable e) {
            error(e);
        } finally {
            unlock(lockKeys, false);
        }
    }

    public Set<Lockable> lock(Set<Lockable> list, boolean isReadLock, Key action, boolean deleted) {
        // Copies the set to a list and uses the list version.
        return lock(new ArrayList<Lockable>(list), isReadLock, action, deleted);
    }
    
    public Set<Lockable> lock(List<? extends Lockable> list, boolean isReadLock, Key action, boolean deleted) {
        // Duplicates collapse in the set; an empty input gives null without calling the server,
        // and a remote or lock failure is reported and also gives null, so callers treat null as
        // nothing locked.
        Set<Lockable> lockKeys = new HashSet<Lockable>();
        for (Lockable r : list) {
            lockKeys.add(r);
        }
        // Will return locked recordlist
        if (lockKeys.isEmpty()) return null;
        
        try {
            getServer().tryLock(lockKeys, isReadLock, deleted);
        } catch (RemoteException e) {
            error (e);
            return null;
        } catch (UnableToLockException e) {
            // The lock exception's message is built with the localised action name from the
            // bundle.
            errorBox("Unable to Lock", e.getMessage(getString(action)));
            return null;
        }
        return lockKeys;
    }

    
    public void unlock(Set<Lockable> lockKeys, boolean isReadLock) {
        // Null or empty sets are ignored; a failure is reported through the error queue.
        if (lockKeys == null || lockKeys.isEmpty()) return;
        try {
            getServer().tryUnlock(lockKeys, isReadLock);
        } catch (Exception e) {
            error (e);
        }
    }

    public JButton createButton( Key key, JPanel panel, ActionListener actionListener) {
        // Buttons start disabled, so callers enable them when their action becomes valid; the
        // button is added to the panel only when one is given.
        JButton button = new JButton( getString( key));
        button.setEnabled( false);
        button.addActionListener( actionListener);
        if ( panel != null) {
            panel.add( button);
        }
        return button;
    }

}
