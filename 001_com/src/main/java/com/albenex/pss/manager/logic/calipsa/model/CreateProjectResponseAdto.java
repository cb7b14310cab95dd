/*
 * Carries the project ID returned by project creation, as one public mutable field.
 */
package com.albenex.pss.manager.logic.calipsa.model;

public class CreateProjectResponseAdto {
    public String projectID;

    public CreateProjectResponseAdto() {
    }

    public CreateProjectResponseAdto(String projectID) {
        this.projectID = projectID;
    }
}
