/*
 * Adds object-based selection to a table backed by a ListTableModel. Each method converts between
 * view indices, which sorting or filtering can reorder, and model indices before touching rows:
 * the getters map the view selection to row objects, while setSelectedRow and select map row
 * objects back to view positions in the selection model.
 */
package com.albenex.pss.manager.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListTable<R> extends RowOrientedTable<R>
{
  private static final long serialVersionUID = 1L;

  public ListTable( ListTableModel<R> model, int numVisibleRows )
  {
    super( model, numVisibleRows );
  }

  public R getSelected()
  {
    int index = getSelectedRow();
    if ( index == -1 ) return null;
    index = convertRowIndexToModel( index );
    return getListTableModel().getRow( index );
  }

  public List<R> getSelectedList()
  {
    ListTableModel<R> listTableModel = getListTableModel();
    int[] indexes = getSelectedRows();
    java.util.List<R> rows = new ArrayList<R>( indexes.length );
    for( int index : indexes )
    {
      index = convertRowIndexToModel( index );
      rows.add( listTableModel.getRow( index ) );
    }
    return rows;
  }

  public void setSelectedRow( R element )
  {
    int index = ( (ListTableModel<R>)model ).getRowIndex( element );
    // An element not found by equals stays -1, and setSelectedRow then does nothing.
    if ( index != -1 ) index = convertRowIndexToView( index );
    setSelectedRow( index );
  }
  
  public void setSelectedRow( int index )
  {
    if ( index != -1 )
    {
      // Clamps past-the-end indices to the last row: index 12 in a five-row model selects row 4.
      index = Math.min( index, getModel().getRowCount() - 1 );
      getSelectionModel().setSelectionInterval( index, index );
  
      scrollRectToVisible( getCellRect( index, 0, true ) );
    }
  }

  public ListTableModel<R> getListTableModel()
  {
    return (ListTableModel<R>)model;
  }

  public void select( List<R> entries )
  {
    // First drops selected rows that are not in entries, then adds the missing ones, so rows that
    // are both selected and wanted keep their selection untouched.
    for( int index : getSelectedRows() )
    {
      R selected = getListTableModel().getRow( convertRowIndexToModel( index ) );
      if ( selected == null || !entries.contains( selected ) )
        getSelectionModel().removeSelectionInterval( index, index );
    }

    for( R selected : entries )
    {
      int index = getListTableModel().getRowIndex( selected );
      if ( index != -1 ) index = convertRowIndexToView( index );
      // Rows absent from the model, or filtered out of the view, convert to -1 and are skipped.
      if ( index != -1 ) getSelectionModel().addSelectionInterval( index, index );
    }
  }

  public void select( R entry )
  {
    select( Collections.singletonList( entry ) );
  }
}
