/*
 * Identifies a database object by an optional owner and a name, treating the owner dbo as the
 * default. Equality and hashing use the lowercased name, so comparisons ignore case.
 */
package com.albenex.pss.manager.schema.parser;

public class OwnerAndName
{

    public final String DboUserName = "dbo";

    final String _owner;
    final String _name;
    final String _lowerName;

    public OwnerAndName(String owner, String name)
    {

        // A null owner becomes dbo here, while the one-argument constructor keeps it null;
        // isDefaultOwner treats the two alike.
        if (owner != null)
            _owner = owner.toLowerCase();
        else
            _owner = DboUserName;
        _name = name;
        _lowerName = name == null ? null : name.toLowerCase();
    }

    public OwnerAndName(String name)
    {
        _owner = null;
        _name = name;
        _lowerName = name == null ? null : name.toLowerCase();
    }

    public boolean isDefaultOwner()
    {
        return (_owner == null || _owner.equalsIgnoreCase(DboUserName));
    }

    public String getOwner()
    {
        return _owner;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public String toString()
    {
        if (_owner != null && !_owner.equals("dbo"))
            return _owner + "." + _name;
        return _name;
    }

    public String getDisplay()
    {
        if (_owner != null && !_owner.equals("dbo"))
            return _owner + "." + _name;
        return _name;
    }

    public int hashCode()
    {
        // Uses the name alone, so objects that are equal under equals always land in the same
        // bucket.
        return _lowerName == null ? 0 : _lowerName.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof OwnerAndName))
            return false;
        OwnerAndName other = (OwnerAndName) obj;
        if (_lowerName == null ? other._lowerName != null : !_lowerName.equals(other._lowerName))
            return false;
        // A default owner matches only another default: (null, "Orders") equals ("dbo", "orders")
        // but not ("sales", "orders").
        if (isDefaultOwner() || other.isDefaultOwner())
            return isDefaultOwner() && other.isDefaultOwner();
        return _owner.equalsIgnoreCase(other._owner);
    }
}
