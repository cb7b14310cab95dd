/*
 * Takes a snapshot of an export job's description, signature, creation time and owner at
 * construction, so templates read stored values rather than the job entity. The owner is converted
 * to its own template model through PssUserTemplateModel.of.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.model.ExportJob;

import java.util.Date;

public class ExportJobTemplateModel {
    private String description;
    private String signature;
    private Date jobCreationTimeStamp;
    private PssUserTemplateModel owner;

    public ExportJobTemplateModel(ExportJob job) {
        this.description = job.getDescription();
        this.signature = job.getSignature();
        this.jobCreationTimeStamp = job.getJobCreationTimeStamp();
        this.owner = PssUserTemplateModel.of(job.getOwner());
    }

    public String getDescription() {
        return description;
    }

    public String getSignature() {
        return signature;
    }

    public Date getJobCreationTimeStamp() {
        return jobCreationTimeStamp;
    }

    public PssUserTemplateModel getOwner() {
        return owner;
    }
}
