/*
 * Runs a platform change request from start to finish. It reads the envelope from a file or takes
 * it directly, then verifies it against the persistent public key store and this device's serial
 * number. It then visits each change with itself, or on a mock platform with a
 * MockPlatformChangeDispatcher wrapping it. Once a logger exists, success or any thrown error is
 * reported to the output processor as an applied or failed status. A firmware upgrade that needs a
 * restart is deferred until all changes have run. The logger field is set only while the changes
 * are being visited, so the per-change apply methods rely on that path.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.MockPlatformChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.UnrecognisedPlatformChange;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.platform.manager.ManagerSettingsUpdater;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileContextLogger;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleContextLogger;

import java.io.File;
import java.io.IOException;

public class PlatformChangeDispatcher implements PlatformChangeVisitor
{
  private static final Log LOG=Log.makeLog();
  
  /**
   * When true, the success message says dry-run and the deferred restart script is not executed;
   * the flag is also passed to PlatformUpgrader.
   */
  private boolean dryRun;
  /**
   * When null, output goes through the class log via a SimpleContextLogger instead of to a file.
   */
  private File logFile;
  private PlatformResourceAccessor resourceAccessor;
  private PlatformOutputProcessor outputProcessor;
  /**
   * May be null when not running inside the manager; settings changes then fail through getLogic,
   * and mock mode stays off.
   */
  private Logic logic;
  /**
   * When non-null, it takes precedence over each change's own user for auditing settings changes.
   */
  private AuditSession auditSession;
  /**
   * Per-request logger, assigned just before the changes are visited; the per-change methods use
   * it without a null check.
   */
  private ContextLogger logger;
  /**
   * Taken from the first firmware upgrade whose upgrader returns a script; a later one that also
   * returns a script fails with an Error, which is wrapped as a change failure.
   */
  private File upgradeRestartScript;
  private String[] upgradeRestartArgs;
  
  public PlatformChangeDispatcher(
    boolean dryRun,
    File logFile,
    PlatformResourceAccessor resourceAccessor,
    PlatformOutputProcessor outputProcessor,
    Logic logic,
    AuditSession auditSession
  )
  {
    this.dryRun=dryRun;
    this.logFile=logFile;
    this.resourceAccessor=resourceAccessor;
    this.outputProcessor=outputProcessor;
    this.logic=logic;
    this.auditSession=auditSession;
  }
  
  /**
   * Turns an absent manager logic into a change failure with an explanatory message instead of a
   * null dereference.
   */
  private Logic getLogic() throws PlatformChangeException
  {
    if(logic!=null) return logic;
    throw new PlatformChangeException("Logic not available - not running as part of manager, or system start up incomplete?");
  }
  
  /**
   * Whichever logger is built, the try-with-resources in the public apply closes it.
   */
  private ContextLogger createLogger() throws IOException
  {
    return logFile!=null
      ? new FileContextLogger(LOG,logFile)
      : new SimpleContextLogger(LOG)
    ;
  }
  
  /**
   * The envelope is read lazily inside the guarded run, so a missing or malformed file ends as a
   * failed status; until then, the file name is the logging context.
   */
  public void apply(final File changeRequestFile)
  {
    apply(
      new RequestAccessor() {

        @Override
        public void setLoggerContext(ContextLogger logger)
        { logger.setContext(changeRequestFile.getName()); }
        
        @Override
        public PlatformChangeRequestEnvelope get() throws IOException
        { return PlatformChangeUtil.read(changeRequestFile); }
      }
    );
  }
  
  public void apply(PlatformChangeRequestEnvelope envelope,String loggingContext)
  {
    apply(
      new RequestAccessor() {

        @Override
        public void setLoggerContext(ContextLogger logger)
        { logger.setContext(loggingContext); }
        
        @Override
        public PlatformChangeRequestEnvelope get() throws IOException
        { return envelope; }
      }
    );
  }
  
  /**
   * The inner catch turns any failure, errors included, into a failed status. The outer catch only
   * logs, so when the logger cannot be created no status is reported at all.
   */
  public void apply(RequestAccessor requestAccessor)
  {
    try(ContextLogger logger=createLogger())
    {
      try
      {
        apply(requestAccessor,logger);

        String success;
        if(dryRun) success="Dry-run completed successfully";
        else       success="Completed successfully";

        logger.info(success);
        
        PlatformChangeStatus status=new PlatformChangeStatus();
        status.type=PlatformChangeStatusType.applied;
        status.desc=success;
        outputProcessor.reportStatus(status);
      }
      catch(Throwable e)
      {
        // The sanitised message is logged with the exception and also becomes the failed status
        // text.
        String failure=ExceptionUtil.getSanitisedMessage(e,null);
        logger.error(e,failure);
        logger.error("Failed");
        
        PlatformChangeStatus status=new PlatformChangeStatus();
        status.type=PlatformChangeStatusType.failed;
        status.desc=failure;
        outputProcessor.reportStatus(status);
      }
    }
    catch(Throwable e)
    { LOG.error(e,"Could not create logger: %s",e.getMessage()); }
  }
  
  private void apply(RequestAccessor requestAccessor,ContextLogger logger) throws IOException, PlatformChangeException, InterruptedException
  {
    // Checked before the request is read, so an unsupported platform fails without touching the
    // request.
    PlatformInfo platformInfo=PlatformInfo.get();
    if(platformInfo==null) throw new PlatformChangeException("Request unsupported on this platform.");
    
    // The context is set before get() so that read errors are logged under the file name or the
    // supplied context.
    requestAccessor.setLoggerContext(logger);
    PlatformChangeRequestEnvelope envelope=requestAccessor.get();
    logger.info("Processing change request at "+DateUtil.getInstant().toString()+": \""+envelope.desc+"\", issued by "+envelope.issuer+" at "+envelope.issuedTimestamp+" - expires "+envelope.expiry);
    logger.setContext(envelope.desc);

    PlatformKeyStore publicKeys=PlatformPersistentKeyStore.get();

    // Mock mode needs both a manager logic and its init setting; without logic, the run is always
    // treated as real.
    boolean mockPlatform=logic!=null && logic.getInitSettings().getMockPlatform();
    
    // A null result means verification failed. On a real platform that ends the run; on a mock
    // platform the request is replaced by one holding a single MockPlatformChange, with no expiry
    // and this device as target.
    PlatformChangeRequest request=envelope.verify(publicKeys,platformInfo.serialNumber,logger);
    if(request==null)
    {
      if(!mockPlatform) throw new PlatformChangeException("Request validity verification failure");
      LOG.info("Verification failed on mock platform - create a mock change instead.");
      request=new PlatformChangeRequest("MOCK CHANGE REQUEST","MOCK ISSUER",null,platformInfo.serialNumber);
      request.add(new MockPlatformChange());
    }
    logger.info("Request validity verified");

    //On mock platform, replace request's own change executor with a mock
    PlatformChangeVisitor executor;
    // The mock wraps this dispatcher, so the change types it delegates still run here with the
    // same logger.
    if(mockPlatform) executor=new MockPlatformChangeDispatcher(this,resourceAccessor,outputProcessor);
    else             executor=this;

    this.logger=logger;
    // Changes run in list order, and the first exception stops the rest, so no restart happens
    // after a failed change.
    request.apply(executor);
    this.logger=null;
    
    //If an upgrade needs to be applied, this must happen now, and last of all
    if(upgradeRestartScript!=null && !dryRun)
    {
      // Flushing first keeps the log complete if the restart script ends the whole process.
      logger.setContext("restart");
      logger.flush();

      OsUtil.executePlatformUpgradeRestart(upgradeRestartScript,upgradeRestartArgs);
    }
    
    // Reached only if the restart call returns, restoring the request-level context.
    logger.setContext(envelope.desc);
  }
  
  @Override
  public void apply(KeyAdd r) throws PlatformChangeException
  {    
    // Wrapping every Throwable, here and in the other change handlers, makes request.apply stop on
    // the first failure with a PlatformChangeException.
    try
    {
      logger.setContext(r.desc);
      PlatformPersistentKeyStore.get().saveOrUpdateKey(r.publicKey);
      logger.info("Key added");
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(KeyRemove r) throws PlatformChangeException
  {
    try
    {
      logger.setContext(r.desc);
      PlatformPersistentKeyStore.get().deleteKey(r.keyId);
      logger.info("Key removed");
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(FirmwareUpgrade r) throws PlatformChangeException
  {
    try
    {
      logger.setContext(r.desc);
      // The upgrader prepares the images but only hands back a restart script; executing it is
      // left to the request-level apply.
      PlatformUpgrader upgrader=new PlatformUpgrader(dryRun,logger,resourceAccessor,outputProcessor);
      upgrader.upgrade(r);
      //  upgrader defers execution of upgrade images until the end of the change request
      //  this is because upgrader script may restart the whole Edge Controller process 
      //  and so this change request could not continue

      File script=upgrader.getRestartScript();
      if(script!=null)
      {
        // Only one restart can be scheduled per dispatcher, because the restart may end the
        // process before a second one could run.
        if(upgradeRestartScript!=null) throw new Error("Upgrade already scheduled");

        upgradeRestartScript=script;
        upgradeRestartArgs=upgrader.getRestartArgs();
      }
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(Command r) throws PlatformChangeException
  {
    try
    {
      logger.setContext(r.desc);
      
      PlatformCommandExecutor executor=new PlatformCommandExecutor(logger,outputProcessor);
      executor.execute(r);
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(SiteSettings r) throws PlatformChangeException
  {
    try
    {
      logger.setContext(r.desc);
      
      // getLogic() is evaluated before getAuditSession in this argument list, so a missing logic
      // fails here before getAuditSession dereferences it.
      ManagerSettingsUpdater updater=new ManagerSettingsUpdater(getLogic(),logger,getAuditSession(r.getUser()));
      updater.update(r);
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(WebServerSettings r) throws PlatformChangeException
  {
    try
    {
      logger.setContext(r.desc);
      
      ManagerSettingsUpdater updater=new ManagerSettingsUpdater(getLogic(),logger,getAuditSession(r.getUser()));
      updater.update(r);
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(EnableRecorderadmin r) throws PlatformChangeException
  {
    try
    {
      logger.setContext(r.desc);
      
      ManagerSettingsUpdater updater=new ManagerSettingsUpdater(getLogic(),logger,getAuditSession(r.getUser()));
      updater.update(r);
    }
    catch(Throwable e) { throw new PlatformChangeException(e); }
  }
  
  @Override
  public void apply(UnrecognisedPlatformChange r) throws PlatformChangeException
  {
    logger.setContext(r.desc);
    
    // Only changes flagged okayToSkipIfUnrecognised are skipped with a warning; any other
    // unrecognised change fails the whole request.
    if(!r.okayToSkipIfUnrecognised) throw new PlatformChangeException("Cannot skip unrecognised change");
    logger.warn("Skipping unrecognised change");
  }
    
  /**
   * On a mock platform the wrapper handles this change instead, so reaching the real dispatcher is
   * always an error.
   */
  @Override
  public void apply(MockPlatformChange r) throws PlatformChangeException
  { throw new PlatformChangeException("Mock platform change not supported on real platform."); }
    
  /**
   * Precedence is the dispatcher's own session, then a session for the change's user, then
   * AuditSession.SYSTEM; for example, no session and a null user gives SYSTEM.
   */
  private AuditSession getAuditSession(AuditUserMetadata crUser)
  {
    if(auditSession!=null) return auditSession;
    if(crUser!=null) return new AuditSession(logic.getAuditEntryUser(crUser), null);
    return AuditSession.SYSTEM;
  }
  
  /**
   * Hides where the envelope comes from, so both public entry points share one guarded run and
   * logger setup.
   */
  private interface RequestAccessor
  {
    void setLoggerContext(ContextLogger logger);
    PlatformChangeRequestEnvelope get() throws IOException;
  }
}
