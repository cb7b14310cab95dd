/*
 * Holds the list of date pairs that make up a custom report schedule, and is stored as a single
 * JSON column through the nested user type. Equality compares the two lists as sets.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

/**
 * Model class handling custom schedules for periodic reports
 */
public class CustomReportConfiguration implements Serializable
{
    private static final long serialVersionUID = -8869929934346684686L;

    private List<CustomScheduleDatePair> datePairs;

    @NotNull
    public List<CustomScheduleDatePair> getDatePairs ()
    {
        return datePairs;
    }

    public void setDatePairs (List<CustomScheduleDatePair> datePairs)
    {
        this.datePairs = datePairs;
    }

    /**
     * Hibernate maps this class through JsonUserType, so the whole object is written to and read
     * from one column.
     */
    public static class CustomReportConfigurationUserType extends JsonUserType<CustomReportConfiguration>
    {
        public CustomReportConfigurationUserType ()
        {
            super(CustomReportConfiguration.class);
        }
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CustomReportConfiguration other = (CustomReportConfiguration) obj;

        // Each list must contain every element of the other, so order and duplicates don't matter:
        // [a, a, b] equals [b, a]. This relies on the date pair's own equals.
        return datePairs.containsAll(other.datePairs) && other.datePairs.containsAll(datePairs);
    }
}
