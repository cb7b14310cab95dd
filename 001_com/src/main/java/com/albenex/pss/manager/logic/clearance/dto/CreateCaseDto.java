/*
 * Gathers the fields for creating a case: text, timing, location, category, department, evidence
 * linked by id or as full objects, access policies and personnel relations.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import java.util.Date;

public class CreateCaseDto {
	public String title;
	public String description;
	public String[] evidenceIds;
	public EvidenceDto[] evidences;
	public String[] tags;
	public String state;
	public String departmentId;
	public Date occurredOn;
	public Date endedOn;
	public String externalReferenceId1;
	public String externalReferenceId2;
	public String locationText;
	public String locationWKT;
	public String categoryId;
	public AccessPolicyDto[] accessPolicies;
	public PersonnelRelationDto[] personnelRelations;
}
