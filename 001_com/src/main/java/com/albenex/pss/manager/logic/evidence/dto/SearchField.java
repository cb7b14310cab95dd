/*
 * Fields a search predicate can target, through SearchPredicateAdto.field.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public enum SearchField {
    state,
    multimediaType,
    startTime,
    purgeTime,
    ownerId,
    taggedOfficerId,
    iaRestricted,
    inReview,
    source,
    tagValueId,
    caseNumber,
    clientId,
    externalId,
    agencyId,
    importanceLevel,
    fileId,
    fileName,
}
