/*
 * Watches a JVM that should be shutting down and forces it to end if it lingers. go() starts, at
 * most once, a daemon watcher thread. That thread first launches a second daemon thread that calls
 * halt() after 26 seconds. It then waits 15 seconds, logs a thread dump and the state of every AWT
 * window, interrupts each non-daemon thread with half-second gaps, waits 5 more seconds and calls
 * System.exit(1). halt() invokes the reflectively loaded java.lang.Shutdown.halt0 with status 0,
 * except under unit tests. It also sets haltCalled, which the test thread from startZombieThread
 * checks.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.RunEnvironment;
import com.albenex.pss.util.ThreadUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Method;

public class ShutdownWatcher
{
   private static final Log LOG = Log.makeLog();

   public static boolean haltCalled = false;
   /**
    * Guarded by the class monitor in go(), so concurrent callers start only one watcher thread.
    */
   private static boolean goCalled = false;

   // Shutdown#halt0, looked up reflectively so that halt() can call it directly.
   private static Method haltMethod;
   /**
    * The single argument passed to halt0, so halt() always ends the process with exit status 0.
    */
   private static Object[] haltArgs;
   static
   {
      try
      {
         // Any failure here, such as the class or method not being found or access being refused,
         // is rethrown as an Error, so the class cannot be initialized.
         haltMethod = ShutdownWatcher.class.getClassLoader()
               .loadClass("java.lang.Shutdown").getDeclaredMethod("halt0",
                     new Class<?>[] { int.class });
         haltMethod.setAccessible(true);
         haltArgs = new Object[] { 0 };
      }
      catch (Throwable t)
      {
         throw new Error(t);
      }
   }

   /**
    * Lets a lookup failure surface when the application starts rather than inside go() or halt()
    * during shutdown.
    */
   public static void setup()
   {
      // Calling this forces the static initializer to run.
   }

   /**
    * Only the first call starts a thread; later calls return at once. The check-and-set runs under
    * the lock, but thread creation happens outside it.
    */
   public static void go()
   {
      synchronized (ShutdownWatcher.class)
      {
         if (goCalled)
            return;
         goCalled = true;
      }

      try
      {
         Thread shutdownWatcher =
               new Thread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     watchShutdown();
                  }
               }, "shutdown-watcher");
         // As a daemon, the watcher never keeps the JVM alive by itself once the other threads
         // finish.
         shutdownWatcher.setDaemon(true);
         shutdownWatcher.start();
      }
      catch (Throwable t)
      {
         // If the watcher thread cannot even be created or started, the JVM is halted immediately
         // rather than left to hang.
         halt();
      }
   }

   private static void watchShutdown()
   {
      try
      {
         try
         {
            // The 26-second deadline is longer than the 20 seconds of fixed sleeps below (plus 0.5
            // s per non-daemon thread). It halts the JVM if that sequence, or System.exit itself,
            // has not finished by then.
            Thread murderThread =
                  new Thread(null, new Runnable()
                  {
                     public void run()
                     {
                        try
                        {
                           try
                           {
                              // Any exception during the sleep, including an interrupt, is
                              // swallowed, so halt() still runs, just earlier.
                              Thread.sleep(26000);
                           }
                           catch (Throwable t)
                           {}
                           halt();
                        }
                        catch (Throwable t)
                        {}
                     }
                  }, "last-gasp-shutdown", PssThreadUtil.SMALL_STACK_SIZE);
            murderThread.setDaemon(true);
            murderThread.start();
         }
         catch (Throwable t)
         {
            // The finally makes halt() run even if logging throws.
            try
            {
               LOG.info("Failed to start last-gasp-shutdown thread");
            }
            finally
            {
               halt();
            }
         }

         System.gc();

         // Grace period: if the JVM finishes shutting down within 15 seconds, nothing below runs.
         Thread.sleep(15000);

         LOG.warn("The JVM has not shutdown cleanly.");
         // Lingering non-daemon threads and open AWT windows can keep a JVM alive, so both are
         // logged before any threads are interrupted.
         ThreadUtil.logThreadStatusInfo(true);

         // NO i18n
         for (Window w : Window.getWindows())
         {
            LOG.warn("Window: " + w.getClass().getName() + " ["+w.getName()+"]");
            LOG.warn("    Window.active=" + w.isActive());
            LOG.warn("    Window.showing=" + w.isShowing());
            LOG.warn("    Window.focused=" + w.isFocused());
            Container parent = w.getParent();
            if (parent == null)
               LOG.warn("    Component.parent=null");
            else
               LOG.warn("    Component.parent.name=\"" + parent.getName() + "\"");
            // From Component
            LOG.warn("    Component.displayable=" + w.isDisplayable());
            LOG.warn("    Component.enabled=" + w.isEnabled());
            LOG.warn("    Component.focusOwner=" + w.isFocusOwner());
            LOG.warn("    Component.valid=" + w.isValid());
            LOG.warn("    Component.visible=" + w.isVisible());
            LOG.warn("    Component.lightweight=" + w.isLightweight());
            // From Frame
            if (w instanceof Frame)
            {
               Frame f = (Frame)w;
               LOG.warn("    Frame.title=\"" + f.getTitle() + "\"");
               LOG.warn("    Frame.extendedState=" + f.getExtendedState());
            }
            // From Dialog
            if (w instanceof Dialog)
            {
               Dialog d = (Dialog)w;
               LOG.warn("    Dialog.title=\"" + d.getTitle() + "\"");
            }
         }

         LOG.warn("Interrupting all non-daemon threads.");
         // Only non-daemon threads are interrupted, with a 500 ms pause after each. An
         // InterruptedException from any sleep here jumps to the outer catch and skips
         // System.exit.
         for (Thread thread : Thread.getAllStackTraces().keySet())
         {
            if (thread != null && ! thread.isDaemon())
            {
               String name = thread.getName(); // NO i18n
               LOG.warn("Interrupting non-daemon thread [%s]", name);
               thread.interrupt();
               Thread.sleep(500);
            }
         }

         Thread.sleep(5000);

         LOG.warn("Terminating the JVM without prejudice.");
         // Flushing first keeps the warnings above from being lost when exit tears the process
         // down.
         Log.flush();
         // Status 1 marks an unclean shutdown. Shutdown hooks still run, and the last-gasp thread
         // remains as a backstop if they hang.
         System.exit(1);
      }
      catch (Throwable t)
      {
         // Failures are only logged here. If the last-gasp thread started, it still halts the JVM
         // at its deadline.
         LOG.error(t, "Error listening for shutdown");
      }
   }

   // halt performs the final destruction of the JVM.
   public static void halt()
   {
      // Set before the JUnit check, so tests can see that halt() was called without the process
      // ending.
      haltCalled = true;
      try
      {
         // Under unit tests halt() logs, pauses 100 ms and returns, so callers must cope with it
         // returning.
         if (RunEnvironment.RUNNING_IN_JUNIT)
         {
            LOG.info("!!!!!!!! halt() attempted while running unit tests !!!!!!");
            Thread.sleep(100);
            return;
         }

         // Calls Shutdown.halt0(0) directly, ending the process without running shutdown hooks.
         // Any exception from the invocation is swallowed, and halt() then simply returns.
         haltMethod.invoke(null, haltArgs);
      }
      catch (Throwable t)
      {}
   }

   /**
    * Starts a non-daemon thread that sleeps forever and swallows interrupts, so the watcher's
    * interrupt pass cannot stop it. It leaves its loop only if it is interrupted after haltCalled
    * has become true.
    */
   public static void startZombieThread()
   {
      Thread t = new Thread(new Runnable()
         {
            public void run()
            {
               LOG.warn("Zombie thread started. ShutdownWatcher should list this thread as a problem.");
               while (! haltCalled)
               {
                  try
                  {
                     Thread.sleep(Long.MAX_VALUE);
                  }
                  catch (@SuppressWarnings("unused") InterruptedException e)
                  {
                     LOG.warn("Zombie thread interrupt suppressed.");
                  }
               }
            }
         });
      // Naming by thread id keeps each zombie distinct in the thread dump.
      t.setName("zombie-"+t.getId());
      t.setDaemon(false);
      t.start();
   }
}
