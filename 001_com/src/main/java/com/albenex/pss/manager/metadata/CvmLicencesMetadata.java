/*
 * Turns a list of licence records into serialisable entries, one per record in list order. Each
 * entry copies the envelope, dates and customer name, and keeps validation info only for records
 * that came from the CVM.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CvmLicencesMetadata extends AutoHashingConfigurationMetadataElement {
    protected CvmLicencesMetadata() {}

    /**
     * A null list throws NullPointerException in the loop, while an empty list yields an empty,
     * non-null licences list.
     */
    public CvmLicencesMetadata(List<PssLicenceRecord> licences) {
        this.licences = new ArrayList<>();
        for (PssLicenceRecord l : licences) {
            this.licences.add(new Entry(l));
        }
    }

    public static class Entry {
        protected Entry() {}

        public Entry(PssLicenceRecord l) {
            this.envelope = l.getLicenceEnvelope();
            this.expiryDate = l.getExpiryDate();
            this.importDate = l.getImportDate();
            this.customerName = l.getCustomerName();
            this.cvmValidationInfo = l.isFromCvm() ? l.getCvmValidationInfo() : null;
        }

        public String envelope;
        public Date expiryDate;
        public Date importDate;
        public String customerName;
        public String cvmValidationInfo;
    }

    public List<Entry> licences;
}
