/*
 * Tests of the CRS import services, each built on a Logic mock with deep stubs. The first test
 * builds a CRSLogic that reports a database core node, with one concurrent import, one download
 * and a one-second progress period. It adds one profile and waits up to five seconds for
 * Logic.getContext. The other two tests share two helpers. One gives a read-only context over a
 * PssDatabase that knows call1 as imported. The other writes call1's media under a temp folder.
 * They then drive CRSPollerControllerImpl and check that call1's folder is deleted and its
 * reserved temp space released exactly once.
 */
package com.albenex.pss.manager.logic.crs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.dao.CrsImportProgressDao;
import com.albenex.pss.manager.db.dao.DaoProvider;
import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateThreadContext.ThreadContextMode;
import com.albenex.pss.manager.hibernate.Proxool;
import com.albenex.pss.manager.logic.crs.model.RadioCall;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CRS services on a database core node. Logic is a mock.
 */
class CRSLogicTest {

    @Test
    void firstProfileAddedAfterStartupStartsTheProgressCleanUp() throws Exception {
        // With deep stubs, a chain such as logic.gridLogic().isDbCore() can be stubbed in one
        // when(...), and any chain left unstubbed returns a nested mock or a default value.
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        when(logic.gridLogic().isDbCore()).thenReturn(true);
        when(logic.getInitSettings().getCRSMaxConcurrentImports()).thenReturn(1);
        when(logic.getInitSettings().getCRSMaxDownloads()).thenReturn(1);
        // Zero delay and a one-second period in seconds leave the first clean-up well inside the
        // 5000 ms wait of the verify below.
        when(logic.getInitSettings().getCrsImportProgressServiceDelay()).thenReturn(0L);
        when(logic.getInitSettings().getCrsImportProgressServicePeriod()).thenReturn(1L);
        when(logic.getInitSettings().getCrsImportProgressServiceTimeUnit()).thenReturn(TimeUnit.SECONDS);
        // Any value passed to decrypt comes back as "secret", so the profile's encrypted secret
        // reads as plain text without a real certificate setup.
        when(logic.certificateLogic().getEncryptor().decrypt(any())).thenReturn("secret");
        CRSLogic crsLogic = new CRSLogic(logic, mock(PssServerListenerSet.class));

        ImportProfile profile = new ImportProfile();
        profile.setName("crs");
        profile.setAuthKey("user");
        profile.setSecret("encrypted");
        profile.setProfile(new ImportProfileAdto());
        profile.getProfile().crsPoller = new CRSPollerConfig();
        // The test asserts nothing about polling this host, only that the clean-up starts.
        profile.getProfile().crsPoller.host = "http://127.0.0.1:9";
        // no profile at startup, so the system is built when this one is added
        crsLogic.addCrsService(profile);
        // The finally block shuts the CRSLogic down even when the verify times out and throws.
        try {
            // the clean-up of old progress rows runs in a context of its own
            verify(logic, timeout(5000).atLeastOnce()).getContext();
        } finally {
            crsLogic.shutdown();
        }
    }

    /** A logic whose database holds an import progress row, imported, for call1. */
    private static Logic logicWithProgressForCall1() throws Exception {
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        when(logic.getInitSettings().getCRSMaxConcurrentImports()).thenReturn(1);
        when(logic.getInitSettings().getCRSMaxDownloads()).thenReturn(1);
        // a database whose only DAO is the import progress one
        CrsImportProgressDao progress = mock(CrsImportProgressDao.class);
        // Only the id "call1" finds a progress row; any other id gets the mock's default, false.
        when(progress.find(eq("call1"), any(), anyBoolean())).thenReturn(true);
        // The provider hands back the mock for CrsImportProgressDao and null for every other DAO
        // class, so the database can serve nothing but progress lookups.
        DaoProvider daos = new DaoProvider() {
            @Override
            public <T extends BaseDAO> T createDao(Class<T> daoClass) {
                return daoClass == CrsImportProgressDao.class ? daoClass.cast(progress) : null;
            }
        };
        // The database type is set through a static method before the database below is built.
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
        // getDeclaredConstructor also finds a non-public constructor by its four parameter types,
        // and setAccessible lets the test call it.
        Constructor<PssDatabase> database = PssDatabase.class.getDeclaredConstructor(Proxool.class, HibernateContext.class,
                DaoProvider.class, boolean.class);
        database.setAccessible(true);
        // No Proxool pool and no Hibernate context are given, only the DAO provider and false.
        PssDatabase db = database.newInstance(null, null, daos, false);
        // thenAnswer builds a new READ_ONLY thread context on each getReadOnlyContext call, and
        // all of them wrap the same db.
        when(logic.getReadOnlyContext()).thenAnswer(i -> new PssHibernateThreadContext(db, ThreadContextMode.READ_ONLY, false));
        return logic;
    }

    /** call1 as downloaded into an import temp under the given folder. */
    private static CRSPollerControllerImpl.CRSImportFile downloadedCall1(Path temp) throws Exception {
        RadioCall call = new RadioCall();
        call.callId = "call1";
        ImportTemp importTemp = mock(ImportTemp.class);
        when(importTemp.getTempPath()).thenReturn(temp);
        // createDirectories returns the new temp/call1 folder, so the media file lands at
        // temp/call1/call1.wav.
        Files.writeString(Files.createDirectories(temp.resolve("call1")).resolve("call1.wav"), "media");
        // The client is a mock with deep stubs, so any call the controller makes on it returns a
        // mock or a default.
        return new CRSPollerControllerImpl.CRSImportFile(call, mock(CRSClient.class, RETURNS_DEEP_STUBS), importTemp);
    }

    @Test
    void callAlreadyRegisteredForImportReleasesItsDownload(@TempDir Path temp) throws Exception {
        Logic logic = logicWithProgressForCall1();
        CRSPollerControllerImpl.CRSImportFile file = downloadedCall1(temp);

        // The job is created directly, without start(), while the progress DAO already reports
        // call1 as imported.
        new CRSPollerControllerImpl(logic).createImportJob(file);

        // the call's own download is not imported, so its files and space go
        assertFalse(Files.exists(temp.resolve("call1")));
        // verify with no count demands exactly one call with this import temp.
        verify(logic).unreserveImportTempFileSpace(file.getImportTemp());
    }

    @Test
    void callImportedMeanwhileReleasesItsDownload(@TempDir Path temp) throws Exception {
        Logic logic = logicWithProgressForCall1();
        CRSPollerControllerImpl.CRSImportFile file = downloadedCall1(temp);
        CRSPollerControllerImpl controller = new CRSPollerControllerImpl(logic);
        // The queue holds only this one downloaded file.
        controller.start(new LinkedBlockingQueue<>(List.of(file)));
        try {
            // the import loop's first run, which start() schedules a minute ahead
            Method startImport = CRSPollerControllerImpl.class.getDeclaredMethod("startImport");
            startImport.setAccessible(true);
            startImport.invoke(controller);
        } finally {
            // The controller is shut down even if the reflective call throws.
            controller.shutdown();
        }

        // the call was imported from another download, so this one's files and space go
        assertFalse(Files.exists(temp.resolve("call1")));
        // The space must be released exactly once, with the same import temp that was downloaded.
        verify(logic).unreserveImportTempFileSpace(file.getImportTemp());
    }
}
