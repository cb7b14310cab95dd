/*
 * Carries a silo's id, name and deleted flag to API clients, with a Swagger schema description on
 * each field.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Objects;

import io.swagger.v3.oas.annotations.media.Schema;

public class SiloAdto {
    @Schema(description = "Unique identifier")
    public Long id;
    @Schema(description = "Silo name")
    public String name;
    @Schema(description = "Is silo deleted", defaultValue = "false")
    public boolean deleted;

    protected SiloAdto() {
    }

    public SiloAdto(Silo silo) {
        this.id = silo.getId();
        this.name = silo.getName();
        this.deleted = silo.isDeleted();
    }

    /**
     * Null-safe factory: a null silo yields null instead of reaching the constructor, which
     * dereferences its argument.
     */
    public static SiloAdto of(final Silo silo) {
        return silo == null ? null : new SiloAdto(silo);
    }

    /**
     * Two instances are equal when id, name and deleted all match. The comparisons go through the
     * ObjectUtil and StringUtil helpers.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SiloAdto)) return false;
        SiloAdto other = (SiloAdto) o;
        return ObjectUtil.areEqual(id, other.id) &&
               StringUtil.areEqual(name, other.name) &&
               deleted == other.deleted;
    }

    /**
     * The hash leaves out name. Equal objects still share a hash, because equal objects always
     * have the same id and deleted values.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, deleted);
    }
}
