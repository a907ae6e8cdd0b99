package com.ixderio;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class is a thread safe throw in with the standard <code>java.util.Vector</code>
 * class which uses a hash map index to improve the performance of the
 * <code>indexOf()</code> method if it is enabled.
 */
public class IndexedVector<T> extends Vector<T> {

  /** The minimum elements before we decide to use the index. */
  protected static final int MIN_ELEMENTS = 16;

  /** True if the index is enabled. */
  protected boolean itsIndexIsEnabled;

  /** This vector will build a hashing index. */
  protected Map<T,Integer> itsIndex;

  /**
   * Construct an empty vector.
   */
  public IndexedVector() {
    super();
  }

  /**
   * Construct an empty vector with the specified initial size.
   *
   * @param size The initial vector size.
   */
  public IndexedVector(int size) {
    super(size);
  }

  /**
   * Construct with the contents of a collection.
   *
   * @param c The collection we are to initialize with.
   */
  public IndexedVector(Collection<? extends T> c) {
    super(c);
  }

  /**
   * Enables the object index.
   */
  synchronized public void enableIndex() {
    // Enabling only sets the flag. The map is built lazily by the first indexOf once the vector
    // holds more than MIN_ELEMENTS elements.
    itsIndexIsEnabled = true;
  }

  /**
   * Disables the object index.
   */
  synchronized public void disableIndex() {
    // Dropping the map here keeps the rule validate checks: no index exists while the index is
    // disabled.
    itsIndexIsEnabled = false;

    // Ensure that there is not an item that should be checked.
    dropIndex();
  }

  /**
   * Builds the index.  Returns true if we have an index or false if there
   * are too few elements to build one.
   *
   * @return True of the index is built or an index already exists.
   */
  protected boolean buildIndex() {
    // If we already have one, then just return.
    if (itsIndex != null)
      return true;

    // Now, build it only if we have enough.
    if (elementCount > MIN_ELEMENTS) {
      // Create it with the same size.
      itsIndex = new HashMap<T,Integer>(elementData.length);
      // Positions are stored from 0 upward. For example, 17 elements, the fewest that triggers a
      // build, are mapped to positions 0 through 16.
      populateIndex(0);
      return true;
    }

    // With 16 or fewer elements no map is built and the superclass scan is used. The build is
    // retried on every later indexOf.
    return false;
  }

  /**
   * Creates the index.  Using an index position of zero assumes that the
   * index needs to be created.
   *
   * @param startIndex The startIndex of elements we have to validate becomes
   * this value.
   */
  @SuppressWarnings("unchecked")
  protected void populateIndex(final int startIndex) {
    // Cache the element count.
    final int theCount = elementCount;

    // Now, populate.
    for (int i = startIndex; i < theCount; i++)
      itsIndex.put((T)elementData[i], BaseUtil.IntegerValue(i));
  }

  /**
   * Removes the index.
   */
  protected void dropIndex() {
    // While the map is null, every mutator skips index upkeep until indexOf rebuilds it from
    // scratch.
    itsIndex = null;
  }

  /**
   * Validates the index.  An exception is thrown for an index that is
   * present while disabled, out of sequence, or otherwise invalid.  If this
   * method returns without an exception, then there are no problems.
   *
   * @param indexRequired When this is true, the method will throw an exception
   * if there is no index and the index is not enabled.
   * @exception Exception Thrown when the index is out of sequence, incorrectly
   * built, or unavailable.
   */
  public void validate(final boolean indexRequired) throws Exception {
    // If the index is null exit, or throw if the index is required and is off.
    if (itsIndex == null) {
      // Throw if the index is expected to be enabled.
      if (indexRequired && !itsIndexIsEnabled)
        throw new Exception("This class instance is required to have the index enabled.");
      // A missing map is valid whether or not the index is enabled, since it is only built lazily.
      return;
    }

      // Now make sure that the index is flagged as being enabled.
    if (!itsIndexIsEnabled) {
      throw new Exception("There is an index when we should not have one.");
    }

    // Make sure the index and the vector have the same size.
    if (size() != itsIndex.size())
      throw new Exception("The index size '" + itsIndex.size() + "' does " +
                          "not match the vector size: " + size());

    // Now, validate the contents.
    final int theCount = size();
    // Each element must map back to its own position. An element absent from the map yields -1 and
    // fails the check.
    for (int i = 0; i < theCount; i++) {
      // Get the object.
      final Object o = get(i);
      final Integer xPos = itsIndex.get(o);
      int indexedPos = -1;
      if (xPos != null)
        indexedPos = xPos;

      if (i != indexedPos)
        throw new Exception("Object '" + o + "' at position '" + i + "' does not match " +
                            "indexed position: " + indexedPos);
    }
  }

  /**
   * Documented in java.util.Vector.
   *
   * @param obj The object you are looking for
   * @param index The starting index to check from.
   * @return The object position or -1 if it is not found.
   */
  @Override
  synchronized public int indexOf(Object obj, int index) {
    // If we don't have an index, take things on.
    if (!itsIndexIsEnabled || !buildIndex())
      return super.indexOf(obj, index);

   // Now, map the index position if we have one.
    final Integer xPos = itsIndex.get(obj);
    if (xPos == null)
      return -1;
    return xPos.intValue();
  }

