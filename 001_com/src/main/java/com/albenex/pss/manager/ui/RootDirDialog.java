/*
 * Lets the user type or browse for a footage storage directory, starting from the current one. On
 * OK, an empty path or one that OsUtil.isSafeNetworkPath rejects shows an error box and leaves the
 * dialog open; a valid path replaces currentRootDir, clears wasCancelled and closes the dialog.
 * Callers check wasCancelled before calling getRootDir.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** A dialog for choosing the root directory to store video footage in. */

public class RootDirDialog extends InputDialog implements ActionListener
{
  private static final long serialVersionUID = 1L;

  private String currentRootDir;

  private JTextField rootDirTextField;
  /**
   * Starts true, so every close other than a successful okay counts as a cancel.
   */
  private boolean wasCancelled = true;

  public RootDirDialog( UiFrame owner, String currentRootDir ) throws Exception
  {
    super( owner, "Configure storage directory", "Storage" );
    this.currentRootDir = currentRootDir;
    initialise();
  }

  public boolean wasCancelled()
  {
    return wasCancelled;
  }

  public String getRootDir()
  {
    // The assert only runs with assertions enabled; otherwise a cancelled dialog returns the
    // directory it was given.
    assert !wasCancelled;
    return currentRootDir;
  }

  @Override
  protected void populateInputPanel( final InputDialogPanel panel )
  {
    rootDirTextField = new JTextField( currentRootDir, 35 );

    panel.addGap();
    panel.addText( "Please choose a directory for the storage of video footage." );
    panel.addGap();
    // This dialog is the Browse button's listener; see actionPerformed.
    panel.addInput( "Directory", rootDirTextField, "Browse...", this );
  }

  @Override
  protected void okay()
  {
    String dir = rootDirTextField.getText();

    boolean ok = true;
    String errorMessage = null;

    if ( StringUtil.isEmpty( dir ) )
    {
      ok = false;
      errorMessage = "You must select a directory";
    }
    else if ( !OsUtil.isSafeNetworkPath( dir ) )
    {
      ok = false;
      errorMessage = "Sorry - you cannot use a network path for the root directory.  Try mapping a drive to this path and using that.";
    }

    if ( ok )
    {
      try
      {
        // Both fields are set before close, so if close throws, the error box shows with the new
        // directory already recorded and wasCancelled already false.
        currentRootDir = dir;
        wasCancelled = false;
        close( true );
      }
      catch( Throwable e )
      {
        ErrorBox.show( this, e );
      }
    }
    else
    {
      JOptionPane.showMessageDialog( this, StringUtil.html( errorMessage, 60 ), "Problem with directory",
          JOptionPane.ERROR_MESSAGE );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    String dirName = rootDirTextField.getText();

    // An empty field starts the chooser at the current directory.
    if ( StringUtil.isEmpty( dirName ) )
      dirName = currentRootDir;

    final JFileChooser chooser = new JFileChooser( dirName );
    chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    int retVal = chooser.showOpenDialog( getOwner() );

    // Only an approved choice changes the field; cancelling the chooser leaves the typed text as
    // it was.
    if ( retVal == JFileChooser.APPROVE_OPTION )
    {
      rootDirTextField.setText( chooser.getSelectedFile().getAbsolutePath() );
    }
  }
}
