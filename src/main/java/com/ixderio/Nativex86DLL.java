/*
 * Loads the packaged native library at most once, checking the flag again under the class lock so
 * concurrent callers load it only once.
 */
package com.ixderio;

import java.io.IOException;

public final class Nativex86DLL
{
  private static final String DLL_EXT = ".resource";
  private static final String DLL_NAME = "nativex86" + DLL_EXT;

  private static boolean itIsLoaded = false;

  public static void load()
          throws IOException
  {
    if ( itIsLoaded )
      return;

    synchronized(Nativex86DLL.class)
    {
      if ( itIsLoaded )
        return;

      try
      {
        GeneralUtil.loadLibrary(Nativex86DLL.class, DLL_NAME);
        itIsLoaded = true;
      }
      catch (Error e)
      {
        // The flag stays false, so a later call retries the load.
        e.printStackTrace();
        throw e;
      }
    }
  }
}
