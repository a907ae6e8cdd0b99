package com.ixderio;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The ImmutableVectorOfString class implements an immutable List of Strings,
 * built on the VectorOfString class.  All modifying methods carry an
 * assertion once the object has been created, so attempts to modify an
 * instance will throw an {@link AssertionError} if assertions are enabled.
 * Normal Vector objects should be used where mutable List objects are
 * required.
 */
@SuppressWarnings("serial")
public final class ImmutableVectorOfString extends VectorOfString {

  /** The name of the Java property that disables IVS asserts. */
  private static final String DISABLE_IVS_ASSERTS = "com.ixderio.ivs.noassert";

  /** Used to allow object initialization. */
  private boolean itIsInitializing;

  /** This class implements some assertions to be used with reflection. */
  private static final class ConfigReaderAssertions {

    /** The setFieldValue method in the ConfigReader class. */
    private static final String SETFIELDVALUE =
      "com.ixderio.config.ConfigReader.setFieldValue";

    /** The reflection package and method. */
    private static final String REFLECTCTOR =
      "sun\\.reflect\\..*ConstructorAccessorImpl.newInstance";

    /** The java.lang.Class newInstance method. */
    private static final String CLASSNEW =
      "java.lang.Class.newInstance";

    /** The startElement method for the SAX parser. */
    private static final String STARTELEMENT =
      "com.ixderio.config.ConfigReader.startElement";

    /** The compiled platform reflection pattern. */
    private static final Pattern itsReflectCtorPattern;

    /** The compiled java.lang.Class pattern. */
    private static final Pattern itsClassNewPattern;

    /** The compiled platform startElement pattern. */
    private static final Pattern itsStartElementPattern;

    /** Set to true if asserts are disabled via a java property. */
    private static final boolean itIsDisabled;

    // Instantiate our static items.
    static {
      // Compiled once at class load so the stack walk in deserializeConstructorSequence does not
      // recompile a pattern on each guarded call.
      itsReflectCtorPattern = Pattern.compile(REFLECTCTOR);
      itsClassNewPattern = Pattern.compile(CLASSNEW);
      itsStartElementPattern = Pattern.compile(STARTELEMENT);
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case. It
      // is read once at class load, so setting the property later has no effect.
      itIsDisabled = Boolean.getBoolean(DISABLE_IVS_ASSERTS);
    }

    /**
     * Returns true if ConfigReader.setFieldValue is the direct caller
     * of the method calling this one.
     * @return True if within the setFieldValue method.
     */
    public static boolean withinSetFieldValue() {

      // Return true if the property is set disabling asserts.
      if (itIsDisabled)
        return true;

      // Now find the ConfigReader.setFieldValue method in the trace.
      final StackTraceElement[] stack = new Throwable().getStackTrace();
      // Frame 0 is this method and frame 1 is the guarded method that called it, so frame 2 is
      // that method's caller. A shorter trace cannot hold it.
      if (stack.length < 3)
        return false;

      // This is a substring match on the frame text, so only the immediate caller counts; a
      // setFieldValue frame deeper in the stack does not.
      return stack[2].toString().indexOf(SETFIELDVALUE) != -1;
    }

    /**
     * Returns true if the current call is part of a reflective construction
     * started from ConfigReader.startElement.
     * @return True if within the deserialization sequence.
     */
    public static boolean deserializeConstructorSequence() {

      // Return true if the property is set disabling asserts.
      if (itIsDisabled)
        return true;

      // Get the stack trace.
      final StackTraceElement[] stack = new Throwable().getStackTrace();

      // First, we want to see if we are completely within a deserialization.
      // This means that the frames must match the reflection pattern, then the
      // class.newInstance frame, then the startElement frame.
      int stage = 0;
      // Starts at 1 to skip this method's own frame. The three frames must appear in this order
      // moving outward toward the callers, frames between them are ignored, and one frame advances
      // at most one stage.
      for (int i = 1; i < stack.length; i++) {
        final String theElement = stack[i].toString();

        // Look for our frames.
        if (stage == 0) {
          // Stage 0 waits for the reflective constructor accessor frame that the JVM places
          // between Class.newInstance and the constructor.
          if (itsReflectCtorPattern.matcher(theElement).find())
            stage++;
        } else if (stage == 1) {
          if (itsClassNewPattern.matcher(theElement).find())
            stage++;
        } else {
        // Have we completed the sequence?
          if (itsStartElementPattern.matcher(theElement).find())
            return true;
        }
      }

      // Reaching the end of the trace without all three frames in order means the constructor was
      // not reached through the reflective deserialization path.
      return false;
    }
  }

