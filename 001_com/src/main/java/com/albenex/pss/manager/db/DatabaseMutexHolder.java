/*
 * Holds one application-wide database lock on a dedicated connection. The lock is taken in the
 * constructor, and a negative result from tryAcquire becomes AppMutexAlreadyLockedException. A
 * single executor then runs keepConnectionAlive over and over. When a run fails while still
 * running, the holder opens a new connection and takes the lock again; if that also fails, the
 * failure handler runs. The executor thread and release share activeKeepAliveStatement under
 * keepAliveMutex, and both check the running flag.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.AppMutexAlreadyLockedException;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.Proxool;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

//A session lock/mutex to avoid different PSS servers from simultaneously writing to the database. Once the lock has
//been acquired, this connection is also monitored at regular intervals, and the lock is reacquired on a new connection
//if the old one fails.
public class DatabaseMutexHolder {
  private static final Log LOG = Log.makeLog();

  /**
   * This flag is read only under JUnit. When it is true, the constructor throws as if another
   * server already held the lock.
   */
  public static boolean UNIT_TEST_LOCK_MUTEX = false;

  private final ScheduledExecutorService executor;
  private final Proxool connectionPool;
  private final Runnable failureHandler;
  private final int keepAliveSeconds;
  /**
   * Guards activeKeepAliveStatement between the executor thread, which creates and closes it, and
   * release, which cancels it from another thread.
   */
  private final Object keepAliveMutex = new Object();
  /**
   * Cleared only by release. Every step of the loop checks it, so the error caused by cancelling
   * the statement is neither logged nor answered with a reconnect.
   */
  private final AtomicBoolean running = new AtomicBoolean(true);
  private Connection connection;
  private volatile PreparedStatement activeKeepAliveStatement;
  private DatabaseMutex databaseMutex;

  public DatabaseMutexHolder(Proxool connectionPool, Runnable failureHandler, int keepAliveSeconds)
    throws AppMutexAlreadyLockedException, SQLException {
    this(ThreadUtil.newSingleThreadScheduledExecutor("db-mutex", 0L, true, false),
         connectionPool,
         failureHandler,
         keepAliveSeconds);
  }

  public DatabaseMutexHolder(ScheduledExecutorService executor,
                             Proxool connectionPool,
                             Runnable failureHandler,
                             int keepAliveSeconds) throws AppMutexAlreadyLockedException, SQLException {
    if (OsUtil.RUNNING_IN_JUNIT && UNIT_TEST_LOCK_MUTEX) {
      //Unit tests may wish to emulate not being able to acquire the database mutex, to mimic another server
      //already holding it.
      throw new AppMutexAlreadyLockedException("locked for unit test");
    }
    this.executor = executor;
    this.connectionPool = connectionPool;
    this.failureHandler = failureHandler;
    this.keepAliveSeconds = keepAliveSeconds;
    getNewConnectionAndAcquireMutex();
  }

  private void getNewConnectionAndAcquireMutex() throws AppMutexAlreadyLockedException, SQLException {
    // On a reconnect this drops the failed session before the new connection is opened.
    tryCloseOldConnectionIfRequired();
    connection = connectionPool.createNonPooledConnection();
    // SQL Server gets SqlServerMutexImpl; every other DatabaseType gets PostgresMutexImpl.
    databaseMutex = DatabaseType.get() == DatabaseType.SQLSERVER
                    ? new SqlServerMutexImpl(connection)
                    : new PostgresMutexImpl(connection);
    try {
      final int returnValue = databaseMutex.tryAcquire();
      if (returnValue < 0) {
        LOG.info("Failed to acquire database app mutex: %s", returnValue);
        throw new AppMutexAlreadyLockedException("another server");
      }
      LOG.info("Acquired database app mutex");
      // The loop starts only after the lock is acquired. A successful reconnect starts it again,
      // because the failed run does not reschedule itself.
      executor.execute(this::keepConnectionAlive);
    } catch (Throwable t) {
      // Any failure, including a negative return value, closes the new connection before the error
      // is rethrown.
      LOG.error(t, "Error acquiring database app mutex");
      connection.close();
      throw t;
    }
  }

  private void tryCloseOldConnectionIfRequired() {
    if (connection != null) {
      try {
        connection.close();
        connection = null;
      } catch (Throwable t) {
        LOG.error(t, "Failed to close old connection");
      }
    }
  }

  private void keepConnectionAlive() {
    boolean needNewConnection = false;
    try {
      if (!running.get()) {
        return;
      }
      assert connection != null;
      try {
        //Run the database specific keep-alive statement on the mutex connection, so that a lost connection is noticed.
        synchronized (keepAliveMutex) {
          activeKeepAliveStatement = databaseMutex.getKeepAliveStatement(keepAliveSeconds);
          // The timeout is 60 seconds beyond keepAliveSeconds (for example 30 gives 90), which
          // leaves the statement room for its own wait.
          activeKeepAliveStatement.setQueryTimeout(keepAliveSeconds + 60);
        }
        // running is checked again because release may have run while the statement was being
        // prepared.
        if (running.get()) {
          activeKeepAliveStatement.execute();
        }
      } catch (SQLException e) {
        if (running.get()) {
          LOG.error(e, "Failed while keeping database mutex connection alive");
          needNewConnection = true;
        }
      } finally {
        // Closing and clearing under the lock keeps release from cancelling a statement that is
        // already closed.
        synchronized (keepAliveMutex) {
          if (activeKeepAliveStatement != null) {
            activeKeepAliveStatement.close();
            activeKeepAliveStatement = null;
          }
        }
      }
    } catch (Throwable t) {
      if (running.get()) {
        LOG.error(t, "Unknown error encountered while keeping app mutex alive");
        needNewConnection = true;
      }
    }
    if (running.get()) {
      if (needNewConnection) {
        try {
          //Attempt to acquire a new connection and the mutex. If that fails, the failure handler is run.
          LOG.info("Attempting to reacquire database mutex...");
          getNewConnectionAndAcquireMutex();
        } catch (Throwable t) {
          if (running.get()) {
            LOG.error(t, "Failed to reacquire app mutex, quitting...");
            failureHandler.run();
          }
        }
      } else {
        // A blocking statement does its own waiting, so it is queued again at once; otherwise the
        // next run waits keepAliveSeconds.
        if (databaseMutex.isKeepAliveStatementBlocking()) {
          executor.execute(this::keepConnectionAlive);
        } else {
          executor.schedule(this::keepConnectionAlive, keepAliveSeconds, TimeUnit.SECONDS);
        }
      }
    }
  }

  /**
   * The order matters. running is cleared first so that the cancelled statement's exception is
   * ignored and nothing is queued again. Then the statement is cancelled and the lock released,
   * and the connection is closed even if the release failed.
   */
  public void release() {
    running.set(false);
    tryCancelKeepAliveIfRequired();
    try {
      releaseMutex();
    } catch (Throwable t) {
      LOG.error(t, "Error releasing database app mutex");
    } finally {
      try {
        connection.close();
      } catch (SQLException e) {
        LOG.error(e, "Error closing database connection");
      }
      // shutdownNow also drops a run that is already scheduled.
      executor.shutdownNow();
    }
  }

  private void releaseMutex() throws SQLException {
    databaseMutex.release();
  }

  private void tryCancelKeepAliveIfRequired() {
    synchronized (keepAliveMutex) {
      if (activeKeepAliveStatement != null) {
        try {
          activeKeepAliveStatement.cancel();
          activeKeepAliveStatement = null;
        } catch (Throwable t) {
          LOG.error(t, "Failed to cancel keep alive statement");
        }
      }
    }
  }
}
