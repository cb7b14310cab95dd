package com.albenex.pss.manager.ui.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Timer;

/**
 * A button which has two main states, one which is normal (looking rather like a web link)
 * and one which is 'alert', to draw attention to the fact that some tasks need doing.
 */
public class StatusButton
  extends UiButton
  implements MouseListener {

  private static final long serialVersionUID = 1L;

  public static enum Status {
    OK,
    WARNING
  }
  
  private Color okFg = Color.black;
  private Color okRolloverFg = Color.blue.darker();

  private Color warningFg = Color.white;
  private Color warningRolloverFg = Color.yellow;
  private Color warningBg = Color.red;

  private Font okFont;
  private Font warningFont;
  
  private Timer blinkTimer = new Timer(600, new BlinkTimerListener());
  private Long stopBlinkingAt = (long) 0.0;
  private boolean rolledOver = false;
  private boolean blinkOn = false;
  private Status status = Status.OK;

  private class BlinkTimerListener
  implements ActionListener {
    
    @Override
    public void actionPerformed(ActionEvent e) {
      synchronized (status) {
        blink();
      }
    }
  }

  public StatusButton(UiComponent parent, String text) {
    super(parent);
    setOpaque(false);
    setBackground(warningBg);
    setFocusPainted(false);
    setBorderPainted(false);
    setContentAreaFilled(false);
    addMouseListener(this);
    okFont = getFont().deriveFont(Font.PLAIN);
    warningFont = getFont().deriveFont(Font.BOLD);
    setFont(okFont);

    setText(text);
  }

  @Override
  public void setText(String text) {
    // Strip out HTML, add underline
    text = text.replace("<html><u>", "").replace("</u></html>", "");
    super.setText("<html><u>"+text+"</u></html>");
  }
  
  @Override
  public Dimension getPreferredSize() {
    // Compress the buttons a bit
    Dimension dim = super.getPreferredSize();
    dim.height = 15;
    return dim;
  }

  /**
   * Blinks the text labels to help draw attention to the fact that something
   * should be done.
   */
  protected void blink() {
    blinkOn = !blinkOn;
    updateStyle();
    
    if (blinkTimer.isRunning() && (stopBlinkingAt != null) &&
        (stopBlinkingAt <= System.currentTimeMillis())) {
      stopBlinking();
    }
  }
  
  /**
   * Flash the alert, stop flashing after duration ms (use null to keep
   * blinking until stopped).
   */
  public void startBlinking(Long duration) {
    stopBlinkingAt = duration == null ? null : (System.currentTimeMillis() + duration);
    if (!blinkTimer.isRunning()) {
      blinkTimer.start();
    }
  }
  
  public void stopBlinking() {
    blinkTimer.stop();
    stopBlinkingAt = null;
    blinkOn = false;
    updateStyle();
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    rolledOver = true;
    updateStyle();
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  @Override
  public void mouseExited(MouseEvent e) {
    rolledOver = false;
    updateStyle();
    setCursor(Cursor.getDefaultCursor());
  }

  public void updateStatus(Status status) {
    this.status = status;
    updateStyle();
  }
  
  protected void updateStyle() {
    setOpaque(status != Status.OK);
    setFont(status == Status.WARNING ? warningFont : okFont);
    
    switch (status) {
      case OK:
        setForeground((rolledOver != blinkOn) ? okRolloverFg : okFg);
        break;
        
      default:
        setForeground((rolledOver != blinkOn) ? warningRolloverFg : warningFg);
        break;
    }
  }
}
