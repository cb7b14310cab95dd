/*
 * Implements CaseService on top of ClearanceServiceBase, which stores the ClearanceHttpClient
 * handed to the constructor. Every operation throws an IllegalStateException as soon as it is
 * called, before any request is built or sent. A caller that reaches one of these methods must
 * therefore catch that exception or route around it. Adding behaviour to a method means replacing
 * its throw with a call through the inherited client field.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.ClearanceHttpClient;

public class CaseServiceImpl extends ClearanceServiceBase implements CaseService {

    /**
     * The client goes straight to the base constructor, which keeps it in a protected final field.
     * No null check is made here, so a null client is accepted and kept.
     */
    public CaseServiceImpl(ClearanceHttpClient client) {
        super(client);
    }

    /**
     * IllegalStateException is unchecked, so it reaches the caller without being declared in the
     * signature. The same applies to each override below.
     */
    @Override
    public void createTenant() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getTenant() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void updateTenant() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getEvidence() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void listDepartments() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void createDepartment() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getDepartment() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void updateDepartment() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void verifyDepartmentAvailability() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void listCategories() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void createCategory() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getCategory() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void updateCategory() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void createCase() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getCase() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void patchCase() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void updateCase() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getCaseHistory() {
        throw new IllegalStateException("Not yet implemented");
    }

}
