package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.util.Log;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

public class PagedSearchNav 
extends JPanel
implements ActionListener {

  private static final long serialVersionUID = 4170138981737064186L;

  private static final Log LOG = Log.makeLog();
  
  private JButton prevBtn;
  private JButton nextBtn;
  private JLabel label;
  
  public PagedSearchNav() {
    initialiseUi();
  }
  
  @Override
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    if (src == prevBtn) {
      fire(new PagedSearchNavEvent(this, PagedSearchNavEvent.ID_PREV_CLICKED));
    } else if (src == nextBtn) {
      fire(new PagedSearchNavEvent(this, PagedSearchNavEvent.ID_NEXT_CLICKED));
    } else {
      LOG.warn("Unsupported action event: %s", event);
    }
  }

  private void initialiseUi() {
    prevBtn = makeBtn("<");
    nextBtn = makeBtn(">");
    label = new JLabel(" (no results) ");
    label.setFont(label.getFont().deriveFont(Font.PLAIN));

    setLayout(new BorderLayout());
    add(prevBtn, BorderLayout.WEST);
    add(label, BorderLayout.CENTER);
    add(nextBtn, BorderLayout.EAST);
  }

  public void update(PagedSearchResults<?> newResults) {
    // Label
    label.setEnabled(newResults.getTotalResultCount() != 0);
    if (newResults.getTotalResultCount() == 0) {
      label.setText(" (no results) ");
    } else {
      // Zero based to One based results
      label.setText(String.format(" Results %s to %s of %s ", //
              newResults.getStartIndex() + 1,
              newResults.getEndIndex() + 1,
              newResults.getTotalResultCount()));
    }

    // Buttons
    // Note: An more advanced version of this widget would use these to navigate
    //       to the specific pages with button labels such as "1 ... 5 6 [7] 8 9 ... 19 20"
    prevBtn.setEnabled(newResults.getStartIndex() > 0);
    nextBtn.setEnabled(newResults.hasMoreResults());
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (!enabled) {
      prevBtn.setEnabled(false);
      nextBtn.setEnabled(false);
    }
  }

  private JButton makeBtn(String label) {
    JButton btn = new JButton(label);
    btn.setEnabled(false);
    btn.addActionListener(this);
    return btn;
  }

  // TODO Refactor out the generic bits
  public static interface PagedSearchNavListener
  extends EventListener {
 
    void onPagedSearchNavEvent(PagedSearchNavEvent event);
    
  }
  
  public static class PagedSearchNavEvent 
  extends AWTEvent {

    private static final long serialVersionUID = -786993253087837992L;

    
    private static final int ID_PREV_CLICKED = 10_000;
    private static final int ID_NEXT_CLICKED = 11_000;

    private PagedSearchNavEvent(Object source, int id) {
      super(source, id);
    }

    public boolean isPrevClicked() {
      return id == ID_PREV_CLICKED;
    }
    
    public boolean isNextClicked() {
      return id == ID_NEXT_CLICKED;
    }
    
  }
  
  /**
   * Our listeners.
   */
  EventListenerList listeners = new EventListenerList();

  public void addListener(PagedSearchNavListener listener) {
    listeners.add(PagedSearchNavListener.class, listener);
  }

  public void removeListener(PagedSearchNavListener listener) {
    listeners.remove(PagedSearchNavListener.class, listener);
  }
  
  /**
   * Fire the navigation event to all registered listeners.
   */
  protected void fire(PagedSearchNavEvent event) {
    Object[] listeners = this.listeners.getListenerList();
    int numListeners = listeners.length;
    for (int i = 0; i < numListeners; i += 2) {
      if (listeners[i] == PagedSearchNavListener.class) {
        ((PagedSearchNavListener) listeners[i + 1]).onPagedSearchNavEvent(event);
      }
    }
  }
}
