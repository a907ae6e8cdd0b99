package com.ixderio;

import java.io.File;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.StringTokenizer;

/**
 * Base operating system interface -- abstract base class and factory. This is
 * a runtime load-time determination of the proper OS interface, so we can have
 * compile-time references.
 */
public class OS
{
  public static final String PREFIX_DEFAULT = "ixderio";

  /**
   * Starts as a Loader, which swaps in the real OS on the first getSystemDir call.
   */
  private static OS TheOS = new Loader();
  private static File itsClassTempDir;
  private static boolean isClassProductTempdirSet = false;

  private String itsSystemDir;

  /**
   * Temp dir order: the servlet context tempdir if it exists, is a directory and is writable;
   * otherwise the JVM default temp dir; on failure the working directory.
   */
  static
  {
    String theResult = null;

    try
    {
      theResult = System.getProperty("javax.servlet.context.tempdir");

      if ( theResult == null || theResult.length() <= 0)
        theResult = null;
      else
      {
          File aDir = new File(theResult);

          if ( ! (aDir.exists() && aDir.isDirectory()) )
          {
            theResult = null;
          }
          else if ( !hasPermissions(aDir) )
          {
            theResult = null;
          }
      }
    }
    catch (Throwable t)
    {
      theResult = null;
    }

    try
    {
      if ( theResult == null )
      {
        // The file is created only to learn its parent directory, then deleted.
        File aTempFile = File.createTempFile("prefix", "suffix");

        if ( aTempFile != null )
        {
          aTempFile.delete();

          theResult = aTempFile.getParentFile().getAbsolutePath();
        }
      }
    }
    catch (Throwable t)
    {
      theResult = ".";
    }

    itsClassTempDir = new File(theResult);
  }

  //
  // Create an OS proxy
  //
  protected OS ()
  {
  }

  protected OS ( String theSystemDir)
  {
    itsSystemDir = theSystemDir;
  }

  /**
   * Only the first successful call takes effect. Temp dir /tmp and token "x" give /tmp/x. An
   * existing directory is emptied; if it is not writable the temp dir is left unchanged and a
   * later call may try again.
   */
  public static void setProductTempdir (final String theToken)
  {
    if ( isClassProductTempdirSet )
      return;

    if ( theToken == null || theToken.length() == 0 )
      return;

    final String theFullPath = getTempDirPath() + File.separatorChar + theToken;
    File aProductTempdir = new File(theFullPath);

    if ( aProductTempdir.exists() )
    {
      deleteDir(aProductTempdir);
    }
    else
    {
      aProductTempdir.mkdirs();
    }

    if ( hasPermissions(aProductTempdir) )
    {
      itsClassTempDir = aProductTempdir;
      isClassProductTempdirSet = true;
    }
  }

  /**
   * Return the operating system (not product) directory.
   */
  public final static String getSystemDir()
  {
    return TheOS._getSystemDir();
  }

  public final static File getTempDir()
  {
    return itsClassTempDir;
  }

  public final static String getTempDirPath()
  {
    if ( itsClassTempDir == null )
      return null;

    return itsClassTempDir.getAbsolutePath();
  }

  public static File createTempFile
  (
      final String thePrefix,
      final String theSuffix
  )
  throws IOException
  {
    return createTempFile(thePrefix, theSuffix, null);
  }

  public static File createTempFile
  (
      String thePrefix,
      String theSuffix,
      File theDir
  )
  throws IOException
  {
    // File.createTempFile rejects prefixes shorter than three characters, so those fall back to
    // the default.
    if ( thePrefix == null || thePrefix.length() < 3 )
      thePrefix = PREFIX_DEFAULT;
    if ( theSuffix == null )
      theSuffix = ".tmp";
    if ( theDir == null )
      theDir = getTempDir();

    //
    // We can't be guaranteed that theDir will really be a directory.
    //
    File aFile;

    //
    // First try the requested directory directly.
    //
    try
    {
      // An IOException here is ignored so that the fallbacks below can run.
      aFile = File.createTempFile(thePrefix, theSuffix, theDir);
      if ( aFile != null && aFile.exists() )
        return aFile;
    }
    catch (IOException e)
    {
    }

    //
    // If theDir is a plain file, fall back to the default temp location.
    //
    if ( theDir.exists() )
    {
        // A plain file cannot hold temp files, so the default temp location is used instead.
        if ( theDir.isFile() )
          return File.createTempFile(thePrefix, theSuffix);
    }
    else
    {
      //
      // The directory doesn't exist: try to create it, and fall back to the
      //	default temp location if that fails.
      //
      theDir.mkdirs();

      if ( !theDir.exists() || !theDir.isDirectory() )
        return File.createTempFile(thePrefix, theSuffix);
    }

    //
    // Lets see if this works now!
    //
    aFile = File.createTempFile(thePrefix, theSuffix, theDir);

    // An IOException from the retry above reaches the caller.
    if ( aFile != null && aFile.exists() )
      return aFile;

    return File.createTempFile(thePrefix, theSuffix);
  }

