package com.albenex.pss.manager.model;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over a List which returns items loosely ordered by
 * proximity to the start index, alternating between the item
 * at or left of the start and the item right of it.
 *
 * @param <E>
 */
class PhiIterator<E> implements Iterator<E> {

    private List<E> m_list;
    /*
     * Index of the start position
     */
    private int m_start;

    /*
     * Whether the next result should be to the left
     * or right of the centrepoint.  If m_plusFlag
     * is true the next result should be on the
     * left.
     */
    private boolean m_plusFlag =true;

    /*
     * The offset of the next item from centrepoint
     * of the iteration
     */
    private int m_index =0;

    /*
     * The number of items returned by next.
     */
    private int m_cnt =0;

    public PhiIterator(final List<E> list, final int start) {
        assert list != null;
        m_list = list;
        restart(start);
    }

    /**
     * Resets to the first step, so the same list can be walked again from a new start. The start
     * must be a valid index, which rules out an empty list.
     */
    public void restart(final int start) {
        assert start >= 0;
        assert start < m_list.size();

        m_start =start;
        m_index =0;
        m_cnt =0;
        m_plusFlag =true;
    }

    @Override
    public boolean hasNext() {
        // This counts returned items rather than checking bounds, because each item is returned
        // exactly once.
        return(m_cnt <m_list.size());
    }

    @Override
    public E next() {

        // Each loop pass either returns an item or widens the offset by one, so the loop only ends
        // once both sides are out of range; then every item has already been returned.
        while(m_start-m_index >=0 || m_start+m_index <m_list.size()) {
            if(m_plusFlag && (m_start-m_index >=0)) {

                /*
                 * Return the LHS and make the next result be on the RHS.
                 */
                m_plusFlag =false;
                E ret =m_list.get(m_start-m_index);
                m_cnt++;
                return ret;
            }

            // The m_index > 0 test stops offset 0, the start item itself, being returned twice.
            // For start 2 in a list of 5 the order is 2, 3, 1, 4, 0.
            if((m_index >0) && (m_start+m_index < m_list.size())) {
                /*
                 * We're on the RHS. And within bounds so return the RHS and make the
                 * next result be on the LHS.
                 */
                m_plusFlag =true;
                E ret =m_list.get(m_start+m_index);
                m_index++;
                m_cnt++;
                return ret;
            }

            /*
             * Either no RHS or we're outside of the bounds of
             * the backing list so next should be on the LHS with
             * the next index.
             */
            m_plusFlag =true;
            // Widening the offset here moves past a side that is out of range, so the other side
            // keeps being returned alone. For start 0 in a list of 3 the order is 0, 1, 2.
            m_index++;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
