/*
 * Declares tenant, evidence, department, category and case operations; each method takes no
 * arguments and returns void, so no data passes through this contract in either direction.
 */
package com.albenex.pss.manager.logic.clearance.service;

public interface CaseService {

    public void createTenant();

    public void getTenant();

    public void updateTenant();

    public void getEvidence();

    public void listDepartments();

    public void createDepartment();

    public void getDepartment();

    public void updateDepartment();

    public void verifyDepartmentAvailability();

    public void listCategories();

    public void createCategory();

    public void getCategory();

    public void updateCategory();

    public void createCase();

    public void getCase();

    public void patchCase();

    public void updateCase();

    public void getCaseHistory();

}
