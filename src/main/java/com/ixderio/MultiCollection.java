/*
 * Presents several collections as one read-only collection. size sums their sizes, isEmpty checks
 * each one, and iteration walks them in the order addCollection registered them. The nested
 * iterator keeps an index into the parent's list and an iterator over the current collection.
 * Collections are held by reference, so later changes to them show through. Adding or removing
 * elements throws.
 */
package com.ixderio;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

//
// A read-only view over several collections, iterated one after another.
//

public class MultiCollection<T> extends AbstractCollection<T>
{
  protected List<Collection<T>> itsCollections = new ArrayList<Collection<T>>();

  @Override
  public int size()
  {
    int result = 0;
    int n = itsCollections.size();
    for ( int i = 0 ; i < n ; ++i )
    {
      final Collection<T> elt = itsCollections.get(i);
      result += elt.size();
    }

    return result;
  }

  @Override
  public boolean isEmpty()
  {
      int n = itsCollections.size();
      for ( int i = 0; i < n; ++i )
      {
          Collection<T> elt = itsCollections.get(i);
          if ( !elt.isEmpty() )
              return false;
      }

      return true;
  }

  @Override
  public Iterator<T> iterator()
  {
    return new MultiCollectionIterator<T>(this);
  }

  @Override
  public boolean add( final Object theElement )
  {
    throw new RuntimeException("Not supported");
  }

  @Override
  public boolean remove ( final Object theElement )
  {
    throw new RuntimeException("Not supported");
  }

  /**
   * Past the last collection this returns null, which the iterator treats as the end of all data.
   */
  private Collection<T> getCollection( final int theIndex )
  {
    if ( theIndex < itsCollections.size() )
      return itsCollections.get(theIndex);

    return null;
  }

  public void addCollection(Collection<T> theCollection)
  {
    itsCollections.add(theCollection);
  }

  private static class MultiCollectionIterator<T> implements Iterator<T>
  {
    protected MultiCollection<T> itsParent;
    protected int itsIndex;
    protected Iterator<T> itsIterator;

    public MultiCollectionIterator
    (
        MultiCollection<T> theParent
    )
    {
      itsParent = theParent;
      // Starting at -1 lets the increment in _nextCollection land on index 0.
      itsIndex = -1;
      _nextCollection();
    }

    public boolean hasNext() //lazy
    {
      if ( itsIterator == null )
        return false;

      if ( itsIterator.hasNext() )
        return true;

      // The current collection is used up, so move on and re-check; empty collections were already
      // skipped, so the recursive call normally answers at once.
      _nextCollection();
      return hasNext();
    }

    public T next() throws NoSuchElementException
    {
      if ( itsIterator == null )
        throw new NoSuchElementException();

      try
      {
        return itsIterator.next();
      }
      catch (NoSuchElementException e)
      {
        // next does not need hasNext first: an exhausted iterator throws, and the call moves on.
        // For example, with [a] and [b], a second call to next returns b.
        _nextCollection();
        return next();
      }
    }

    public void remove() throws UnsupportedOperationException
    {
        // We don't support deletion from a Collection
        throw new UnsupportedOperationException ();
    }

    protected void _nextCollection()
    {
      Collection<T> aCollection;

      ++itsIndex;
      aCollection = itsParent.getCollection(itsIndex);

      // Skipping empties means a non-null itsIterator starts with at least one element.
      while ( aCollection != null && aCollection.isEmpty() )
      {
        ++itsIndex;
        aCollection = itsParent.getCollection(itsIndex);
      }

      if ( aCollection != null )
      {
        itsIterator = aCollection.iterator();
      }
      else
      {
        itsIterator = null;
      }
    }
  }
}
