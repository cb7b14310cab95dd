package com.albenex.pss.manager.metadata;

import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.util.DateUtil;

import java.time.LocalDate;

/**
 * Identity of the machine a licence validation was produced for, stamped with its UTC creation
 * date.
 */
public class CvmLicenceValidationMetadata extends AutoHashingConfigurationMetadataElement {
    protected CvmLicenceValidationMetadata() {}

    public CvmLicenceValidationMetadata(PssLicenceMachineInfo mi) {
        dateCreated = DateUtil.todayUtc();
        basestationId = mi.basestationId;
        platformSerial = mi.platformSerial;
        hardwareId = mi.hardwareId;
        publicWebAddress = mi.publicWebAddress;
    }

    public LocalDate dateCreated;
    public String basestationId;
    public String platformSerial;
    public String hardwareId;
    public String publicWebAddress;

    /**
     * Date comparison only, so metadata made earlier on the same UTC day is never reported out of
     * date.
     */
    public boolean isOutOfDate() {
        // Out of date if not generated today (UTC).  Note - this does not
        // catch this information being out of date during the day.
        return !dateCreated.equals(DateUtil.todayUtc());
    }
}
