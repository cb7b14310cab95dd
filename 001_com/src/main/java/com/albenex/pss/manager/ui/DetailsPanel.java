/*
 * A collapsible details view: a link label toggles a read-only monospaced text area, held in a
 * scroll pane, below it. The scroll pane is built once and only added or removed on each toggle.
 * The root is repacked after every change.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.manager.ui.components.UiContainer;
import com.albenex.pss.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DetailsPanel extends UiContainer {

    private static final long serialVersionUID = -8264632349931130792L;

    private static final Font DETAILS_FONT = new Font("Monospaced", Font.PLAIN, 11);

    /**
     * Text shown in the area; it is fixed at construction and not updated afterwards.
     */
    private String detail;

    private LinkLabel toggleButton;
    private JTextArea detailTextArea;
    private JScrollPane detailScrollPane;
    /**
     * Starts false, so initialise adds only the link and the details stay hidden until the first
     * click.
     */
    private boolean showing = false;

    public DetailsPanel(UiComponent parent, String details) {
        super(parent);
        this.detail = details;
        initialise();
    }

    public void initialise() {
        setLayout(new BorderLayout());

        this.toggleButton = new LinkLabel(showDetailText(),
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        toggleDisplay();
                    }
                });
        // The area asks for 20 rows by 70 columns, but the scroll pane's preferred size of 700x300
        // governs how much of it shows.
        this.detailTextArea = new JTextArea(detail, 20, 70);
        this.detailTextArea.setFont(DETAILS_FONT);
        this.detailTextArea.setEditable(false);
        this.detailScrollPane = new JScrollPane(detailTextArea);
        this.detailScrollPane.setPreferredSize(new Dimension(700, 300));

        add(toggleButton, BorderLayout.NORTH);
    }

    private void toggleDisplay() {
        // Showing adds the scroll pane at CENTER, and hiding removes it. The link text switches
        // between the show and hide labels to match.
        showing = !showing;
        if (showing) {
            toggleButton.setText(hideDetailText());
            add(detailScrollPane, BorderLayout.CENTER);
        } else {
            toggleButton.setText(showDetailText());
            remove(detailScrollPane);
        }
        // Runs after every add or remove so the enclosing layout takes the new size.
        UiUtil.packRoot(this);
    }

    private String showDetailText() {
        // When no ui is attached the fixed English label is used instead of the bundle text.
        return ui == null ? " >> Show detail" : ui.getString(UiBundle.Key.ShowDetail);
    }

    private String hideDetailText() {
        return ui == null ? " << Hide detail" : ui.getString(UiBundle.Key.HideDetail);
    }

}
