/*
 * Keeps each log context passed to log in an in-memory list, in arrival order; getContexts hands
 * back that same list.
 */
package com.ixderio;

import com.ixderio.eventlog.ILogSink;

import java.util.ArrayList;
import java.util.List;

public class MemoryLogSink implements ILogSink
{
  private ArrayList<ILogSink.ILogContext> itsContexts = new ArrayList<ILogSink.ILogContext>();

  public void log(ILogContext theContext)
  {
    itsContexts.add(theContext);
  }

  List<ILogContext> getContexts()
  {
    return itsContexts;
  }
}
