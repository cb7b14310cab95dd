package com.albenex.pss.util;

import java.io.Serializable;

/**
 * Simple class to represent a range. Ranges consist of a start and stop and in
 * this implementation they are two objects. 
 *
 * @param <K> the type for the range start and stop
 */
public class Range<K extends Comparable<? super K> >implements Serializable
{
    private static final long serialVersionUID = 6207522919468253641L;

    private K start;
    private K stop;

    private Range()
    {

    }

    public Range(K start, K stop)
    {
        this.start = start;
        this.stop = stop;
    }

    public K getStart()
    {
        return start;
    }

    public void setStart(K start)
    {
        this.start = start;
    }

    public K getStop()
    {
        return stop;
    }

    public void setStop(K stop)
    {
        this.stop = stop;
    }

    /**
     * Test if this range overlaps or touches the other range.
     *
     * @param other the other range to test
     * @return true if this range overlaps or touches the other range, false otherwise
     */
    public boolean overlapsOrTouches(Range<K> other)
    {
        // Inclusive bounds: [1-3] and [3-5] touch, so this returns true.
        return le(start, other.stop) && ge(stop, other.start);
    }

    /**
     * Test if this range overlaps the other range.
     *
     * @param other the other range to test
     * @return true if this range overlaps the other range, false otherwise
     */
    public boolean overlaps(Range<K> other)
    {
        // Strict bounds: [1-3] and [3-5] only touch, so this returns false.
        return lt(start, other.stop) && gt(stop, other.start);
    }

    /**
     * Test if this range contains the other range, that is if
     * <pre>{@code
     * this->start <= other->start && this->stop >= other->stop
     * }</pre>
     *
     * @param other the other range to test
     * @return true if this range contains the other range
     */
    public boolean contains(Range<K> other)
    {
        return ge(other.start, start) && le(other.stop, stop);
    }

    @SuppressWarnings("unchecked")
    protected int doCompare(K value1, K value2)
    {
        return value1.compareTo(value2);
    }

    private boolean ge(K value1, K value2)
    {
        return doCompare(value1, value2) >= 0;
    }

    private boolean le(K value1, K value2)
    {
        return doCompare(value1, value2) <= 0;
    }

    private boolean gt(K value1, K value2)
    {
        return doCompare(value1, value2) > 0;
    }

    private boolean lt(K value1, K value2)
    {
        return doCompare(value1, value2) < 0;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof Range<?>)
        {
            Range<?> range = (Range<?>) obj;
            // Null start or stop throws NullPointerException here and in hashCode.
            return start.equals(range.start) && stop.equals(range.stop);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // A sum keeps equal ranges on equal hashes, but [a-b] and [b-a] also collide.
        return start.hashCode() + stop.hashCode();
    }

    @Override
    public String toString()
    {
        return "["+start + "-"+stop+"]";
    }
}
