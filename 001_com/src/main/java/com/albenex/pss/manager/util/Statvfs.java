/*
 * Wraps the POSIX statvfs call through a native library named "statvfs", loaded when the class
 * initializes. The long fields are assigned only by native code during the constructor. Only the
 * fragment size is exposed through a getter, while main prints every field for the current
 * directory.
 */
package com.albenex.pss.manager.util;

import java.io.File;
import java.io.IOException;

public class Statvfs
{
   static
   {
     // initIDs is itself native, so it can run only after the library is loaded.
     System.loadLibrary("statvfs");
     initIDs();
   }

   private static native void initIDs();

   private long bsize;

   private long frsize;

   private long blocks;

   private long bfree;

   private long bavail;

   private long files;

   private long ffree;

   private long favail;

   private long fsid;

   private long flag;

   private long namemax;

   public Statvfs(File f) throws IOException
   {
      try
      {
         native_statvfs(f.getPath());
      }
      catch (IOException e)
      {
         // Rewraps the exception with the path in its message and keeps the native exception as
         // the cause.
         throw new IOException("Cannot statvfs " + f + ": " + e.getMessage(), e);
      }
   }

   private native void native_statvfs(String path) throws IOException;

   public long getFragmentSize()
   {
      return frsize;
   }

   /**
    * Any failure from the constructor or the printing is printed as a stack trace rather than
    * thrown.
    */
   public static void main(String[] args)
   {

      try
      {
         Statvfs s = new Statvfs(new File("."));
         System.out.println("f_bsize   = " + s.bsize);
         System.out.println("f_frsize  = " + s.frsize);
         System.out.println("f_blocks  = " + s.blocks);
         System.out.println("f_bfree   = " + s.bfree);
         System.out.println("f_bavail  = " + s.bavail);
         System.out.println("f_files   = " + s.files);
         System.out.println("f_ffree   = " + s.ffree);
         System.out.println("f_favail  = " + s.favail);
         System.out.println("f_fsid    = " + s.fsid);
         System.out.println("f_flag    = " + s.flag);
         System.out.println("f_namemax = " + s.namemax);
      }
      catch (Throwable e)
      {
         e.printStackTrace();
      }
   }
}