  public static void deleteOnExit (final File theFile)
  {
    theFile.deleteOnExit();
  }

  public static void deleteDir (final File theDir)
  {
    TheOS._deleteDir(theDir);
  }

  public static boolean hasPermissions( String theDirName )
  {
    File aDir = new File(theDirName);
    return hasPermissions(aDir);
  }

  /**
   * True only if a file can actually be created there; any Throwable counts as no permission.
   */
  public static boolean hasPermissions( File theDir )
  {
    if ( !theDir.exists() )
      return false;
    if ( !theDir.isDirectory() )
      return false;

    //
    // Well, it surely can't be secure, but we can try to create files in that directory.
    //
    File aFile = null;
    try
    {
      aFile = File.createTempFile(PREFIX_DEFAULT, "test", theDir);

      return true;
    }
    catch (Throwable e)
    {
    }
    finally
    {
      // The probe file is always removed, whether or not creation succeeded.
      if ( aFile != null )
        aFile.delete();
    }

    return false;
  }

  /**
   * Return the operating system directory.
   */
  protected String _getSystemDir()
  {
    return itsSystemDir;
  }

  /**
   * Delete the contents of a directory, recursing into subdirectories.
   */
  protected void _deleteDir (final File theDir)
  {
    // Deletes the contents only and leaves theDir itself. A null listing counts as empty.
    File [] someFiles = theDir.listFiles();
    int n = ( someFiles == null ? 0 : someFiles.length );

    for ( int i = 0; i < n; i++ )
    {
      File aFile = someFiles[i];
      if ( aFile.isDirectory() )
        deleteDir(aFile);

      aFile.delete();
    }
  }

  /**
   * Splits java.library.path on ';' and returns the first entry holding kernel32.dll, or null.
   */
  private static String findSystem32 ()
  {
    String aPathHaystack = System.getProperty("java.library.path");
    if ( aPathHaystack == null )
    {
      return null;
    }

    StringTokenizer toker = new StringTokenizer(aPathHaystack, ";");

    while ( toker.hasMoreTokens() )
    {
      String aPath = toker.nextToken();
      File testFile = new File(aPath + File.separatorChar + "kernel32.dll");
      try
      {
        if ( testFile.exists() )
        {
          return aPath;
        }
      }
      catch (AccessControlException e)
      {
        // Not allowed to check this path; continue with the next one.
      }
    }
    return null;
  }

  static class Loader extends OS
  {
    /**
     * Synchronized so that only one thread replaces TheOS; after load TheOS is no longer a Loader.
     */
    protected synchronized String _getSystemDir ()
    {
      load();
      return TheOS._getSystemDir();
    }

    protected void load ()
    {
      if ( TheOS instanceof Loader )
      {
        String theSystemDir = "/var/opt/ixderio"; // Default for UNIX
        try
        {
          boolean win = GeneralUtil.runningOnWindows();
          if ( win )
          {
            theSystemDir = findSystem32();
            // The "System Directory" isn't the same as kernel32.  We can just hope for
            //	C:\ and have it work out...
            if ( theSystemDir == null )
            {
              // Set before the class lookup so that the catch below falls back to C:\ when that
              // lookup fails.
              theSystemDir = "C:\\";

              String arch = System.getProperty("os.arch");
              // Class name comes from os.arch; for example, "x86" gives com.ixderio.OSx86.
              TheOS = (OS) Class.forName("com.ixderio.OS" + arch).newInstance();
              return;
            }
          }
          TheOS = new OS(theSystemDir);
        }
        catch (Throwable t)
        {
          // If there's an exception here, just produce a basic variant
          // with the current system directory.
          TheOS = new OS(theSystemDir);
        }
      }
    }
  }

}
