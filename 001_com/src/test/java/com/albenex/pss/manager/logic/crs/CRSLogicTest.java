package com.albenex.pss.manager.logic.crs;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The CRS services on a database core node. Logic is a mock.
 */
class CRSLogicTest {

    @Test
    void firstProfileAddedAfterStartupStartsTheProgressCleanUp() throws Exception {
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        when(logic.gridLogic().isDbCore()).thenReturn(true);
        when(logic.getInitSettings().getCRSMaxConcurrentImports()).thenReturn(1);
        when(logic.getInitSettings().getCRSMaxDownloads()).thenReturn(1);
        when(logic.getInitSettings().getCrsImportProgressServiceDelay()).thenReturn(0L);
        when(logic.getInitSettings().getCrsImportProgressServicePeriod()).thenReturn(1L);
        when(logic.getInitSettings().getCrsImportProgressServiceTimeUnit()).thenReturn(TimeUnit.SECONDS);
        when(logic.certificateLogic().getEncryptor().decrypt(any())).thenReturn("secret");
        CRSLogic crsLogic = new CRSLogic(logic, mock(PssServerListenerSet.class));

        ImportProfile profile = new ImportProfile();
        profile.setName("crs");
        profile.setAuthKey("user");
        profile.setSecret("encrypted");
        profile.setProfile(new ImportProfileAdto());
        profile.getProfile().crsPoller = new CRSPollerConfig();
        profile.getProfile().crsPoller.host = "http://127.0.0.1:9";
        // no profile at startup, so the system is built when this one is added
        crsLogic.addCrsService(profile);
        try {
            // the clean-up of old progress rows runs in a context of its own
            verify(logic, timeout(5000).atLeastOnce()).getContext();
        } finally {
            crsLogic.shutdown();
        }
    }
}
