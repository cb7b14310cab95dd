/*
 * Represents an amount of data as a formatted amount string plus a decimal unit, where each unit
 * is a power of 1000 bytes. bytesToInformationSize picks the largest unit that fits and formats
 * the quotient to two places. toBytes goes the other way by parsing an amount with the
 * default-locale NumberFormat and multiplying by the unit's size. compareTo converts both sides
 * through toBytes, so ordering follows the byte count, not the text.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;

public class InformationSize implements Comparable<InformationSize> {
    
    private static final Log LOG = Log.makeLog();

    public enum Unit {
        BYTES("Bytes", "B", 1),
        KILOBYTES("Kilobytes", "KB", 1000),
        MEGABYTES("Megabytes", "MB", 1000*1000),
        GIGABYTES("Gigabytes", "GB", 1000*1000*1000),
        TERABYTES("Terabytes", "TB", 1000L*1000*1000*1000), 
        PETABYTES("Petabytes", "PT", 1000L*1000*1000*1000*1000);
        
        private String name;
        private String shortName;
        /**
         * Number of bytes in one of this unit; TERABYTES and PETABYTES are built with long
         * arithmetic because they exceed int range.
         */
        private long startBytes;
        
        Unit(String name, String shortName, long startBytes) {
            this.name = name;
            this.shortName = shortName;
            this.startBytes = startBytes;
        }
        
        public String getName() {
            return name;
        }
        
        public String getShortName() {
            return shortName;
        }
        
        public long getStartBytes() {
            return startBytes;
        }
        
        public String toString() {
            return name;
        }
    }
        
    /**
     * Already-formatted text, because the private constructor is only reached from
     * bytesToInformationSize.
     */
    private String amount;
    private Unit unit;
    
    private InformationSize(String amount, Unit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    public String getAmount() {
        return amount;
    }

    public Unit getUnit() {
        return unit;
    }

    public String toFullString() {
        return amount + unit.name;
    }
    
    public String toString() {
        return amount + unit.shortName;
    }
    
    public static InformationSize bytesToInformationSize(long bytes) {
        // Walks units from largest to smallest, so the first hit is the biggest unit not above the
        // count; e.g. 1,500,000 bytes skips PETABYTES through GIGABYTES, matches MEGABYTES, and
        // formats 1.5 to two places.
        for (int i = Unit.values().length - 1; i >= 0; i--) {
            Unit u = Unit.values()[i];
            if (bytes >= u.startBytes) {
                return new InformationSize(StringUtil.formatDouble((double) bytes / u.startBytes, 2), u);
            }
        }
        // Reached only when bytes is below 1, since BYTES starts at 1; the raw value is kept as an
        // integer string.
        return new InformationSize("" + bytes, Unit.BYTES);
    }
    
    public static long toBytes(String amount, Unit unit) throws NumberFormatException {
        try {
            if (StringUtil.isEmpty(amount)) {
                throw new NumberFormatException();
            }
            // throws ParseException if parse fails
            Number number = NumberFormat.getInstance().parse(amount);
            // Multiplies in double and truncates toward zero; e.g. "1.5" with KILOBYTES gives
            // 1500, while a negative amount gives a negative result that is rejected just below.
            long ret = (long)(unit.startBytes * number.doubleValue());
            if (ret < 0) {
                throw new NumberFormatException("Value must be greater than or equal to zero");
            }
            return ret;
        } catch (NumberFormatException e) {
            LOG.error(e, "Error parsing string to bytes: '%s'", amount);
            throw e;
        } catch (ParseException e) {
            LOG.error(e, "Error parsing string to bytes: '%s'", amount);
            // A ParseException is rethrown as NumberFormatException, so callers only handle one
            // unchecked type.
            throw new NumberFormatException(amount);
        }
    }
    
    @Override
    public int compareTo(InformationSize o) {
        // Both amounts are reparsed on every comparison, so an amount that does not parse makes
        // compareTo throw NumberFormatException.
        long size1 = toBytes(amount, unit);
        long size2 = toBytes(o.amount, o.unit);
        if (size1 == size2) {
            return 0;
        } else if (size1 > size2) {
            return 1;
        }
        return -1;
    }


}
