/*
 * Keeps a table's rows in an ArrayList of row objects and fires the matching table-model event
 * after each change so attached tables repaint. Rows are matched by equals: update, remove,
 * addOrUpdate and getRowIndex(R) all rely on it, while the RowMatcher lookups test each entry in
 * list order. Lookups report no match as -1 or null.
 */
package com.albenex.pss.manager.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ListTableModel<R> extends RowOrientedTableModel<R>
{
  private static final long serialVersionUID = 769818097617551848L;
  protected ArrayList<R> entries;

  public ListTableModel( List<R> entries )
  {
    setEntries( entries );
  }

  public ListTableModel( Ui ui, List<R> entries )
  {
    super( ui );
    setEntries( entries );
  }

  public ListTableModel()
  {
    this( new ArrayList<R>() );
  }

  public ListTableModel( Ui ui )
  {
    this( ui, new ArrayList<R>() );
  }

  public void clear()
  {
    // Installs a new list rather than clearing the current one, so a list earlier handed to
    // refresh is not emptied.
    refresh( new ArrayList<R>() );
  }

  public void refresh( List<R> entries )
  {
    setEntries( entries );
    fireTableDataChanged();
  }

  public void refresh( R[] entries )
  {
    // Arrays.asList does not return a java.util.ArrayList, so setEntries copies it and the model
    // can still add and remove rows.
    refresh( Arrays.asList( entries ) );
  }

  public List<R> getEntries()
  {
    // Returns the live list; changes made through it fire no table events.
    return entries;
  }

  public boolean contains( R entry )
  {
    return entries != null && entries.contains( entry );
  }

  public int getEntryIndex( R entry )
  {
    return entries == null ? -1 : entries.indexOf( entry );
  }

  public R getEntry( RowMatcher<R> matcher )
  {
    if ( entries != null )
    {
      for( R entry : entries )
      {
        if ( matcher.match( entry ) ) return entry;
      }
    }

    return null;
  }

  protected void setEntries( List<R> entries )
  {
    // An ArrayList argument is kept as is and shared with the caller; any other List is copied.
    this.entries = entries instanceof ArrayList ? (ArrayList<R>)entries : new ArrayList<R>( entries );
  }

  @Override
  public R getRow( int rowIndex )
  {
    // Out-of-range indices give null instead of throwing; update relies on this to end its scan.
    return rowIndex >= 0 && rowIndex < entries.size() ? entries.get( rowIndex ) : null;
  }

  public ArrayList<R> getRows( int[] rowsIndices )
  {
    ArrayList<R> list = new ArrayList<R>( rowsIndices.length );

    for( int rowIndex : rowsIndices )
    {
      if ( rowIndex >= 0 && rowIndex < entries.size() )
        list.add( entries.get( rowIndex ) );
    }

    return list;
  }

  @Override
  public int getRowCount()
  {
    return entries.size();
  }

  public void add( R entry, boolean atStart )
  {
    int i = atStart ? 0 : entries.size();
    entries.add( i, entry );
    fireTableRowsInserted( i, i );
  }

  public int getRowIndex( R entry )
  {
    return entries.indexOf( entry );
  }

  public int getRowIndex( RowMatcher<R> matcher )
  {
    int index = 0;

    for( R entry : entries )
    {
      if ( matcher.match( entry ) ) return index;
      index++;
    }

    return -1;
  }

  public void update( R entry, boolean remove )
  {
    R e;

    // The scan ends at the first null row, which is either the end of the list or a null entry.
    // After a removal, row stays put because the next entry shifts into it: with [a, b, a2] where
    // a2 equals a, removing a deletes index 0, skips b, then deletes a2, leaving [b].
    for( int row = 0; ( e = getRow( row ) ) != null; )
    {
      if ( entry.equals( e ) )
      {
        if ( remove )
        {
          entries.remove( row );
          fireTableRowsDeleted( row, row );
        }
        else
        {
          // Swaps in the caller's instance only when the stored one is a different but equal
          // object.
          if ( entry != e ) entries.set( row, entry );
          fireTableRowsUpdated( row, row );
          row++;
        }
      }
      else
        row++;
    }
  }

  public void update( R entry )
  {
    update( entry, false );
  }

  public void remove( R entry )
  {
    update( entry, true );
  }

  public void addOrUpdate( R entry )
  {
    if ( contains( entry ) )
      update( entry, false );
    else
      add( entry, false );
  }

  public void swap( R entry1, R entry2 )
  {
    int row1 = getRowIndex( entry1 );
    int row2 = getRowIndex( entry2 );
    // Uses the first index of each entry; if either is missing, nothing changes.
    if ( row1 == -1 || row2 == -1 ) return;
    entries.set( row1, entry2 );
    entries.set( row2, entry1 );
    fireTableRowsUpdated( row1, row1 );
    fireTableRowsUpdated( row2, row2 );
  }

  public interface RowMatcher<R>
  {
    public boolean match( R entry );
  }
}