  //
  //---------------------------------------------------------------------
  //
  // The public methods.
  //

  /**
   * Public constructor, only meant to be used during config deserialization.
   */
  public ImmutableVectorOfString() {
    // Evaluated only when assertions are enabled. With them off, any caller may construct an empty
    // instance.
    assert ConfigReaderAssertions.deserializeConstructorSequence() : "Illegal use of constructor.  This assert can be disabled by defining the Java property com.ixderio.ivs.noassert to true.";
  }

  /**
   * Create with a starting value.
   * @param theValue The starting value.
   */
  private ImmutableVectorOfString(final VectorOfString theValue) {
    super();
    
    // If it is blank, just return.
    if (BaseUtil.isBlank(theValue))
      return;

    // Now flag that we are initializing, set the value, and reset.
    itIsInitializing = true;
    // The flag is raised around addAll so the overridden addAll passes through to the superclass
    // instead of asserting. A value BaseUtil.isBlank accepts leaves the list empty.
    super.addAll(theValue);
    itIsInitializing = false;
  }

  /**
   * Returns true if we are in the initialization stage.
   * @return True if we are initializing.
   */
  private boolean isInitializing() {
    return itIsInitializing;
  }

  /**
   * Creates an immutable copy of the given value.
   */
  public static ImmutableVectorOfString create(final VectorOfString theValue) {
    // Always builds a new instance holding the elements of the given value.
    return new ImmutableVectorOfString(theValue);
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized void setElementAt(final String obj, final int index) {
    // Every mutator follows this rule: pass through only while the constructor has the flag set.
    // Otherwise it asserts, and with assertions disabled the call changes nothing.
    if (this.isInitializing())
      super.setElementAt(obj, index);
    else
      assert false : "Attempt to modify immutable object.";
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized void removeElementAt(final int index) {
    if (this.isInitializing())
      super.removeElementAt(index);
    else
      assert false : "Attempt to modify immutable object.";
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized void insertElementAt(final String obj, final int index) {
    if (this.isInitializing())
      super.insertElementAt(obj, index);
    else
      assert false : "Attempt to modify immutable object.";
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized void addElement(final String obj) {
    if (this.isInitializing())
      super.addElement(obj);
    else
      assert false : "Attempt to modify immutable object.";
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized void removeAllElements() {
    if (this.isInitializing())
      super.removeAllElements();
    else
      assert false : "Attempt to modify immutable object.";
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized String set(final int index, final String element) {
    if (this.isInitializing())
      return super.set(index, element);
    else
      assert false : "Attempt to modify immutable object.";
    // Reached only outside initialization with assertions off; the list is unchanged.
    return element;
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized boolean add(final String o) {
    // Outside initialization, add succeeds when called directly from ConfigReader.setFieldValue,
    // which passes the assert. With assertions disabled, the element is added whoever the caller
    // is.
    if (this.isInitializing())
      return super.add(o);
    else
      assert ConfigReaderAssertions.withinSetFieldValue() : "Attempt to modify immutable object.  This assert can be disabled by defining the Java property com.ixderio.ivs.noassert to true.";
    // The finally block clears the flag even if super.add throws, so other mutators never find it
    // left set.
    try {
      // Set the flag that indicates that we are initializing.
      itIsInitializing = true;

      // Now add the object.
      return super.add(o);
    }
    finally {
      // Return to normal state.
      itIsInitializing = false;
    }
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized String remove(final int index) {
    if (this.isInitializing())
      return super.remove(index);
    else
      assert false : "Attempt to modify immutable object.";
    // Reached only with assertions off; nothing was removed.
    return null;
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized boolean addAll(final Collection<? extends String> c) {
    if (this.isInitializing())
      return super.addAll(c);
    else
      assert false : "Attempt to modify immutable object.";
    return false;
  }

  /**
   * Documented in superclass.
   */
  @Override
  public synchronized boolean addAll(final int index, final Collection<? extends String> c) {
    if (this.isInitializing())
      return super.addAll(index, c);
    else
      assert false : "Attempt to modify immutable object.";
    return false;
  }

  /**
   * Documented in superclass.
   */
  @Override
  protected synchronized void removeRange(final int fromIndex, final int toIndex) {
    if (this.isInitializing())
      super.removeRange(fromIndex, toIndex);
    else
      assert false : "Attempt to modify immutable object.";
  }
}
