/*
 * Holds EVIDENCE_COM offsite settings parsed from a profile's JSON config, plus a helper that
 * decides whether GPS metadata is included in an export.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;

public class ExportProfileEvidenceComConfig {

    public String clientId;
    public String partnerId;
    public String clientSecret;
    public String evidenceComHost;
    public boolean tlsEnabled;
    public String clientCertificate;
    public String clientCertPassword;
    public ExportProfile.OptionalExportBool includeGpsMetadata;
    public SSLDetailAdto certificateDetails;

    {
        includeGpsMetadata = ExportProfile.OptionalExportBool.YES;
    }

    /**
     * Returns true when the profile has no parsable config or no GPS setting. Otherwise it applies
     * getValue, e.g. NO_EDITABLE with user choice TRUE gives true, and NO gives false.
     */
    public static boolean getIncludeGpsMetadataValue(ExportProfile profile, Boolean userSelection) {
        ExportProfileEvidenceComConfig config = profile.asEvidenceComConfig();
        return config != null && config.includeGpsMetadata != null ? config.includeGpsMetadata.getValue(userSelection) : true;
    }
}
