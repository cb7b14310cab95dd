package com.albenex.pss.manager.logic.grid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.logic.certificates.EncryptorSet;
import com.albenex.pss.manager.model.Logic;

import org.junit.jupiter.api.Test;

/**
 * The grid role of a single server (the default node type), as the rest of the server asks it.
 * Logic is a mock.
 */
class GridLogicTest {

    @Test
    void aSingleServerIsTheActiveDatabaseCoreWithNoWorkers() throws Exception {
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        when(logic.getInitSettings().getGridNodeType()).thenReturn(GridNodeType.ISLAND);
        GridLogic grid = new GridLogic(logic, null);
        grid.initialise();
        when(logic.gridLogic()).thenReturn(grid);

        assertTrue(grid.isDbCore() && grid.isActiveNode());
        assertFalse(grid.isWorker() || grid.supportsWorkers());
        assertTrue(grid.workerListSnapshot().isEmpty());
        // So the server keeps the keys of a core, not those a worker gets from its core
        when(logic.keyManagementServiceLogic().isKmsActive()).thenReturn(true);
        assertNotNull(EncryptorSet.buildEncryptors(logic).coreEncryptor());
        grid.shutdown();
    }
}
