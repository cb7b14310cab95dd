package com.albenex.pss.manager.ui.components;

import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

/**
 * Extension of JTextPane that displays read-only HTML content, styled with the
 * default label font.
 */
public class HtmlPane extends JTextPane {

    private static final long serialVersionUID = 1L;

    public HtmlPane() {
        this(true);
    }

    public HtmlPane(boolean installAdditionalStyles) {
        super();
        this.setContentType("text/html");
        this.setEditable(false);

        // Ignore any character set directive specified in the HTML
        getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);

        // Set default font for the HTML body
        Font font = UIManager.getFont("Label.font");
        // With a 12 point label font this gives "body { font-size: 12pt; }" plus its family. It is
        // added before the optional rules so they can override it.
        addStyleRule(String.format("body { font-family: %s; font-size: %dpt; }", font.getFamily(), font.getSize()));

        if (installAdditionalStyles) {
            addStyleRule("th { font-weight:bold; text-align:left; }");
            addStyleRule("h2 { font-size:1em; margin:0px; padding:2px; margin-bottom:6px; background-color:#336699; color:white }");
        }
    }

    /**
     * The rule applies to the current document's style sheet, so it is lost if the document is
     * replaced.
     */
    public void addStyleRule(String rule) {
        ((HTMLDocument) getDocument()).getStyleSheet().addRule(rule);
    }
}
