/*
 * Declares a lookup from a numeric type code to a column type name.
 */
package com.albenex.pss.manager.hibernate;

public interface DialectWithColumnType {
    String columnType(int typeCode);
}
