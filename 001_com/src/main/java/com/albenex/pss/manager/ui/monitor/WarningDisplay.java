/*
 * Renders one Warning as HTML in a read-only editor pane inside a scroll pane, which a parent
 * window embeds through getDisplayComponent. setWarning shows either the configured empty message
 * or the warning's title, description, suggestions and, when a log exists, a link to it. Clicking
 * that link rebuilds the page with the log text inline, and the hide link rebuilds it without the
 * log. The link targets are the VIEW_LOG and HIDE_LOG markers, not real URLs.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class WarningDisplay implements HyperlinkListener {   
    
    /**
     * These href values come back as the hyperlink event description and are matched in
     * hyperlinkUpdate.
     */
    private static final String VIEW_LOG = "VIEW_LOG";
    private static final String HIDE_LOG = "HIDE_LOG";
    
    private UiFrame parent;
    /**
     * The warning currently shown; null means the empty message is displayed and link clicks are
     * ignored.
     */
    private Warning warning;
    private JEditorPane reportPane;
    private String emptyWarningMessage = "No warning selected";
    private JScrollPane scrReport;
    private JPanel panel;
    
    public WarningDisplay(UiFrame parent) { 
        this.parent = parent;
        
        this.reportPane = new JEditorPane();
        reportPane.setContentType("text/html");
        reportPane.setEditable(false);
        reportPane.setPreferredSize(new Dimension(400, 300));
        // JEditorPane reports link activations only while it is not editable, which
        // setEditable(false) above ensures.
        reportPane.addHyperlinkListener(this);
        this.scrReport = new JScrollPane(reportPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.panel = new JPanel(new BorderLayout());
        this.panel.add(scrReport, BorderLayout.CENTER);                
    }
    
    public JComponent getDisplayComponent() {
        return panel;
    }
    
    public Warning getWarning() { return warning; }    
    
    public void setPreferredSize(Dimension dim) {
        reportPane.setPreferredSize(dim);
    }    
    
    public void setEmptyWarningMessage(String msg) {
        this.emptyWarningMessage = msg;
        // Re-renders only while nothing is selected, so a warning already on screen is not
        // replaced by the message.
        if (warning == null) {
            setWarning(warning);
        }
    }
    
    public void setWarning(Warning warning) {
        this.warning = warning;
        if (warning == null) {
            reportPane.setText(emptyWarningMessage);
        } else {
            displayWarning(warning, false);
            // Scrolls a newly shown warning back to its top.
            reportPane.setCaretPosition(0);
        }
    }    
    
    private void displayWarning(Warning warning, boolean showLogContents) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><style>body, p, td, li, h2, h3 { font-family:sans; }");
        sb.append("h3 { color:#333333; margin-top:3px; }");
        sb.append("a { font-weight:bold; }");
        sb.append("p { margin-top:5px; margin-left:10px; } li { margin-bottom:10px;  } ul { margin-left:20px; }</style></head>");        
        sb.append("<body>");
        // The title and description pass through the bundle's formatString; the suggestions below
        // are appended as they are.
        sb.append("<h3>").append(parent.getUi().getBundle().formatString(warning.getTitle())).append("</h3>");        
        sb.append(parent.getUi().getBundle().formatString(warning.getDescription()));
        List<String> suggestions = warning.getSuggestions();
        if (suggestions != null && !suggestions.isEmpty()) {
            sb.append("<h3 style=\"margin-top:20px\">What to do next:</h3>");
            sb.append("<ul>");
            for (String suggestion : suggestions) {
               sb.append("<li>").append(suggestion).append("</li>");
            }
            sb.append("</ul>");
        }                
        String log = warning.getLog();
        // The expanded view is reached only through the VIEW_LOG link, which is written only for a
        // non-empty log; newlines become br tags so the log's line breaks show in HTML.
        if (showLogContents) {
            sb.append("<h3>More log information: (<a href=\"HIDE_LOG\">hide</a>)</h3>\n");
            sb.append("<div style=\"font-family:courier;font-size:9px;color:#222222;margin-left:5px;padding:5px;background-color:#cccccc;\">")
                    .append(log.replace("\n", "<br>")).append("</div>");      
        } else if (StringUtil.isNotEmpty(log)) {
            sb.append("<h3>More log information is available (<a href=\"VIEW_LOG\">View log information</a>)</h3>");
        }
        sb.append("</body></html>");        
        reportPane.setText(sb.toString());
    }    
    
    @Override
    public void hyperlinkUpdate(HyperlinkEvent evt) {
        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED && warning != null) {
            String description = evt.getDescription();             
            if (VIEW_LOG.equals(description)) {
                // Restores the reading position after the rebuild; the page with the log is
                // longer, so the old index still fits.
                int caretIndex = reportPane.getCaretPosition();
                displayWarning(warning, true);
                reportPane.setCaretPosition(caretIndex);
            } else if (HIDE_LOG.equals(description)) {
                // Hiding rebuilds without restoring the caret, unlike the view case.
                displayWarning(warning, false);
            }
        }
    }
    
}
