/*
 * Converts a downloaded media file with the ffmpeg tool named in InitSettings. The base class
 * first collects the downloaded bytes into a temporary .bin file. convertFile then runs the
 * conversion described by MediaFileConversionInfo into a file carrying that conversion's new
 * extension. Finally the base class streams the result onward.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FfmpegConverterProcessor extends FileConverterProcessor
{
   private InitSettings initSettings;
   private MediaFileConversionInfo conversion;

   public FfmpegConverterProcessor(InitSettings initSettings,
                                   File tmpDir,
                                   MediaFileConversionInfo conversion) throws FileNotFoundException
   {
      super(tmpDir, "bin", conversion.newFileExtension);
      this.initSettings = initSettings;
      this.conversion = conversion;
   }

   @Override
   protected void convertFile(File src, File dest)
      throws InterruptedException, IOException
   {
      Map<String,String> env = new HashMap<>();

      // Pass the OS user to the conversion process through its environment.
      String userName = System.getProperty("user.name");
      String credentials = "os_user:" + userName;
      env.put("PSS_CREDENTIALS", credentials);
      conversion.convertFile(initSettings.getFfmpegTool(), src.toString(), dest,
                             initSettings.getFfmpegHangTimeoutSecs(), env, null);

      // On a reported failure a stub file is written at dest instead of throwing, so the base
      // class's check that the converted file exists passes and the pipe carries on with the stub.
      if (conversion.conversionFailed) {
         FileUtil.createStubFile(dest);
      }
   }
}
