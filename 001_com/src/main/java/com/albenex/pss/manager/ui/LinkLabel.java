/*
 * Turns a JLabel into a blue link: create restyles any label and forwards its mouse clicks to an
 * ActionListener. OpenBrowser is a listener that opens a fixed URI in the system browser and shows
 * any failure in an error box on the given window.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.UiWindow;
import com.albenex.pss.manager.util.OsUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

public class LinkLabel extends JLabel
{
  private static final long serialVersionUID = 1L;

  public LinkLabel( String text, ActionListener actionListener )
  {
    super( text );
    create( this, 10F, actionListener );
  }

  public LinkLabel( UiWindow parent, String text, String uri )
  {
    this( text, new OpenBrowser( parent, uri ) );
  }

  public static void create( final JLabel label, Float fontSize, final ActionListener actionListener )
  {
    // A null size keeps the label's current font; the constructor passes 10.
    if ( fontSize != null ) label.setFont( label.getFont().deriveFont( fontSize.floatValue() ) );
    label.setForeground( Color.BLUE );

    label.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( MouseEvent e )
      {
        // The event's source is the clicked component and its command string is empty.
        actionListener.actionPerformed( new ActionEvent( e.getSource(), ActionEvent.ACTION_PERFORMED, "" ) );
      }

      @Override
      public void mouseEntered( MouseEvent e )
      {
        e.getComponent().setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
      }
    } );
  }

  public static class OpenBrowser implements ActionListener
  {
    private UiWindow parent;
    private URI uri;

    public OpenBrowser( UiWindow parent, String uri )
    {
      this.parent = parent;
      // URI.create throws IllegalArgumentException on a malformed string, so a bad link fails when
      // the label is built, not when it is clicked.
      this.uri = URI.create( uri );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
      try
      {
        OsUtil.openBrowser( uri );
      }
      catch( Throwable ex )
      {
        ErrorBox.show( parent, ex );
      }
    }
  }
}
