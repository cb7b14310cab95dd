/*
 * One page of audit log results: the entries, plus a read token that is passed back to fetch the
 * results that follow.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class AuditLogTrailAdto {

    @ArraySchema(schema =
    @Schema(description = "List of audit logs", implementation = AuditLogAdto.class))
    public List<AuditLogAdto> entries;

    @Schema(description = "Token to fetch the next results from the audit logs")
    public String readToken;
}
