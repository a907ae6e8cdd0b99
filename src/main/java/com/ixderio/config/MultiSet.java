/*
 * Presents its own set plus any added parent sets as one combined set for queries, while add and
 * remove change only its own set. size, isEmpty, contains and iteration walk the sets in the order
 * they were added, own set first. An element held in two sets is counted twice by size and
 * returned once per set by the iterator.
 */
package com.ixderio.config;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class MultiSet<T>
	extends AbstractSet<T>
	implements Set<T>
{
	private Set<T> itsValues;
	private List<Set<T>> itsParentValues;

	MultiSet(Set<T> values)
	{
		itsValues = values;
		itsParentValues = new ArrayList<Set<T>>(1);
		// Index 0 always holds the own set, so the list is never empty, which EntryIterator's
		// get(0) needs.
		itsParentValues.add(itsValues);
	}

	public boolean addParentSet(Set<T> parentSet)
	{
		return itsParentValues.add(parentSet);
	}

	Set<T> getMultiSetValues()
	{
		return itsValues;
	}

	// Inherited from Set
	public int size()
	{
		int sz = 0;
		int count = itsParentValues.size();
		for (int ii = 0; ii < count; ++ii) {
			sz += itsParentValues.get(ii).size();
		}
		return sz;
	}

	// Inherited from Set
	public boolean isEmpty()
	{
		int count = itsParentValues.size();
		for (int ii = 0; ii < count; ++ii) {
			if (!itsParentValues.get(ii).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	// Inherited from Set
	public boolean contains(Object aValue)
	{
		int count = itsParentValues.size();
		for (int ii = 0; ii < count; ++ii) {
			if (itsParentValues.get(ii).contains(aValue)) {
				return true;
			}
		}
		return false;
	}

	// Inherited from Set
	public Iterator<T> iterator()
	{
		return new EntryIterator<T>(itsParentValues);
	}

	// Inherited from Set
	public boolean add(T aValue)
	{
		return itsValues.add(aValue);
	}

	public boolean remove(Object aValue)
	{
		return itsValues.remove(aValue);
	}

	public void clear()
	{
		itsValues.clear();
		// Parent sets are dropped from the list, not emptied, which leaves only the own set.
		itsParentValues.clear();
		itsParentValues.add(itsValues);
	}

	private static class EntryIterator<T> implements Iterator<T> {
		private int itsPos;
		private List<Set<T>> itsParentValues;
		private Iterator<T> itsChildIterator;

		EntryIterator(List<Set<T>> parentValues)
		{
			itsParentValues = parentValues;
			itsChildIterator = itsParentValues.get(0).iterator();
		}

		public boolean hasNext()
		{
			if (itsChildIterator.hasNext()) {
				return true;
			}
			// The move to the next set happens here, so next must follow a true hasNext; otherwise
			// it calls next on the exhausted inner iterator. Empty sets are skipped by recursing.
			++itsPos;
			if (itsPos < itsParentValues.size()) {
				itsChildIterator = itsParentValues.get(itsPos).iterator();
				return hasNext();
			}
			return false;
		}

		public T next()
		{
			return itsChildIterator.next();
		}

		public void remove()
		{
			// Removal through the iterator is not supported
			throw new RuntimeException("Not implemented");
		}
	}
}
