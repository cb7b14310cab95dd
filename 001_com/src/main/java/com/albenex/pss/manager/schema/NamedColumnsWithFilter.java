/*
 * Named column set that also carries unique and filter settings, assigned directly.
 */
package com.albenex.pss.manager.schema;

/**
 * <p>NamedColumnsWithFilter class.</p>
 *
 */
public class NamedColumnsWithFilter extends NamedColumns {

	public NamedColumnsWithFilter(String name) { super(name); }
	
    public boolean unique;
    
    public String filter;

}
