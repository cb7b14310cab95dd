/*
 * Holds a role as an id and name pair. Equality and hashing both use the two values, and convert
 * maps roles to summaries while leaving out deleted ones.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PssRoleSummaryAdto {
    
    @Schema(
            description = "Role Unique Identification"
    )
    public Long id;

    @Schema(
            description = "Role name"
    )
    public String name;

    protected PssRoleSummaryAdto() {
    }
    
    public PssRoleSummaryAdto(PssRoleAdto pssRoleAdto) {
        this(pssRoleAdto.id, pssRoleAdto.name);
    }
    
    public PssRoleSummaryAdto(PssRole pssRole) {
        this(pssRole.getId(), pssRole.getName());
    }
    
    public PssRoleSummaryAdto(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * hashCode and equals compare the same two fields, so equal summaries hash alike and work as
     * set members or map keys.
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(id, name);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof PssRoleSummaryAdto) {
            PssRoleSummaryAdto pssRoleSummaryAdto = (PssRoleSummaryAdto) other;
            return ObjectUtil.areEqual(this.id, pssRoleSummaryAdto.id)
                    && ObjectUtil.areEqual(this.name, pssRoleSummaryAdto.name);
        }
        return false;

    }

    /**
     * Keeps the input's iteration order and drops deleted roles. The result is a new mutable list,
     * which is empty when the input is empty or every role is deleted.
     */
    public static List<PssRoleSummaryAdto> convert(Collection<PssRole> pssRoles) {
        List<PssRoleSummaryAdto> pssRoleSummaryAdtos = new ArrayList<>();
        for (PssRole pssRole : pssRoles) {
            if (!pssRole.isDeleted()) {
                pssRoleSummaryAdtos.add(new PssRoleSummaryAdto(pssRole));
            }
        }
        return pssRoleSummaryAdtos;
    }

}
