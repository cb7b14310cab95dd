/*
 * Gives each constant the integer code that DbOrdinalUserType writes to and reads from the
 * database.
 */
package com.albenex.pss.manager.hibernate;

import java.io.Serializable;

public interface DbOrdinalEnum extends Serializable {

	int getDbOrdinal();
}