  /**
   * Documented in java.util.Vector.
   *
   * @param obj The object you are looking for
   * @param index The starting index to check from..  The search starts at
   * this index and goes backwards.
   * @return The object position or -1 if it is not found.
   */
  @Override
  synchronized public int lastIndexOf(Object obj, int index) {
    // If we don't have an index, take things on.
    if (!itsIndexIsEnabled)
      return super.lastIndexOf(obj, index);

   // Now, map the index position if we have one.
    return indexOf(obj, index);
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public void setElementAt(T obj, int index) {
    // Get what lies in the position we are modifying.
    Object remObj = null;
    // The old element is captured before the superclass call. That call throws for an out-of-range
    // index, which leaves the map untouched.
    if (index >= 0 && index < elementCount)
      remObj = elementData[index];

    // Set it.
    super.setElementAt(obj, index);

    // If no index, just return.
    if (itsIndex == null)
      return;

    // Now update.  First to see what is already there.
    Integer remPos = null;
    // If the old element was indexed, the new element takes its position; otherwise the given
    // index is used. A null old element skips the removal.
    if (remObj != null)
      remPos = itsIndex.remove(remObj);

    // Now, update with the current position.
    if (remPos == null)
      remPos = BaseUtil.IntegerValue(index);
    itsIndex.put(obj, remPos);
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public void removeElementAt(int index) {
    // Only a removal of the last element keeps the index usable.
    Object remObj = null;
    // Only removing the last element keeps the other positions correct. Any other removal shifts
    // later elements down, so the map is dropped. A null last element also drops it.
    if (index == elementCount - 1 && index >= 0)
      remObj = elementData[index];

    // Remove it.
    super.removeElementAt(index);

    // Update the index if there is one.
    if (remObj != null && itsIndex != null)
      itsIndex.remove(remObj);
    else
      dropIndex();
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public void insertElementAt(T obj, int index) {
    // Insert it.
    super.insertElementAt(obj, index);

    // Update the index if we were appending to the end of the vector.  Otherwise
    // we drop the index.
    if (index == elementCount - 1 && itsIndex != null)
      itsIndex.put(obj, BaseUtil.IntegerValue(index));
    else
      dropIndex();
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public void addElement(T obj) {
    // Add it.
    super.addElement(obj);

    // Add it to the index.
    if (itsIndex != null)
      itsIndex.put(obj, BaseUtil.IntegerValue(elementCount - 1));
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public void removeAllElements() {
    // Drop the index first.
    dropIndex();

    // Remove the elements.
    super.removeAllElements();
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public T set(int index, T element) {
    // Set it.
    Object remObj = super.set(index, element);

    // Now update.
    if (itsIndex != null) {
      // First to see what is already there.
      Integer remPos = null;
      if (remObj != null)
        remPos = itsIndex.remove(remObj);

      // Now, update with the current position.
      if (remPos == null)
        remPos = BaseUtil.IntegerValue(index);
      itsIndex.put(element, remPos);
    }

    // Return the replaced object.
    return remObj != null ? (T)remObj : null;
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public boolean add(T e) {
    // Add the item.
    boolean xResult = super.add(e);

    // Add it to the index if appending.
    if (xResult && itsIndex != null)
      itsIndex.put(e, BaseUtil.IntegerValue(elementCount - 1));

    return xResult;
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public T remove(int index) {
    // Remove it.
    Object remObj = super.remove(index);

    // Remove it from the index if at the end of the list.
    if (index == elementCount && itsIndex != null)
      itsIndex.remove(remObj);
    else
      dropIndex();

    return remObj != null ? (T)remObj : null;
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public boolean addAll(Collection<? extends T> c) {
    // Cache the element count.
    final int theCount = elementCount;

    // Add it.
    boolean xResult = super.addAll(c);

    // Populate any new items that were added to the vector
    if (xResult && itsIndex != null)
      populateIndex(theCount);

    return xResult;
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public boolean addAll(int index, Collection<? extends T> c) {
    // Cache if we are appending.
    final boolean elementAtEnd = index == elementCount;
    // The count is taken before the call so populateIndex starts at the first new position. For
    // example, 20 elements plus 3 appended get positions 20 to 22.
    final int theCount = elementCount;

    // Add it.
    boolean xResult = super.addAll(index, c);

    // Update the index if things have been added.
    if (xResult) {
      // Only an append at the old end leaves existing positions valid, because an earlier insert
      // shifts them. If nothing was added, the map is left as it was.
      if (elementAtEnd && itsIndex != null)
        populateIndex(theCount);
      else
        dropIndex();
    }

    return xResult;
  }

  /**
   * Documented in java.util.Vector.
   *
   * @see java.util.Vector
   */
  @Override
  protected synchronized void removeRange(int fromIndex, int toIndex) {
    // Update the index within the range if we are removing to the end of
    // the list.  Otherwise, we have to drop the index.
    if (itsIndex != null) {
      // Entries are removed before super.removeRange because that call shifts and clears
      // elementData. Trimming the tail keeps earlier positions; a middle range shifts later ones,
      // so the map is dropped.
      if (toIndex == elementCount) {
        for (int i = fromIndex; i < toIndex; i++)
          itsIndex.remove(elementData[i]);
      } else {
        dropIndex();
      }
    }
    super.removeRange(fromIndex, toIndex);
  }

  /**
   * Documented in java.util.Vector.
   */
  @Override
  synchronized public Object clone() {
    // Clone the vector.
    IndexedVector<?> theCopy = (IndexedVector<?>)super.clone();

    // Make sure that there is no index.
    theCopy.dropIndex();

    // Vector.clone copies fields shallowly, so the copy would otherwise share this map. Dropping
    // it lets the copy build its own map, and the enabled flag carries over.
    return theCopy;
  }
}
