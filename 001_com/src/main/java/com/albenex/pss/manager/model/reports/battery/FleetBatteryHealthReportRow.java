/*
 * Immutable holder for one data line of the fleet battery report, turned into the CSV cell array
 * whose order matches the handler's headers.
 */
package com.albenex.pss.manager.model.reports.battery;

/**
 * Data row for the report
 * 
 */
class FleetBatteryHealthReportRow {
    final String serialNumber;
    final String displayId;
    final String id;
    final String locationName;
    final String subLocationName;
    /**
     * Number of counted events for the device; zero makes hasEvents false, and the handler then
     * drops the row.
     */
    final int    count;

    FleetBatteryHealthReportRow( String serialNumber
                               , String displayId
                               , String id
                               , String locationName
                               , String subLocationName
                               , int    count
                               ) {
        this.serialNumber     = serialNumber;
        this.displayId        = displayId;
        this.id               = id;
        this.locationName     = locationName;
        this.subLocationName  = subLocationName;
        this.count            = count;
    }

    boolean hasEvents() {
        return count > 0;
    }

    /**
     * The second cell is displayId, written under the device name header; count is written in
     * decimal.
     */
    String[] toArray() {
        return new String[] { serialNumber
                            , displayId
                            , id
                            , locationName
                            , subLocationName
                            , Integer.toString( count )
                            };
    }


}
