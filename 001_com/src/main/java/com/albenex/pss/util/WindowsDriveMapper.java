/*
 * Makes sure the drive root of an absolute Windows path exists, re-creating a missing network
 * drive mapping when net use can report its remote name. UNC paths are only logged. For a missing
 * drive, findUncPath runs net use on the drive and reads its "Remote name" line, and
 * setDriveMapping runs net use again with that share. The helpers only log their failures, so the
 * final existence check is what raises IOException.
 */
package com.albenex.pss.util;

import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WindowsDriveMapper
{
  private static final Log LOG = Log.makeLog();
  private static final String NET = "c:\\windows\\system32\\net.exe";

  private WindowsDriveMapper()
  {
  }

  public static void ensureDriveMapExists( final String absPath ) throws IOException
  {
    if ( absPath.startsWith( "\\\\" ) )
      LOG.info( "Given path is in UNC format - not trying to drive map this: %s", absPath );

    else
    {
      final Path path;

      try
      {
        path = Paths.get( absPath );
      }
      catch ( final InvalidPathException ix )
      {
        // Paths.get signals a bad path with an unchecked exception; it is rethrown as IOException
        // so callers handle a single exception type.
        throw new IOException( "Unable to determine the root drive for invalid path '" + absPath + "'" );
      }

      final Path root = path.getRoot();

      // A relative path such as "videos\a.mp4" has no root, while "D:\videos\a.mp4" gives the root
      // "D:\".
      if ( root == null )
        throw new IOException( "Unable to determine the root drive for partial path " + absPath );

      final String driveName = root.toString();
      final File drive = root.toFile();

      if ( !drive.exists() )
      {
        final String uncPath = findUncPath( driveName );

        if ( uncPath != null )
        {
          setDriveMapping( driveName, uncPath );

          if ( drive.exists() )
            LOG.info( "Mapped drive '%s' to path '%s'", driveName, uncPath );
        }
      }

      // Checked again whichever step failed, since the helpers report problems only through the
      // log.
      if ( !drive.exists() )
        throw new IOException( "Unable to map the root drive " + driveName + " for path " + path );
    }
  }

  private static String findUncPath( final String driveName )
  {
    final ProcessCommand cmd = ProcessCommand.withArgs( NET, "use", driveName );
    final ProcessOutput output = runCommand( cmd, "net-use" );

    if ( output == null )
      return null;

    if ( output.result == 0 )
    {
      try ( final BufferedReader br = new BufferedReader( new StringReader( output.output ) ) )
      {
        String line;
        while ( ( line = br.readLine() ) != null )
        {
          // The remote share is the rest of the line after the "Remote name" label, passed through
          // StringUtil.trimToNull.
          if ( line.startsWith( "Remote name" ) )
            return StringUtil.trimToNull( line.substring( "Remote name".length() ) );
        }

        LOG.error( "No Remote name in net use response for drive %s: response was:\n%s", driveName, output.output );
        return null;
      }
      catch ( final IOException iox )
      {
        LOG.error( iox, "Error finding Unc path for %s: response was:\n%s", driveName, output.output );
        return null;
      }
    }

    else
    {
      LOG.error( "Fail code (%d) return for net use info command: %s", output.result, cmd );
      LOG.error( "Output from call:\n%s", output.output );
      return null;
    }
  }

  private static void setDriveMapping( final String driveName, final String path )
  {
    // The share is wrapped in quotes so that a path containing spaces reaches net use as one
    // argument.
    final ProcessCommand cmd = ProcessCommand.withArgs( NET, "use", driveName, "\"" + path + "\"" );

    try
    {
      final Process process = Runtime.getRuntime().exec( cmd.toStringArray() );
      // Only completion is awaited; the exit code is not checked, and ensureDriveMapExists detects
      // failure by testing the drive.
      process.waitFor();
    }
    catch ( final Throwable t )
    {
      LOG.error( t, "Error running setDriveMap command: %s", cmd );
    }
  }

  private static ProcessOutput runCommand( final ProcessCommand cmd, final String cmdLabel )
  {
    try
    {
      final Process innerProcess = Runtime.getRuntime().exec( cmd.toStringArray() );
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      final Process process = ProcessUtils.recordOutput( cmdLabel, innerProcess, baos );
      process.waitFor();

      // The output bytes are decoded with the platform default charset; any failure to start or
      // wait on the process yields null instead of an exception.
      return new ProcessOutput( process.exitValue(), baos.toString() );
    }
    catch ( final Throwable t )
    {
      LOG.error( t, "Error running command: %s", cmd );
      return null;
    }
  }

  private static class ProcessOutput
  {
    int result;
    String output;

    public ProcessOutput( final int result, final String output )
    {
      this.result = result;
      this.output = output;
    }
  }
}
