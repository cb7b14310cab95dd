/*
 * Shows a modal help dialog for a failed service connection. The failure's ConErr value drives
 * what appears: it picks the explanation in getExplanation() and the suggestion list through
 * SUGGESTIONS, falling back to DEFAULT_SUGGESTIONS. buildReport() assembles both, with version
 * details, into one HTML string that is shown in a read-only editor pane inside a scroll pane,
 * under a warning banner with the failure title. The button row offers a log-export wizard and a
 * close button.
 */
package com.albenex.pss.manager.ui.clientserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.manager.ui.exportLogs.LogExportWizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Explains a service connection failure to the user and lists suggestions
 * for resolving it.
 */
public class ConnectHelpDialog extends InputDialog {
    /**
     * Opening and closing tags reused for every section heading in the report.
     */
    private static final String H3 = "<h3>";
    private static final String H3CLOSE = "</h3>";

    private static final long serialVersionUID = 1L;
    private final ServerConnectionException failure;

    /**
     * Used for any error with no entry in SUGGESTIONS, for example ERROR_CONNECTING, which then
     * shows these three items.
     */
    private static final UiBundle.Key[] DEFAULT_SUGGESTIONS = { UiBundle.Key.RestartPCSuggestion,
            UiBundle.Key.CheckServiceAddressSuggestion, UiBundle.Key.ContactSupportSuggestion };

    /**
     * Maps each error code to its ordered suggestion keys; codes left out of this map fall back to
     * DEFAULT_SUGGESTIONS in getSuggestions().
     */
    private static final Map<ServerConnectionException.ConErr, UiBundle.Key[]> SUGGESTIONS = new EnumMap<>(ServerConnectionException.ConErr.class);
    static {
        // A lost connection gets four suggestions, starting with a simple retry before the more
        // disruptive steps.
        SUGGESTIONS.put(ServerConnectionException.ConErr.CONNECTION_LOST,
                new UiBundle.Key[] {
                UiBundle.Key.TryConnectionAgainSuggestion,
                UiBundle.Key.CheckServiceAddressSuggestion,
                UiBundle.Key.RestartPCSuggestion,
                UiBundle.Key.ContactSupportSuggestion
        });

        // Gives both schema failures the same two suggestions; each iteration builds its own array
        // with identical contents.
        for (ServerConnectionException.ConErr err : new ServerConnectionException.ConErr[] {
                ServerConnectionException.ConErr.SCHEMA_CREATE_FAIL, ServerConnectionException.ConErr.SCHEMA_UPGRADE_FAIL }) {
            SUGGESTIONS.put(err,
                    new UiBundle.Key[] {
                    UiBundle.Key.RestartDatabaseServiceSuggestion,
                    UiBundle.Key.ContactSupportSuggestion
            });
        }
        SUGGESTIONS.put(ServerConnectionException.ConErr.SERVER_INIT_FAILED,
                new UiBundle.Key[] {
                UiBundle.Key.RestartPCSuggestion,
                UiBundle.Key.ContactSupportSuggestion
        });
        // An initialising service only needs time, so this list has no support contact item.
        SUGGESTIONS.put(ServerConnectionException.ConErr.SERVER_INITIALISING,
                new UiBundle.Key[] {
                UiBundle.Key.WaitAndTryAgainSuggestion,
                UiBundle.Key.RestartPCLaterSuggestion
        });
    }

    public ConnectHelpDialog(UiDialog owner, ServerConnectionException failure) {
        super(owner, UiBundle.Key.ConnectionHelpDialogTitle, null);
        // Stored before initialise() runs, since the content-building overrides below read
        // failure.
        this.failure = failure;
        // Modal, so the owner cannot be used until the dialog is closed.
        setModal(true);
        initialise();
    }

