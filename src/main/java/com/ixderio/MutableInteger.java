package com.ixderio;

//
// An integer that can be modified (as opposed to a normal integer
//	that has to be replaced whole)
//
class MutableInteger
{
  /**
   * Read and written directly within the package; starts at zero.
   */
  int itsInteger;

  public String toString()
  {
    return Integer.toString(itsInteger);
  }
}
