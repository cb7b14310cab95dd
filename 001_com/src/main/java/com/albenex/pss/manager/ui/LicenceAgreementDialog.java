/*
 * Shows the branded licence text, read as UTF-8 from Brand.getLicense, in a scrolling HTML pane
 * that fills the dialog's input panel. With requireAgreement set, the buttons read Accept and
 * Decline and each choice is logged; otherwise only a Close button appears, since the cancel
 * factory returns null. A key listener on the pane watches for s, q, l typed one after another,
 * then sets the sql flag and adds a notice line to the panel.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.ui.components.HtmlPane;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.InputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LicenceAgreementDialog extends InputDialog
{
  private static final Log LOG = Log.makeLog();
  private static final long serialVersionUID = 1L;

  private HtmlPane htmlPane;
  /**
   * Package-visible; set by the key listener below and never cleared in this class.
   */
  boolean sql;

  private boolean requireAgreement;

  public LicenceAgreementDialog( UiFrame owner, boolean requireAgreement )
  {
    super( owner, "Licence Agreement", null );
    this.requireAgreement = requireAgreement;
    initialise();
    LOG.info( "Displaying licence agreement" );
  }

  @Override
  protected void populateInputPanel( final InputDialogPanel panel ) throws Exception
  {
    JPanel infoPanel = new JPanel( new BorderLayout() );
    infoPanel.setBackground( Color.white );
    infoPanel.setOpaque( true );

    String licenseText;

    // Try-with-resources closes the licence stream even when reading fails; the exception then
    // propagates out of populateInputPanel.
    try( InputStream licenseInputStream = Brand.getLicense() )
    {
      licenseText = IoUtil.readUtf8InputStream( licenseInputStream );
    }

    htmlPane = new HtmlPane( false );
    htmlPane.addStyleRule( ".ind1 { padding-left:10px; }" );
    htmlPane.addStyleRule( ".ind2 { padding-left:20px; }" );
    htmlPane.setText( licenseText );
    // Puts the caret at the start so the pane opens at the top of the licence.
    htmlPane.setCaretPosition( 0 );

    // Typing "sql" in the licence text enables SQLServer mode
    htmlPane.addKeyListener( new KeyAdapter()
    {
      // Count of consecutive letters of "sql" matched so far, from 0 to 3. A wrong key resets it
      // to 0 without being tested as a new start, so typing s, s, q, l goes 1, 0, 0, 0 and never
      // reaches 3.
      int sqlPos = 0;

      @Override
      public void keyTyped( KeyEvent e )
      {
        // Once the mode is enabled, further keys are ignored, so the notice is added only once.
        if ( sql ) return;

        if ( e.getKeyChar() == "sql".charAt( sqlPos ) )
        {
          sqlPos++;
          if ( sqlPos == 3 )
          {
            sql = true;
            panel.addText( "SQLServer mode enabled" );
            // Re-packs the window so the added line gets room.
            UiUtil.packRoot( panel );
          }
        }
        else
        {
          sqlPos = 0;
        }
      }
    } );

    final JScrollPane reportScrPane = new JScrollPane( htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    reportScrPane.setMinimumSize( new Dimension( 300, 200 ) );
    reportScrPane.setPreferredSize( new Dimension( 700, 450 ) );
    infoPanel.add( reportScrPane, BorderLayout.CENTER );

    panel.addComponent( infoPanel, 1.0, 1.0, 10, GridBagConstraints.BOTH );
  }

  @Override
  protected UiButton createOkayButton()
  {
    if ( requireAgreement )
      return createOkayButton( UiBundle.Key.AcceptButtonText );
    else
      return createOkayButton( UiBundle.Key.CloseButtonText );
  }

  @Override
  protected UiButton createCancelButton()
  {
    if ( requireAgreement )
      return createCancelButton( UiBundle.Key.DeclineButtonText );
    else
      return null;
  }

  @Override
  protected void okay() throws Exception
  {
    if ( requireAgreement )
      LOG.info( "Licence agreement accepted" );
    close( true );
  }

  @Override
  protected void cancel()
  {
    if ( requireAgreement )
      LOG.info( "Licence agreement declined" );
    super.cancel();
  }
}
