package com.ixderio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator than can filter elements from the iteration values.
 * 
 * @param <T>
 *            the type of object returned by the iterator.
 */
public abstract class FilteringIterator<T> implements Iterator<T> {

	protected FilteringIterator(Iterator<T> iterator) {
		itsIterator = iterator;
	}

	@Override
	public boolean hasNext() {
		// Holding one element ahead
		if (itsNext != null) return true;

		// Rejected elements are consumed from the underlying iterator.
		while (itsIterator.hasNext()) {
			itsNext = itsIterator.next();
			if (accept(itsNext)) return true;
			itsNext = null;
		}
		return false;
	}

	@Override
	public T next() {
		// Advances to the next accepted element if none is held, or throws
		// NoSuchElementException at the end.
		if (!hasNext()) throw new NoSuchElementException();
		T next = itsNext;
		itsNext = null;
		return next;
	}

	@Override
	public void remove() {
		itsIterator.remove();
	}

	protected abstract boolean accept(T value);

	private final Iterator<T> itsIterator;

	private T itsNext;

}
