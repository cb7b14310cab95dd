/*
 * Stands in for the real change visitor on a mock platform. A MockPlatformChange is simulated with
 * timed progress reports and two temporary output files. A FirmwareUpgrade only reads one named
 * package from the image into a byte-counting sink. Every other change type is passed unchanged to
 * the wrapped real dispatcher. Progress goes to the shared output processor as upgrade_progress
 * statuses, and the simulated files are handed to that same processor before their temporary
 * directory is removed.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.MockPlatformChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.UnrecognisedPlatformChange;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NullOutputStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class MockPlatformChangeDispatcher implements PlatformChangeVisitor
{
  private static final Log LOG=Log.makeLog();
  
  /**
   * Handles the change types this class does not simulate; PlatformChangeDispatcher passes itself
   * here, so delegated changes run with its current logger and settings.
   */
  private PlatformChangeVisitor realDispatcher;
  private PlatformResourceAccessor resourceAccessor;  
  private PlatformOutputProcessor outputProcessor;
  
  public MockPlatformChangeDispatcher(
    PlatformChangeVisitor realDispatcher,
    PlatformResourceAccessor resourceAccessor,
    PlatformOutputProcessor outputProcessor
  )
  {
    this.realDispatcher=realDispatcher;
    this.resourceAccessor=resourceAccessor;
    this.outputProcessor=outputProcessor;
  }
  
  @Override
  public void apply(MockPlatformChange r) throws PlatformChangeException
  {
    //Simulate progress reports from 0-95% over a few seconds
    reportProgress("Starting mock change");
    // Twenty reports are made, stepping i through 0, 5, … 95, each after a 350 ms pause, so the
    // simulation takes about seven seconds and never reports 100%.
    for(int i=0;i<100;i+=5)
    {
      // An interrupt ends the simulation as a failed change rather than going on to the
      // file-writing steps.
      try { Thread.sleep(350); }
      catch(InterruptedException x) { throw new PlatformChangeException(x); }
      reportProgress("Changing "+i+"%");
    }

    //Simulate a command that produces some output
    File outputDir=null;
    try
    {
      // Created inside the try so the finally block deletes it whenever it was made, even after a
      // write or processing failure.
      outputDir=Files.createTempDirectory("mock-ec-command").toFile();
      
      //Simulate command writing an output file directly to directory
      reportProgress("Writing some files");
      // Each writer is closed by try-with-resources before the directory is listed, so the
      // processor only sees finished files.
      try(FileWriter fw=new FileWriter(new File(outputDir,"apple.txt")))
      { fw.write("Fake entry in APPLE at "+new Date()); }
      try(FileWriter fw=new FileWriter(new File(outputDir,"banana.txt")))
      { fw.write("Fake entry in BANANA at "+new Date()); }
      
      //Process any generated output, as "command"
      try(Stream<Path> s=Files.list(outputDir.toPath()))
      { s.forEach(file->outputProcessor.processOutputFile(file)); }
    }
    catch(IOException iox) { throw new PlatformChangeException("Error carrying out mock change request."); }
    finally
    {
      // Null only when creating the directory itself threw, in which case there is nothing to
      // delete.
      if(outputDir!=null)
      {
        // A deletion failure is only logged, so it cannot replace the result or exception of the
        // change itself.
        try { FileUtils.deleteDirectory(outputDir); }
        catch(Throwable t){ LOG.error(t,"Error deleting temporary directory! %s",outputDir); }
      }
    }
  }
  
  /**
   * Wraps a message as an upgrade_progress status and sends it straight to the output processor;
   * both the simulated change and the mock upgrade report through here.
   */
  private void reportProgress(String message)
  {
    PlatformChangeStatus s=new PlatformChangeStatus();
    s.type=PlatformChangeStatusType.upgrade_progress;
    s.desc=message;
    outputProcessor.reportStatus(s);
  }

  /**
   * Changes other than the mock change and the firmware upgrade go to the real dispatcher, so
   * their real effects still happen on a mock platform.
   */
  @Override
  public void apply(UnrecognisedPlatformChange r) throws PlatformChangeException
  { realDispatcher.apply(r); }
  
  @Override
  public void apply(FirmwareUpgrade r) throws PlatformChangeException
  { 
    reportProgress("Mock upgrade fetching image");
    // The sink discards what it receives but counts the bytes, which are logged afterwards to show
    // how much of the package was read.
    NullOutputStream nos=new NullOutputStream();
    LOG.info("Reading pkg pss_help-0-91963c34 from %s",r.imageId);
    try
    {
      // Reads one named pkg sub-image of the edge_controller image given by the request; nothing
      // is installed and no restart script is scheduled.
      resourceAccessor.getUpgradeSubImage(
        nos,
        DeviceImage.DeviceImageType.edge_controller,
        r.imageId,
        ImageType.pkg,
        "pss_help-0-91963c34"
      );
    }
    catch (IOException e) { throw new PlatformChangeException(e); }
    LOG.info("Read %s bytes",nos.getCount());
    reportProgress("Mock upgrade complete");
  }
  
  @Override
  public void apply(KeyAdd r) throws PlatformChangeException
  { realDispatcher.apply(r); }
  
  @Override
  public void apply(KeyRemove r) throws PlatformChangeException
  { realDispatcher.apply(r); }
  
  @Override
  public void apply(SiteSettings r) throws PlatformChangeException
  { realDispatcher.apply(r); }

  @Override
  public void apply(WebServerSettings r) throws PlatformChangeException
  { realDispatcher.apply(r); }
  
  @Override
  public void apply(EnableRecorderadmin r) throws PlatformChangeException
  { realDispatcher.apply(r); }

  @Override
  public void apply(Command r) throws PlatformChangeException
  { realDispatcher.apply(r); }
}
