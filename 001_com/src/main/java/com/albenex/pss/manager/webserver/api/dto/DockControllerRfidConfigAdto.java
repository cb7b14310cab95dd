/*
 * Wraps the RFID reader source string, passed through unchanged as useRfidReaderFrom.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DockControllerRfidConfigAdto {
    public String useRfidReaderFrom;

    public DockControllerRfidConfigAdto(String rfidReader) {
        this.useRfidReaderFrom = rfidReader;
    }
}
