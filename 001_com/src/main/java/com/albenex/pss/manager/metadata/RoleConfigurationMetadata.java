/*
 * JAXB-mapped list of role records, written as a wrapper element containing role children. It is
 * kept sorted by central id before hashing.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@XmlRootElement
public class RoleConfigurationMetadata
    extends AutoHashingConfigurationMetadataElement
{
  @XmlElementWrapper
  @XmlElement(name="role")
  private List<RoleMetadata> roles;

  protected RoleConfigurationMetadata() {
    // For JAXB
  }

  public RoleConfigurationMetadata( List<RoleMetadata> roles ) {
    // Keeps the caller's list itself, so the caller sees it reordered. The list must be non-null
    // and modifiable.
    this.roles = roles;
    Collections.sort( this.roles, new Comparator<RoleMetadata>(){
      @Override
      public int compare( RoleMetadata o1, RoleMetadata o2 ) {
        // Sorts ascending by central id. Example: ids 7, 2, 5 become 2, 5, 7, so the hash does not
        // depend on input order.
        return Long.compare( o1.getCentralId(), o2.getCentralId() );
      }
    } );
    recomputeHash();
  }

  public List<RoleMetadata> getRoles() {
    return roles;
  }
}
