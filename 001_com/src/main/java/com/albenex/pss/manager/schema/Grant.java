package com.albenex.pss.manager.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Grant class.</p>
 *
 */
public class Grant {
	Privilege privilege;
	String role;

	/**
	 * <p>Constructor for Grant.</p>
	 *
	 * @param privilege a {@link com.albenex.pss.manager.schema.Privilege} object
	 * @param role a {@link java.lang.String} object
	 */
	public Grant(Privilege privilege,String role) {
		// Roles of the form "group ..." are rejected outright.
		if( role.startsWith("group ") ) {
			throw new IllegalArgumentException("Groups are pre-postgresql-8.2 concept and not supported: "+role);
		}
		this.privilege = privilege;
		this.role = role;
	}

	/**
	 * <p>Constructor for Grant.</p>
	 *
	 * @param grant a {@link com.albenex.pss.manager.schema.Grant} object
	 */
	protected Grant(Grant grant) {
		this(grant.privilege,grant.role);
	}

	/**
	 * <p>fromAcl.</p>
	 *
	 * @param acl a {@link java.lang.String} object
	 * @return a {@link java.util.List} object
	 */
	protected static List<Grant> fromAcl(String acl) {
		List<Grant> grants = new ArrayList<>();

		// Expects an ACL like {user=rw/owner,=r/owner}; the braces are stripped and entries split
		// on commas.
		assert acl.startsWith("{") && acl.endsWith("}");
		for( String grant : acl.substring(1,acl.length()-1).split(",") ) {
			if( grant.startsWith("\"") ) {
				assert grant.endsWith("\"");
				grant = grant.substring(1,grant.length()-1);
			}

			String[] split1 = grant.split("=",2);
			assert split1.length==2;
			String grantee = split1[0];
			// An empty grantee means PUBLIC, e.g. "=r/owner" grants r to PUBLIC.
			if( grantee.isEmpty() ) {
				grantee = "PUBLIC";
			}

			String[] split2 = split1[1].split("/",2);
			assert split2.length==2;
			String privileges = split2[0];
			String grantor = split2[1];

			// Grants a role holds from itself are skipped
			if( !grantee.equals(grantor) ) {
				// Each privilege letter becomes its own Grant, e.g. "rw" yields two grants.
				for( char privilege : privileges.toCharArray() ) {
					grants.add(new Grant(Privilege.fromAclCode(privilege),grantee));
				}
			}

		}

		return grants;
	}

	String createSql() {
		return "grant "+privilege+" on "+getTarget()+" to "+role;
	}

	String dropSql() {
		return "revoke "+privilege+" on "+getTarget()+" from "+role;
	}

	/**
	 * <p>getTarget.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	protected String getTarget() {
		// Only subclasses that know their target can produce grant or revoke SQL.
		throw new Error("Cannot create SQL for Grant");
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if( obj == this ) { return true; }
		if( obj instanceof Grant ) {
			Grant grant = (Grant) obj;

			return privilege==grant.privilege && role.equals(grant.role);
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Consistent with equals, which compares privilege and role.
		return privilege.hashCode() + role.hashCode();
	}

}
