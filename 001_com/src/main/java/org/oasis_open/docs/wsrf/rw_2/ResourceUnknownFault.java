/*
 * Checked exception that adds no fields, constructors or methods of its own.
 */
package org.oasis_open.docs.wsrf.rw_2;

public class ResourceUnknownFault extends Exception {
	private static final long serialVersionUID = -2374214964557134624L;

}
