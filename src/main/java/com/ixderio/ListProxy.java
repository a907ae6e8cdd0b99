/*
 * Provides a list view that reads through to a parent ListProxy until it is given data of its own.
 * Reads (get, size, indexOf, lookup by value) use the local list when one is set and otherwise
 * walk up the parent chain. Writes need local data and throw otherwise, so callers must call
 * detach or setData first.
 */
package com.ixderio;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

// This implementation is not concurrent
public class ListProxy extends AbstractList {
	
	/*
	 * Data members
	 */
	
	protected ListProxy itsParent;
	/**
	 * Once non-null, this list fully shadows the parent, and reads never fall back to it, even
	 * when it is empty.
	 */
	protected List itsData;
	
	
	/*
	 * Public methods
	 */
	
	public ListProxy()
	{
	}
	
	public ListProxy(ListProxy parent)
	{
		setParent(parent);
	}
	
	// AbstractList method
	
	public Object get(int iIndex)
	{
		if (itsData != null)
			return itsData.get(iIndex);
		
		if (itsParent != null)
			return itsParent.get(iIndex);
		
		throw new IndexOutOfBoundsException();				
	}
    
	// AbstractList method
	
	public int size()
	{
		if (itsData != null)
			return itsData.size();
		
		if (itsParent != null)
			return itsParent.size();
		
		return 0;
	}
    
	// AbstractList method
	
    public Object set(int iIndex, Object element)
    {
    	if (itsData == null)
    		_throwStateException();
    		
    	return itsData.set(iIndex, element);
    }
         
    // AbstractList method
    
	public boolean add(Object element)
	{
    	if (itsData == null)
    		_throwStateException();
    		
		return itsData.add(element);
	}
      
	// AbstractList method
    
	public void add(int iIndex, Object element)
	{
    	if (itsData == null)
    		_throwStateException();
    		
		itsData.add(iIndex, element);
	}
		
	// AbstractList method
	
	public Object remove(int iIndex)
	{
    	if (itsData == null)
    		_throwStateException();
  
    	return itsData.remove(iIndex);
    }
    
	public int indexOf(Object findMe)
	{
		if (itsData != null)
			return itsData.indexOf(findMe);
		
		if (itsParent != null)
			return itsParent.indexOf(findMe);
		
		return -1;
	}
	
	/**
	 * Unlike indexOf, a miss in local data falls through to the parent. It returns the element
	 * equal to findMe, or null when none matches, so a stored null cannot be told apart from
	 * absence.
	 */
	public Object get(Object findMe)
	{
		if (itsData != null) {
			int index = itsData.indexOf(findMe);
			if (index != -1)
				return itsData.get(index);
		}
		
		if (itsParent != null) {
			Object value = itsParent.get(findMe);
			if (value != null)
				return value;
		}
		
		return null;
	}
	
	/*
	 * Public methods
	 */
	
	public void setData(List data)
	{
		itsData = data;
	}
	
	/**
	 * Starts an empty local list instead of copying the parent, so after detach, size() returns 0
	 * and the parent's elements no longer show through.
	 */
	public void detach()
	{
		if (itsData == null)
			itsData = new ArrayList();
	}

	public void setParent(ListProxy parent)
	{
		itsParent = parent;		
	}
	
	// Protected
	
	protected void _throwStateException()
		throws IllegalArgumentException
	{
		throw new IllegalArgumentException(
			"ProxyList has no data of its own; "
			+"parent cannot be modified indirectly; "
			+"you must call detach() before modifying a ProxyList!");
	}

}
