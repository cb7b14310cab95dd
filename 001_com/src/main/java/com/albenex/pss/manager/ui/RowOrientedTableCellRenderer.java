/*
 * Draws every cell of a row-oriented table, converting view row and column to model indices before
 * asking the model about tooltips, highlighting and action columns. Boolean values get a fresh
 * centred checkbox; all others use the reused DefaultTableCellRenderer label. Highlighted rows are
 * yellow, or orange when selected, and labels are top-aligned.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class RowOrientedTableCellRenderer<R> extends DefaultTableCellRenderer
{
  private static final long serialVersionUID = 1L;
  private static final Log LOG = Log.makeLog();

  protected final RowOrientedTableModel<R> model;

  public RowOrientedTableCellRenderer( RowOrientedTableModel<R> model )
  {
    this.model = model;
  }

  @Override
  public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column )
  {
    // Called even for Boolean values, since it sets up this label for the cell; the result is then
    // ignored for checkboxes.
    Component defaultComponent = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

    Component component;

    if ( value instanceof Boolean )
    {
      // A new checkbox is built on every call for a Boolean cell.
      final JCheckBox checkBox = new JCheckBox();
      checkBox.setSelected( (Boolean)value );
      checkBox.setHorizontalAlignment( JCheckBox.CENTER );
      component = checkBox;
    }
    else
      component = defaultComponent;

    final int modelRow = table.convertRowIndexToModel( row );
    final int modelColumn = table.convertColumnIndexToModel( column );

    boolean columnHasToolTip = model.columnHasToolTip( modelColumn );
    boolean rowsMayBeHighlighted = model.rowsMayBeHighlighted();
    boolean isActionColumn = model.columnHasAction( modelColumn );

    // Logged on every render of an action-column cell, so once per repaint of such a cell.
    if ( isActionColumn )
      LOG.info( "ActionColumn - component = " + component );

    if ( isActionColumn && component instanceof JLabel )
    {
      // Renderer components are stamps and receive no mouse events, so this click listener does
      // not fire from within the table. Because the default label is reused, the mouse listeners
      // added here are removed again so they do not pile up on it.
      List<MouseListener> before = Arrays.asList( component.getMouseListeners() );
      LinkLabel.create( (JLabel)component, null, new ActionListener()
      {
        @Override
        public void actionPerformed( ActionEvent e )
        {
          model.performColumnAction( modelRow, modelColumn );
        }
      } );
      for ( MouseListener listener : component.getMouseListeners() )
        if ( !before.contains( listener ) )
          component.removeMouseListener( listener );
    }

    if ( component instanceof JComponent )
    {
      // Sets the tooltip on this renderer itself, which is the returned component except for
      // Boolean cells; null clears a tooltip left over from the previously drawn cell.
      setToolTipText( columnHasToolTip ? model.getToolTip( modelRow, modelColumn ) : null );
    }

    if ( rowsMayBeHighlighted && model.isRowHighlighted( modelRow ) )
    {
      component.setBackground( isSelected ? Color.ORANGE : Color.YELLOW );
    }
    else
    {
      // Always reset, because the label is shared and would otherwise keep the previous cell's
      // colour.
      component.setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
    }

    if ( component instanceof JLabel )
    {
      JLabel label = (JLabel)component;
      label.setVerticalAlignment( SwingConstants.TOP );
    }

    return component;
  }
}
