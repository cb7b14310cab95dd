/*
 * A table bound to a RowOrientedTableModel. A single shared cell renderer, created lazily from the
 * model unless one was set, draws every cell, and a default action can be tied to double-click and
 * Enter. update passes UI refresh on to the model's uiUpdate.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.UiUpdateable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;

public class RowOrientedTable<R> extends AutoSizingTable implements UiUpdateable
{
  private static final long serialVersionUID = 1L;
  /**
   * Package-visible typed copy of the model, which ListTable casts to ListTableModel.
   */
  RowOrientedTableModel<R> model;
  private RowOrientedTableCellRenderer<R> cellRenderer;

  public RowOrientedTable( RowOrientedTableModel<R> model, int numVisibleRows )
  {
    super( model, numVisibleRows );
    this.model = model;

    if ( getRowCount() > 0 )
      recalculateRowHeight( 0 );
  }

  public void setCellRenderer( RowOrientedTableCellRenderer<R> renderer )
  {
    cellRenderer = renderer;
  }

  @Override
  public TableCellRenderer getCellRenderer( int row, int column )
  {
    // The same renderer instance serves every row and column.
    if ( cellRenderer == null )
      cellRenderer = new RowOrientedTableCellRenderer<>( model );
    return cellRenderer;
  }

  public void setDefaultButton( final JButton button )
  {
    setDefaultAction( new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed( ActionEvent e )
      {
        button.doClick();
      }
    } );
  }

  public void setDefaultAction( final AbstractAction action )
  {
    addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( MouseEvent e )
      {
        if ( !isEnabled() ) return;

        if ( e.getClickCount() == 2 )
        {
          int colIndex = columnAtPoint( e.getPoint() );
          // Fires only on double-clicks in columns the model does not use for clicks, and passes
          // the action a null event.
          if ( colIndex != -1 && !model.columnUsesClicks( colIndex ) )
            action.actionPerformed( null );
        }
      }
    } );

    // Bound in the ancestor-of-focused map, so Enter fires while the table or a component inside
    // it, such as a cell editor, has focus, and it takes over JTable's own Enter key.
    getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
        "doEnterPressed" );
    getActionMap().put( "doEnterPressed", action );
  }

  @Override
  public void update()
  {
    model.uiUpdate();
  }
}
