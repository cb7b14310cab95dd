package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Source of drivers and of the executor they share.
 */
public interface FileStoreDriverFactory
{
  /**
   * @return Service executor for file stores.
   */
  ExecutorService getExecutorService();

  /**
   * Create file store drivers.
   * 
   * @param settings Settings required to configure drivers.
   * @param listener Listener for errors.
   * @return a new FileStoreDriver that must be initialized and disposed.
   * @throws IOException if the driver cannot be created.
   */
  FileStoreDriver createDriver(FileStoreDriverSettings settings, FileStoreAsyncErrorListener listener) throws IOException;
}
