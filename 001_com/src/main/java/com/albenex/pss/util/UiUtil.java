/*
 * Swing helpers for raising a frame, building side-button and table panels, enabling component
 * trees, repacking the enclosing window, toggling child components and showing dialogs. Raising a
 * frame is a chain of window listeners. deiconifyAndBringToFront defers to the event dispatch
 * thread, and deiconifyFrame restores an iconified frame and raises it on the deiconified event.
 * bringFrameToFront shows a temporary frame whose activation calls toFront on the target, then
 * disposes the temporary frame once the target is activated. Each listener removes itself after
 * firing, so repeated calls do not pile up listeners.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.ui.ListTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionListener;

public class UiUtil
{
  private static final Log LOG = Log.makeLog();

  /**
   * Deiconify frame if it is iconified, and attempt to bring to the front.
   */
  public static void deiconifyAndBringToFront( final JFrame frame )
  {
    if ( frame != null )
    {
      LOG.info( "Bring frame to front: %s", frame.getName() );

      // Deferring to the event dispatch thread lets callers on any thread use this method, while
      // frame state is read and changed on the Swing thread.
      SwingUtilities.invokeLater( new Runnable()
      {
        @Override
        public void run()
        {
          // The ICONIFIED bit is tested with a mask because the extended state can combine it with
          // maximized bits; a frame that is active and not iconified is left alone.
          if ( ( frame.getExtendedState() & Frame.ICONIFIED ) != 0 )
            deiconifyFrame( frame );

          else if ( !frame.isActive() )
            bringFrameToFront( frame );
        }
      } );
    }
  }

  private static void deiconifyFrame( final JFrame frame )
  {
    if ( frame != null )
    {
      // Restoring happens asynchronously, so raising waits for the windowDeiconified event, after
      // which this one-shot listener detaches itself.
      frame.addWindowListener( new WindowAdapter()
      {
        @Override
        public void windowDeiconified( final WindowEvent e )
        {
          LOG.info( "Frame deiconified: %s", frame.getName() );
          e.getWindow().removeWindowListener( this );

          if ( frame != null )
          {
            if ( !frame.isActive() )
              bringFrameToFront( frame );
          }
        }
      } );
      LOG.info( "frame.setExtendedState( Frame.NORMAL ): %s", frame.getName() );
      frame.setExtendedState( Frame.NORMAL );
    }
  }

  private static void bringFrameToFront( final JFrame frame )
  {
    if ( frame != null )
    {
      // A temporary frame is shown first; once it is activated the target frame is raised and the temporary one disposed.
      final JFrame tmpFrame = new JFrame();
      // Dispose on close releases the temporary frame if a user closes it before the chain
      // finishes.
      tmpFrame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

      tmpFrame.addWindowListener( new WindowAdapter()
      {
        @Override
        public void windowActivated( final WindowEvent e )
        {
          LOG.info( "tmpFrame activated" );
          tmpFrame.removeWindowListener( this );

          bringFrameToFront( frame, tmpFrame );
        }
      } );

      tmpFrame.pack();
      tmpFrame.setVisible( true );
    }
  }

  /**
   * The temporary frame is disposed only when the target fires windowActivated; until then it
   * stays displayed.
   */
  private static void bringFrameToFront( final JFrame frame, final JFrame tmpFrame )
  {
    frame.addWindowListener( new WindowAdapter()
    {
      @Override
      public void windowActivated( final WindowEvent e )
      {
        LOG.info( "Frame activated: %s", frame.getName() );
        e.getWindow().removeWindowListener( this );

        LOG.info( "tmpFrame.dispose" );
        tmpFrame.dispose();
      }
    } );

    LOG.info( "Frame.toFront(): %s", frame.getName() );
    frame.toFront();
  }

  public static JButton makeSideButton( final String label, final boolean enabled, final ActionListener l )
  {
    final JButton btn = new JButton( label );
    btn.setEnabled( enabled );
    btn.setAlignmentX( Component.CENTER_ALIGNMENT );
    // A maximum width of Short.MAX_VALUE with a height of 30 lets a vertical BoxLayout stretch the
    // button to the panel width while capping its height.
    btn.setMaximumSize( new Dimension( Short.MAX_VALUE, 30 ) );

    if ( l != null )
      btn.addActionListener( l );

    return btn;
  }

  public static JPanel makeSideButtonPanel( final JButton... buttons )
  {
    final JPanel btnPanel = new JPanel();
    final BoxLayout layout = new BoxLayout( btnPanel, BoxLayout.Y_AXIS );
    btnPanel.setLayout( layout );

    // Null entries are skipped, so callers can pass buttons that may be absent. The trailing
    // vertical glue keeps the buttons packed at the top.
    for ( final JButton button : buttons )
    {
      if ( button != null )
        btnPanel.add( button );
    }

    btnPanel.add( Box.createVerticalGlue() );
    return btnPanel;
  }

  public static JPanel makeTablePanel( final ListTable<?> table, final ListSelectionListener listSelectionListener,
                                       final JButton doubleClickButton, final JButton... sideButtons )
  {
    JPanel sideButtonPanel = null;
    // A null or empty array produces no east panel, but an array holding only nulls still produces
    // one that contains just glue.
    if ( sideButtons != null && sideButtons.length != 0 )
      sideButtonPanel = makeSideButtonPanel( sideButtons );

    table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    table.setFillsViewportHeight( true );
    table.setRowSelectionAllowed( true );

    if ( doubleClickButton != null )
      table.setDefaultButton( doubleClickButton );

    if ( listSelectionListener != null )
      table.getSelectionModel().addListSelectionListener( listSelectionListener );

    final JScrollPane tableScrollPane = new JScrollPane( table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );

    final JPanel tablePanel = new JPanel( new BorderLayout() );
    tablePanel.add( tableScrollPane, BorderLayout.CENTER );

    if ( sideButtonPanel != null )
      tablePanel.add( sideButtonPanel, BorderLayout.EAST );

    return tablePanel;
  }

  /**
   * Recurses through nested containers. Every Swing JComponent is a Container, so the else branch
   * is reached only by plain AWT components. A null container is a no-op.
   */
  public static void enableContainer( final Container container, final boolean enable )
  {
    if ( container != null )
    {
      container.setEnabled( enable );

      for ( final Component comp : container.getComponents() )
      {
        if ( comp instanceof Container )
          enableContainer( (Container)comp, enable );

        else
          comp.setEnabled( enable );
      }
    }
  }

  /** Go up parent chain to find the root frame or dialog */
  public static void packRoot( final Component component )
  {
    // The walk starts at the parent and needs a Window ancestor; for a component outside any
    // window the chain reaches null and the next getParent call throws NullPointerException.
    Container root = component.getParent();

    while ( !( root instanceof Window ) )
      root = root.getParent();

    // Frames and dialogs are resized to their preferred size; any other Window is only revalidated
    // at its current size.
    if ( root instanceof JFrame )
      ( (JFrame)root ).pack();

    else if ( root instanceof JDialog )
      ( (JDialog)root ).pack();

    else
      root.validate();
  }

  public static void addRemoveComponent( final JComponent container, final Component component, final boolean add, final boolean packContainer )
  {
    // Only direct children are checked, so adding a present component or removing an absent one
    // does nothing.
    final boolean in = Arrays.asList( container.getComponents() ).contains( component );

    if ( add )
    {
      if ( !in )
        container.add( component );
    }

    else
    {
      if ( in )
        container.remove( component );
    }

    // The repaint goes through the root pane, so this branch needs the container to already sit
    // inside one; otherwise getRootPane returns null.
    if ( packContainer )
    {
      container.validate();
      container.getRootPane().repaint();
    }
  }

  public static JPanel makeZeroSizedPanel()
  {
    final JPanel panel = new JPanel();
    // A 0 by 0 preferred size means layouts that honour preferred sizes give the panel no space.
    panel.setPreferredSize( new Dimension( 0, 0 ) );
    return panel;
  }

  public static boolean showConfirmDialog( final String noun, final String plural, final String verb, final int size )
  {
    return showConfirmDialog( noun, plural, verb, size, "" );
  }

  /**
   * The three texts given to pluralise cover no selection, one item and several items, and the
   * several-item text carries a %d for size. A size of 0 shows OK and Cancel instead of Yes and
   * No.
   */
  public static boolean showConfirmDialog( final String noun, final String plural, final String verb, final int size, final String msg )
  {
    // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so the trailing size > 0 test is
    // what makes the OK button in the zero-selection dialog return false.
    return JOptionPane.showConfirmDialog(
        null,
        StringUtil.pluralise( size,
                              "No " + noun + " selected.",
                              "Are you sure you want to " + verb + " this " + noun + "?\n" + msg,
                              "Are you sure you want to " + verb + " %d " + plural + "?\n" + msg ),
        StringUtil.pluralise( size,
                              "No " + StringUtil.capitalise( noun ) + " Selected",
                              StringUtil.capitalise( verb + " " + noun ),
                              StringUtil.capitalise( verb + " %d " + plural ) ),
        size > 0 ? JOptionPane.YES_NO_OPTION : JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE
    ) == JOptionPane.YES_OPTION && size > 0;
  }

  public static void showMessageBox( final String message, final String title )
  {
    // With a null parent the dialog uses a default frame centred on screen, and the call blocks
    // until the dialog is dismissed.
    JOptionPane.showMessageDialog( null, message, title, JOptionPane.INFORMATION_MESSAGE );
  }
}