    @Override
    protected Component getButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton exportLogButton = new UiButton(this, UiBundle.Key.ExportLogFilesButtonText);
        // The wizard is opened against the owner frame while this dialog stays open.
        exportLogButton.addActionListener(e -> LogExportWizard.start(getOwnerFrame()));
        panel.add(exportLogButton);
        JButton okButton = createOkayButton(UiBundle.Key.CloseButtonText);
        panel.add(okButton);
        return panel;
    }

    @Override
    protected void populateInputPanel(InputDialogPanel mainPanel) {
        // The banner names the failure using the title that ConnectDialog derives from the same
        // exception.
        mainPanel.addWarningBanner(UiBundle.Key.ConnectionHelpDialogBanner.addArgs(ui.formatString(ConnectDialog.getFailureTitle(failure))));

        JEditorPane reportPane = new JEditorPane();
        reportPane.setContentType("text/html");
        reportPane.setEditable(false);
        // The same 450 x 400 size is set on the scroll pane below, so the pane fills the viewport
        // at its preferred size.
        reportPane.setPreferredSize(new Dimension(450, 400));
        String report = buildReport();
        reportPane.setText(report);

        JScrollPane scrollPane = new JScrollPane();
        // With horizontal scrolling turned off, long lines wrap to the viewport width and only
        // vertical scrolling is possible.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setViewportView(reportPane);
        scrollPane.setPreferredSize(new Dimension(450, 400));

        mainPanel.addComponent(scrollPane, 10, 1);
    }

    private String buildReport() {
        StringBuilder sb = new StringBuilder();
        // Inline CSS applies one sans font and the heading and list spacing for the whole report.
        sb.append("<html><head><style>body, p, td, li, h2, h3 { font-family:sans; }");
        sb.append("h3 { color:#333333; margin-top:10px;margin-bottom:3px; }");
        sb.append("li { margin-bottom:10px;  } ul { margin-left:20px; }");
        sb.append("</style></head>");
        sb.append("<body>");
        // The explanation text follows its heading directly, with no paragraph element around it.
        sb.append(H3).append(ui.getString(UiBundle.Key.ConnectionHelpReportHeader)).append(H3CLOSE).append(ui.formatString(getExplanation()));

        UiBundle.Key[] suggestions = getSuggestions();
        // The whole suggestions section, heading included, is skipped when the array is empty;
        // every array defined in this class has at least two entries.
        if (suggestions.length != 0) {
            sb.append(H3).append(ui.getString(UiBundle.Key.ConnectionHelpReportSuggestionsHeader)).append(H3CLOSE);
            sb.append("<ul>");
            for (UiBundle.Key suggestion : getSuggestions()) {
                sb.append("\n<li>").append(ui.getString(suggestion)).append("</li>");
            }
            sb.append("</ul>");
        }

        sb.append(H3).append(ui.getString(UiBundle.Key.ConnectionHelpReportVersionHeader)).append(H3CLOSE);
        sb.append(getVersionInformation());
        sb.append("</html>");
        return sb.toString();
    }

    private UiBundle.MessageFormatArgs getExplanation() {
        UiBundle.MessageFormatArgs args;
        // Each known error code selects its own explanation key, and every key receives the
        // manager name as its argument.
        switch(failure.getConnectionError()) {
        case ERROR_CONNECTING:
            args = UiBundle.Key.ErrorConnectingExplanation.addArgs(Brand.getManagerName());
            break;
        case CONNECTION_LOST:
            args = UiBundle.Key.ConnectionLostExplanation.addArgs(Brand.getManagerName());
            break;
        case SCHEMA_CREATE_FAIL:
            args = UiBundle.Key.SchemaCreateFailExplanation.addArgs(Brand.getManagerName());
            break;
        case SCHEMA_UPGRADE_FAIL:
            args = UiBundle.Key.SchemaUpgradeFailExplanation.addArgs(Brand.getManagerName());
            break;
        case SERVER_INIT_FAILED:
            args = UiBundle.Key.ServerInitFailedExplanation.addArgs(Brand.getManagerName());
            break;
        case SERVER_INITIALISING:
            args = UiBundle.Key.ServiceInitialisingExplanation.addArgs(Brand.getManagerName());
            break;
        default:
            // Covers any error code not listed above and uses the generic connection-failed
            // explanation.
            args = UiBundle.Key.ServiceConnectionFailedExplanation.addArgs(Brand.getManagerName());
            break;
        }
        return args;
    }

    private String getVersionInformation() {
        StringBuilder sb = new StringBuilder("<p>");
        // The service line and the client heading are written only when ui is set; the product
        // name and version below are written in both cases.
        if (ui != null) {
            sb.append("<b>").append(ui.getString(UiBundle.Key.VersionInfoServiceHeader)).append("</b> ").
            append(ui.getServiceInformation()).append("<br/>").
            append("<b>").append(ui.getString(UiBundle.Key.VersionInfoClientHeader)).append("</b> ");
        }
        sb.append(Ui.productName()).append("<br/>").append(Version.desc(null)).append("</p>");
        return sb.toString();
    }

    private UiBundle.Key[] getSuggestions() {
        // EnumMap.get returns null for a code that has no entry, which triggers the default list.
        UiBundle.Key[] suggestions = SUGGESTIONS.get(failure.getConnectionError());
        if (suggestions == null) {
            suggestions = DEFAULT_SUGGESTIONS;
        }
        return suggestions;
    }

    @Override
    protected void okay() {
        // Closing is the only action; the dialog collects no input.
        close(true);
    }
}
