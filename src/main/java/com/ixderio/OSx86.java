/*
 * OS variant whose system directory comes from native code.
 */
package com.ixderio;

import java.io.IOException;

public final class OSx86 extends OS
{
  protected OSx86 () throws IOException
  {
    Nativex86DLL.load();
  }

  protected native String _getSystemDir ();
}
