package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.InternMap;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.internal.loader.URLClassPath;

/**
 * Estimates the memory used by traversing objects.
 */
public class MemoryCounter {

    /** Shared MemorySizes instance */
    private static final MemorySizes JAVA_1_4_SIZES;
    private static final FlatMemoryCounter FLAT_MEMORY_COUNTER;
    static {
        JAVA_1_4_SIZES = new MemorySizes();
        // The flat counter is shared by all callers, and its context's ClassInfo cache grows as
        // new classes are seen.
        FLAT_MEMORY_COUNTER = new FlatMemoryCounter(new MemoryCounterContext());
    }

    /**
     * Assumes 4 byte pointers. These numbers aren't accurate, we're
     * approximating.
     */
    public static MemorySizes getMemorySizes() {
        // Static so the static ClassInfo classes can reach the shared sizes.
        return JAVA_1_4_SIZES;
    }

    /**
     * The MemoryCounter actually traverses the references to calculate memory
     * usage. This one doesn't. fetchInstanceDetails and getMemoryUsage() are
     * not supported and return null or -1.
     */
    public static MemoryCounter getFlatMemoryCounter() {
        return FLAT_MEMORY_COUNTER;
    }

    /** The context used to calculate memory usage */
    protected MemoryCounterContext itsContext;

    /** The instances already visited, keyed on identity */
    private Map<Object, Boolean> itsVisited;

    /** Pending instances, used during searching to avoid recursion */
    private Stack<Object> itsStack;

    /** True if we collect additional information */
    private boolean itTracksInteresting;

    /** Additional information on interesting instances */
    private List<String> itsInstanceDetails;

    /** The level we're searching at, for indenting purposes */
    private int itsLevel;

    /** Memory counted so far */
    private long itsMemoryUsage;

    /**
     * Creates a new instance with the given Context.
     */
    public MemoryCounter(MemoryCounterContext theContext) {
        // Details are collected only when the context has an interesting-class set. Level 1 gives
        // top-level entries one tab.
        this(theContext, 1, theContext.hasInterestingClasses());
    }

    /** Create a new MemoryCounter */
    protected MemoryCounter(MemoryCounterContext theContext, int theLevel, boolean theTrack) {
        itsContext = theContext;
        itsLevel = theLevel;
        itTracksInteresting = theTrack;
        init();
    }

    /** Initialize the data structures needed to run the traversal. */
    protected void init() {
        itsVisited = new IdentityHashMap<Object, Boolean>();
        if (itTracksInteresting) {
            itsInstanceDetails = new ArrayList<String>();
        }
        itsStack = new Stack<Object>();
    }

    /**
     * Returns a detailed, sorted, text-format breakdown of memory usage, from
     * first call to traverse onward.
     */
    public String fetchInstanceDetails() {
        // Null rather than an empty string when the context has no interesting-class set.
        if (!itTracksInteresting) {
            return null;
        }
        // Lines from this counter all carry the same indent, so sorting orders them by class name.
        // A 120-byte instance at level 1 reads "\tpkg.Foo\t120\n".
        Collections.sort(itsInstanceDetails);
        int size = itsInstanceDetails.size();
        StringBuilder result = new StringBuilder(size * 64);
        for (int i = 0; i < size; i++) {
            result.append(itsInstanceDetails.get(i));
        }
        return result.toString();
    }

    /** Returns the total memory usage from first call to traverse onward */
    public long getMemoryUsage() {
        return itsMemoryUsage;
    }

    /**
     * Traverses through the given object, finding references down-stream to
     * determine memory usage. Returns the estimated amount of memory the object
     * uses, plus anything that it references that hasn't already been counted
     * by this MemoryCounter. Traverse can be called multiple times to estimate
     * memory for multiple objects.
     */
    public long traverse(Object theInstance) {
        // Calls on the same counter are serialized, since they share itsStack and itsVisited.
        synchronized (itsStack) {
            long previousSize = itsMemoryUsage;
            itsMemoryUsage += estimateObjectSize(theInstance);
            // Children are pushed rather than sized recursively, so long reference chains don't
            // deepen the call stack. The loop ends once every reachable, unvisited object has been
            // popped and sized. Array elements are the exception, since estimateArrayChildrenSize
            // sizes them directly.
            while (!itsStack.isEmpty()) {
                itsMemoryUsage += estimateObjectSize(itsStack.pop());
            }
            // Only objects first reached by this call count, so traversing the same object twice
            // returns its size and then 0.
            return itsMemoryUsage - previousSize;
        }
    }

    /** Allows a sub-counter to know what objects have already been visited */
    public void addToVisited(Object theInstance) {
        // Public so objects can be pre-marked from outside; marked objects add 0 when reached.
        itsVisited.put(theInstance, Boolean.TRUE);
    }

    /**
     * Returns the estimated size of the given object. 0 if it's already been
     * visited; otherwise its referenced objects are queued for traversal.
     */
    private long estimateObjectSize(Object theInstance) {
        // Null roots and null children add 0.
        if (theInstance == null) {
            return 0;
        }
        if (itsVisited.containsKey(theInstance)) {
            return 0;
        }
        // Marking before sizing is what ends cycles: a child that refers back to this instance
        // finds it already visited and adds 0.
        addToVisited(theInstance);
        long result = itsContext.locateClassInfo(theInstance.getClass()).estimateSize(theInstance, this);
        if (itTracksInteresting) {
            Class<?> clazz = theInstance.getClass();
            String name = clazz.getName();
            if (itsContext.isInterestingClass(name)) {
                StringBuffer buffer = new StringBuffer(64);
                // The sub-counter gets its own visited set and does not track, so it re-walks
                // objects this counter has already counted. Its figure is not added to
                // itsMemoryUsage and can exceed what this call adds to the total.
                MemoryCounter counter = new MemoryCounter(itsContext, itsLevel + 1, false);
                counter.traverse(theInstance);
                synchronized(buffer) {
                    doIndent(buffer, itsLevel);
                    buffer.append(name);
                    buffer.append('\t');
                    buffer.append(counter.getMemoryUsage());
                    buffer.append('\n');
                    itsInstanceDetails.add(buffer.toString());
                }
            }
        }
        return result;
    }

    /** Return the size of all the children of the given array */
    protected long estimateArrayChildrenSize(Object theInstance, int theLength) {
        long result = 0;
        for (int i = 0; i < theLength; i++) {
            Object child = Array.get(theInstance, i);
            if (child != null) {
                // Traverse a step further, and log what we traverse if desired.
                result += estimateObjectSize(child);
                itsContext.traversingLink(theInstance, null, child);
            }
        }
        return result;
    }

    /** Adds tabs to the buffer */
    private void doIndent(StringBuffer theBuffer, int theLevel) {
        for (int i = 0; i < theLevel; i++) {
            theBuffer.append('\t');
        }
    }

    /** Queues an instance for later traversal */
    protected void pushOnStack(Object theInstance) {
        // Queued objects are sized by the loop in traverse, not here.
        itsStack.add(theInstance);
    }

    public static class MemorySizes {
        private final Map<Class<?>, Integer> primitiveSizes = new IdentityHashMap<Class<?>, Integer>();
        
        public MemorySizes() {
            primitiveSizes.put(Boolean.TYPE, new Integer(1));
            primitiveSizes.put(Byte.TYPE,    new Integer(1));
            primitiveSizes.put(Character.TYPE, new Integer(2));
            primitiveSizes.put(Short.TYPE,   new Integer(2));
            primitiveSizes.put(Integer.TYPE, new Integer(4));
            primitiveSizes.put(Float.TYPE,   new Integer(4));
            primitiveSizes.put(Double.TYPE,  new Integer(8));
            primitiveSizes.put(Long.TYPE,    new Integer(8));
        }
        
        public int getPrimitiveFieldSize(Class<?> theClazz) {
            // Only the eight primitive types are mapped. For any other class get returns null and
            // the unboxing throws NullPointerException.
            return primitiveSizes.get(theClazz).intValue();
        }
        
        public int getPrimitiveArrayElementSize(Class<?> theClazz) {
            return getPrimitiveFieldSize(theClazz);
        }
        
        public int getPointerSize() {
            return 4;
        }
        
        public int getClassSize() {
            return 8;
        }
        
        public int getArraySize() {
            return 16;
        }
        
        public long roundUpToNearestBoundary(long theSize) {
            if (theSize % 8 != 0) {
                // 17 becomes 24; multiples of 8 are unchanged.
                theSize += 8 - ( theSize % 8);
            }
            return theSize;
        }
    }

    /**
     * Overrides default MemoryCounter to do nothing but tell you the
     * flat size of the object you pass in.
     */
    private static class FlatMemoryCounter extends MemoryCounter {
        public FlatMemoryCounter(MemoryCounterContext theContext) {
            super(theContext, 1, false);
        }
        /**
         * Runs from the MemoryCounter constructor and leaves itsVisited, itsStack and
         * itsInstanceDetails null. Every method that would touch them (traverse, addToVisited,
         * pushOnStack, estimateArrayChildrenSize, fetchInstanceDetails) is overridden here, so
         * none of them is ever reached.
         */
        protected void init() { }
        public String fetchInstanceDetails() {
            return null;
        }
        public long getMemoryUsage() {
            return -1;
        }
        public long traverse(Object theInstance) {
            // Gives only the instance's own size: children are never queued and array elements add
            // 0, so Object[3] gives 28 whatever it holds. Nothing is marked visited, so repeated
            // calls return the same figure. Unlike the base traverse, a null instance is not
            // handled here.
            return itsContext.locateClassInfo(theInstance.getClass()).estimateSize(theInstance, this);
        }
        public void addToVisited(Object theInstance) {
            return;
        }
        protected void pushOnStack(Object theInstance) {
        }
        protected long estimateArrayChildrenSize(Object theInstance, int theLength) {
            return 0;
        }
    }

    /**
     * Describes a Class's size and how to traverse it.
     */
    private static abstract class ClassInfo {
        protected MemoryCounterContext itsContext;
        public ClassInfo(MemoryCounterContext theContext) {
            itsContext = theContext;
        }
        /** Return estimate of what this class is holding on to. */
        public abstract long estimateSize(Object theInstance, MemoryCounter theCounter);
    }

    /** ClassInfo for a class whose size must always be ignored */
    private static class EmptyClassInfo extends ClassInfo {
        public EmptyClassInfo(MemoryCounterContext theContext) {
            super(theContext);
        }
        public long estimateSize(Object theInstance, MemoryCounter theCounter) {
            return 0L;
        }
    }

    /** ClassInfo that handles both base and multiple derived classes */
    private static class ComplexClassInfo extends ClassInfo {
        /** Field instances to traverse on */
        private List<Field> itsFieldsToTraverse;

        /** Size of the instance's own fields, not counting referenced objects */
        private long itsBaseSize;

        /** Sum of the sizes of the fields that are a fixed size */
        private long itsFixedChildSize;

        /** Size of the entire class */
        private long itsSize;

        /** Create the ClassInfo */
        public ComplexClassInfo(MemoryCounterContext theContext, Class<?> theClazz) {
            super(theContext);
            init(theClazz);
        }

        /** Accessor for fieldsToTraverse */
        public List<Field> getFieldsToTraverse() {
            return itsFieldsToTraverse;
        }
        /** Accessor for baseSize */
        protected long getBaseSize() {
            return itsBaseSize;
        }
        /** Accessor for fixedChildSize */
        protected long getFixedChildSize() {
            return itsFixedChildSize;
        }
        /** Accessor for size */
        protected long getSize() {
            return itsSize;
        }
        /** Initialize the ClassInfo. */
        private void init(Class<?> theClazz) {
            itsFieldsToTraverse = new ArrayList<Field>();

            // BaseData classes are not sized or traversed.
            if (BaseData.class.isAssignableFrom(theClazz)) {
                return;
            }

            // size of the base class (superclass)
            Class<?> superClass = theClazz.getSuperclass();
            if (superClass != null && itsContext.locateClassInfo(superClass) instanceof ComplexClassInfo) {
                // The parent's ClassInfo is built and cached first, so a class's info always
                // starts from its superclass's field list and unrounded base size.
                ComplexClassInfo parentInfo = (ComplexClassInfo) itsContext.locateClassInfo(superClass);

                // add the fields of the base class and all others above it
                itsFieldsToTraverse.addAll(parentInfo.getFieldsToTraverse());

                // add the base size of the parent class
                itsBaseSize += parentInfo.getBaseSize();
                itsFixedChildSize += parentInfo.getFixedChildSize();
            } else {
                // Object has no superclass, and a parent sized as empty contributes no fields, so
                // the 8-byte header is added here, once at the root of every counted chain.
                itsBaseSize += getMemorySizes().getClassSize();
            }

            // add any contributions by fields in our class to the base size

            Field fields[] = theClazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Making unreachable things reachable
                com.ixderio.config.Util.setAccessible(field, true);
                Class<?> fieldClass = field.getType();

                if (fieldClass.isPrimitive()) {
                    itsBaseSize += getMemorySizes().getPrimitiveFieldSize(fieldClass);
                } else {
                    // References count as a pointer; the referenced object is traversed later.
                    itsBaseSize += getMemorySizes().getPointerSize();

                    itsFieldsToTraverse.add(field);
                }
            }

            // Filters fields from the list that are flagged to be ignored
            int i = itsFieldsToTraverse.size();
            // Iterates backwards so removing an entry doesn't shift indexes not yet checked. The
            // key uses theClazz, not the declaring class. Since the inherited list was already
            // filtered under the parent's name, an inherited field is dropped if either class is
            // named. The dropped field's pointer stays in the base size.
            while (i-- > 0) {
                Field f = itsFieldsToTraverse.get(i);
                if (itsContext.isIgnoredField(theClazz, f)) {
                    itsFieldsToTraverse.remove(i);
                }
            }

            // Round up to the nearest boundary
            itsSize = getMemorySizes().roundUpToNearestBoundary(itsBaseSize);
            itsSize += itsFixedChildSize;
        }
        /** Return estimate of what this class is holding on to */
        public long estimateSize(Object theInstance, MemoryCounter theCounter) {
            int length = itsFieldsToTraverse.size();
            for (int i = 0; i < length; i++) {
                Field field = itsFieldsToTraverse.get(i);
                Object child = null;
                try {
                    child = Reflection.getField(field, theInstance);
                } catch (Exception e) {
                    // A field that can't be read is logged and skipped; the instance is still
                    // counted at full size.
                    Log.log(ApplicationMessages.INTERNAL_ERROR, new Object[] { "Failed to retrieve value for field: " +
                        field.getName() }, e);
                }
                if (child != null) {
                    itsContext.traversingLink(theInstance, field, child);
                    // The child is only queued. Its size is added when traverse pops it, and the
                    // visited check there drops duplicates.
                    theCounter.pushOnStack(child);
                }
            }
            return getSize();
        }
    }

    /**
     * Interned strings are not counted.
     */
    private static class StringClassInfo extends ComplexClassInfo {
        public StringClassInfo(MemoryCounterContext theContext, Class<?> theClazz) {
            super(theContext, theClazz);
        }
        /** Return estimate of what this class is holding on to */
        public long estimateSize(Object theServee, MemoryCounter theCounter) {
            // A string counts 0 when intern() hands back this very instance. It is sized only when
            // an equal string was pooled first. The cast holds because this ClassInfo is
            // registered only for String.
            if (theServee == ((String)theServee).intern()) {
                return 0;
            } else {
                return super.estimateSize(theServee, theCounter);
            }
        }
    }

    /**
     * Boolean.TRUE and Boolean.FALSE are not counted.
     */
    private static class BooleanClassInfo extends ComplexClassInfo {
        public BooleanClassInfo(MemoryCounterContext theContext, Class<?> theClazz) {
            super(theContext, theClazz);
        }
        /** Return estimate of what this class is holding on to */
        public long estimateSize(Object theServee, MemoryCounter theCounter) {
            // The two shared constants count 0. Any other Boolean instance is sized: 8 + 1,
            // rounded to 16.
            if (theServee == Boolean.TRUE || theServee == Boolean.FALSE) {
                return 0;
            } else {
                return super.estimateSize(theServee, theCounter);
            }
        }
    }

    /** ClassInfo for objects of fixed size whose fields are not traversed */
    private static class FixedSizeObjectClassInfo extends ComplexClassInfo {
        public FixedSizeObjectClassInfo(MemoryCounterContext theContext, Class<?> theClazz) {
            super(theContext, theClazz);
        }
        /** Return estimate of what this class is holding on to */
        public long estimateSize(Object theServee, MemoryCounter theCounter) {
            // Wrappers hold only a primitive value, so there is nothing to traverse. Integer:
            // 8-byte header plus 4 = 12, rounded to 16. Long and Double: 8 + 8 = 16.
            return getSize();
        }
    }

    /**
     * Implements the ClassInfo logic required to estimate the memory taken up
     * by a particular class of primitive array.
     */
    private static class PrimitiveArrayClassInfo extends ClassInfo {
        private long itsComponentSize;
        public PrimitiveArrayClassInfo(MemoryCounterContext theContext, Class<?> theClazz) {
            super(theContext);
            itsComponentSize = getMemorySizes().getPrimitiveArrayElementSize(theClazz);
        }
        /** Return estimate of what this class is holding on to */
        public long estimateSize(Object theInstance, MemoryCounter theCounter) {
            long result = getMemorySizes().getArraySize();
            int length = java.lang.reflect.Array.getLength(theInstance);
            if (length != 0) {
                // Not rounded to 8. For example, int[10] is 16 + 10 * 4 = 56. The int length is
                // widened to long before multiplying.
                result += (length * itsComponentSize);
            }
            return result;
        }
    }
    /**
     * Implements the ClassInfo logic required to estimate the memory taken up
     * by a particular class of object array, including the space taken up by
     * the objects.
     */
    private static class ArrayClassInfo extends ClassInfo {
        /** Space taken per component in the array, regardless of type. */
        private long itsComponentSize;
        public ArrayClassInfo(MemoryCounterContext theContext) {
            super(theContext);
            itsComponentSize = getMemorySizes().getPointerSize();
        }
        /** Return estimate of what this class is holding on to */
        public long estimateSize(Object theInstance, MemoryCounter theCounter) {
            long result = getMemorySizes().getArraySize();
            int length = java.lang.reflect.Array.getLength(theInstance);
            if (length != 0) {
                // Each slot costs a pointer, so Object[3] is 16 + 3 * 4 = 28 before its elements.
                // The elements are then sized at once rather than queued.
                result += (length * itsComponentSize);
                result += theCounter.estimateArrayChildrenSize(theInstance, length);
            }
            return result;
        }
    }

    /**
     * MemoryCounter context, providing ClassInfo and determining what can be
     * ignored.
     */
    public static class MemoryCounterContext {
        /** Ignored fields */
        private Set<String> itsIgnoreFields;
        /** Static information about all known classes */
        private Map<Class<?>, ClassInfo> itsClassInfo;
        /** Classes that we track instances of */
        private Set<String> itsInterestingClasses;
        /** Types NOT to log to trace output */
        private Set<String> itsFieldsNotToLog;
        /** Logged class->class links*/
        private Map<String, Boolean> itsLoggedClassLinks;
        /** Logged field->class links*/
        private Map<String, Boolean> itsLoggedFieldLinks;
        /** Enable tracing, using fieldsNotToLog, loggedClassLinks and loggedFieldLinks */
        private boolean itsTracingIsEnabled;
        /**
         * Create a new MemoryCounterContext without interesting classes,
         * ignored fields or tracing.
         */
        public MemoryCounterContext() {
            this(null, null, false);
        }
        /** Create a new MemoryCounterContext */
        public MemoryCounterContext(Set<String> theInterestingClasses, Set<String> theIgnoredFields, boolean theTraceFlag) {
            itsIgnoreFields = theIgnoredFields;
            itsInterestingClasses = theInterestingClasses;
            itsTracingIsEnabled = theTraceFlag;
            if (itsTracingIsEnabled) {
                initTracing();
            }
            populateClassInfo();
        }

        /**
         * Locates or creates a ClassInfo object. This MemoryCounterContext is
         * cumulative, classes missing ClassInfo added as discovered.
         */
        public ClassInfo locateClassInfo(Class<?> theClazz) {
            // Results are cached per exact class for the life of this context, so every counter
            // sharing the context reuses them. Hashtable keeps concurrent get and put consistent.
            ClassInfo result = itsClassInfo.get(theClazz);
            if (result != null) {
                return result;
            }
            if (theClazz.isArray()) {
                Class<?> componentType = theClazz.getComponentType();
                if (componentType.isPrimitive()) {
                    result = new PrimitiveArrayClassInfo(this, componentType);
                } else {
                    result = new ArrayClassInfo(this);
                }
            } else {
                result = new ComplexClassInfo(this, theClazz);
            }
            itsClassInfo.put(theClazz, result);
            return result;
        }

        /** Populate the default ClassInfo instances for certain standard classes */
        protected void populateClassInfo() {
            try {
                EmptyClassInfo emptyClassInfo = new EmptyClassInfo(this);
                // Created before anything below can throw, so itsClassInfo is set even if the
                // lookup fails.
                itsClassInfo = new Hashtable<Class<?>, ClassInfo>();

                // An EmptyClassInfo counts 0 and stops traversal at that object, keeping class
                // metadata, loaders, zip files and threads out of the total. Keys are exact
                // classes, so subclasses are not covered.
                itsClassInfo.put(Class.class,             emptyClassInfo);
                itsClassInfo.put(ClassLoader.class,       emptyClassInfo);
                itsClassInfo.put(Constructor.class,       emptyClassInfo);
                itsClassInfo.put(Constructor.class,       emptyClassInfo);
                itsClassInfo.put(Field.class,             emptyClassInfo);
                itsClassInfo.put(Method.class,            emptyClassInfo);
                itsClassInfo.put(Package.class,           emptyClassInfo);
                itsClassInfo.put(AccessibleObject.class,  emptyClassInfo);
                itsClassInfo.put(URLClassLoader.class,    emptyClassInfo);
                itsClassInfo.put(JarFile.class,           emptyClassInfo);
                itsClassInfo.put(URLClassPath.class,      emptyClassInfo);
                itsClassInfo.put(ZipFile.class,           emptyClassInfo);
                itsClassInfo.put(ZipEntry.class,          emptyClassInfo);

                itsClassInfo.put(Thread.class,            emptyClassInfo);
                itsClassInfo.put(ThreadGroup.class,       emptyClassInfo);
                itsClassInfo.put(ThreadLocal.class,       emptyClassInfo);

                itsClassInfo.put(Proxy.class,             emptyClassInfo);
                itsClassInfo.put(Locale.class,            emptyClassInfo);

                // Don't include some implementations.
                itsClassInfo.put(com.ixderio.config.Util.classForName("com.ixderio.config.ConfigMgrCacheProxy", false), emptyClassInfo);

                itsClassInfo.put(InternMap.class, emptyClassInfo);

                itsClassInfo.put(String.class,    new StringClassInfo(this, String.class));
                itsClassInfo.put(Boolean.class,   new BooleanClassInfo(this, Boolean.class));

                itsClassInfo.put(Byte.class,      new FixedSizeObjectClassInfo(this, Byte.class));
                itsClassInfo.put(Short.class,     new FixedSizeObjectClassInfo(this, Short.class));
                itsClassInfo.put(Integer.class,   new FixedSizeObjectClassInfo(this, Integer.class));
                itsClassInfo.put(Long.class,      new FixedSizeObjectClassInfo(this, Long.class));
                itsClassInfo.put(Float.class,     new FixedSizeObjectClassInfo(this, Float.class));
                itsClassInfo.put(Double.class,    new FixedSizeObjectClassInfo(this, Double.class));
                itsClassInfo.put(Character.class, new FixedSizeObjectClassInfo(this, Character.class));

            } catch (APIException e) {
                Log.log(ApplicationMessages.INTERNAL_ERROR, new Object[] { "Unexpected error locating classes: " }, e);
            }
        }

        /** Initializes the tracing data */
        protected void initTracing() {
            itsFieldsNotToLog = new HashSet<String>();

            // Names are Class.getName values, so array types appear in their binary form, such as
            // "[I".
            itsFieldsNotToLog.add(String.class.getName());

            itsFieldsNotToLog.add(ArrayList.class.getName());
            itsFieldsNotToLog.add(Vector.class.getName());
            itsFieldsNotToLog.add(Hashtable.class.getName());
            itsFieldsNotToLog.add(HashMap.class.getName());

            itsFieldsNotToLog.add(boolean[].class.getName());
            itsFieldsNotToLog.add(boolean[][].class.getName());

            itsFieldsNotToLog.add(byte[].class.getName());
            itsFieldsNotToLog.add(byte[][].class.getName());

            itsFieldsNotToLog.add(int[].class.getName());
            itsFieldsNotToLog.add(int[][].class.getName());
            itsFieldsNotToLog.add(int[][][].class.getName());

            itsFieldsNotToLog.add(char[].class.getName());
            itsFieldsNotToLog.add(char[][].class.getName());

            itsFieldsNotToLog.add(String[].class.getName());
            itsFieldsNotToLog.add(Object[].class.getName());
            itsFieldsNotToLog.add(Object.class.getName());
            itsFieldsNotToLog.add(Boolean.class.getName());
            itsFieldsNotToLog.add(Integer.class.getName());
            itsFieldsNotToLog.add(Long.class.getName());
            itsFieldsNotToLog.add(Float.class.getName());
            itsFieldsNotToLog.add(Double.class.getName());
            itsFieldsNotToLog.add(Character.class.getName());

            itsFieldsNotToLog.add(StringBuffer.class.getName());

            itsFieldsNotToLog.add(Stack.class.getName());
            itsFieldsNotToLog.add(Locale.class.getName());

            itsFieldsNotToLog.add("org.apache.xerces.xni.QName");
            itsFieldsNotToLog.add("[Lorg.apache.xerces.xni.QName");

            itsFieldsNotToLog.add("org.apache.xml.utils.IntStack");
            itsFieldsNotToLog.add("org.apache.xml.utils.SuballocatedIntVector");

            itsFieldsNotToLog.add("org.apache.xerces.util.XMLStringBuffer");
            itsFieldsNotToLog.add("org.apache.xerces.xni.XMLString");
            itsFieldsNotToLog.add("org.apache.xml.utils.FastStringBuffer");

            itsLoggedClassLinks = new Hashtable<String, Boolean>();
            itsLoggedFieldLinks = new Hashtable<String, Boolean>();
        }

        public boolean hasInterestingClasses() {
            // Null means no tracking. An empty set still turns tracking on, but no class ever
            // matches.
            return itsInterestingClasses != null;
        }

        public boolean isInterestingClass(String theClassName) {
            if (!hasInterestingClasses()) {
                return false;
            }
            return itsInterestingClasses.contains(theClassName);
        }

        /** Returns true if the provided field is to be ignored */
        public boolean isIgnoredField(Class<?> theClazz, Field theField) {
            // A null set means no field is ignored.
            if (itsIgnoreFields == null) {
                return false;
            }
            // Key format is "package.Class#field", with '$' for nested classes as Class.getName
            // gives them.
            String name = theClazz.getName() + "#" + theField.getName();
            return itsIgnoreFields.contains(name);
        }

        /** Logs each new field link and class link once, if tracing is enabled */
        protected void traversingLink(Object theInstance, Field theField, Object theChild) {
            // A null field means the child was reached through an array element.
            if (!itsTracingIsEnabled) {
                return;
            }
            Class<?> instanceClass = null;
            if (theField != null) {
                instanceClass = theField.getType();
            } else {
                // A null field means an array element. In that case the type checked against
                // itsFieldsNotToLog is the array's class; otherwise it is the field's declared
                // type, not the child's class.
                instanceClass = theInstance.getClass();
            }
            String typeLogged = instanceClass.getName();
            if (itsFieldsNotToLog.contains(typeLogged)) {
                return;
            }
            StringBuffer buffer = new StringBuffer(160);
            String information;
            synchronized(buffer) {
                // Example: LinkField: "a.B#c" -> "d.E". Array links omit the "#field" part.
                buffer.append("LinkField: \"");
                buffer.append(theInstance.getClass().getName());
                if (theField != null) {
                    buffer.append('#');
                    buffer.append(theField.getName());
                }
                buffer.append("\" -> \"");
                buffer.append(theChild.getClass().getName());
                buffer.append("\"");
                information = buffer.toString();
            }
            // Each distinct link is printed once per context. The maps keep every distinct text
            // for the life of the context.
            if (!itsLoggedFieldLinks.containsKey(information)) {
                log(information);
                itsLoggedFieldLinks.put(information, Boolean.TRUE);
            }

            // Next output the class links.
            buffer = new StringBuffer(160);
            synchronized(buffer) {
                buffer.append("LinkClass: \"");
                buffer.append(theInstance.getClass().getName());
                buffer.append("\" -> \"");
                buffer.append(theChild.getClass().getName());
                buffer.append("\"");
                information = buffer.toString();
            }
            // Class links ignore the field, so several fields of one class pointing to the same
            // child class print a single LinkClass line.
            if (!itsLoggedClassLinks.containsKey(information)) {
                log(information);
                itsLoggedClassLinks.put(information, Boolean.TRUE);
            }
        }

        /** Log this information */
        protected void log(String theInformation) {
            // Goes to standard output; a subclass can override this to send the lines elsewhere.
            System.out.println(theInformation);
        }
    }

    /** Names of the classes whose instances are tracked for FDR */
    @SuppressWarnings("serial")
    public static final Set<String> INTERESTING_CLASSES_FDR = new HashSet<String>() {
        {
            add("com.ixderio.dom.DocumentImpl");
            add("com.ixderio.dom.DOMParser");
            add("com.ixderio.dom.SymbolTable");
            add("com.ixderio.lg.agent.AgentEvent");
            add("com.ixderio.lg.agent.FlightDataRecord");
            add("com.ixderio.lg.engine.XmlDocument");
            add("com.ixderio.lg.engine.XmlDocument$XpathEngine");
            add("org.apache.xerces.impl.XMLDTDScannerImpl");
            add("org.apache.xerces.impl.XMLEntityManager");
            add("org.apache.xerces.impl.XMLEntityScanner");
            add("org.apache.xerces.impl.XMLErrorReporter");
            add("org.apache.xerces.impl.XMLNSDocumentScannerImpl");
            add("org.apache.xerces.impl.XMLVersionDetector");
            add("org.apache.xerces.impl.dtd.DTDGrammarBucket");
            add("org.apache.xerces.impl.dtd.XMLAttributeDecl");
            add("org.apache.xerces.impl.dtd.XMLDTDProcessor");
            add("org.apache.xerces.impl.dtd.XMLDTDValidator");
            add("org.apache.xerces.impl.dtd.XMLElementDecl");
            add("org.apache.xerces.impl.dtd.XMLNSDTDValidator");
            add("org.apache.xerces.impl.dv.dtd.DTDDVFactoryImpl");
            add("org.apache.xerces.impl.validation.ValidationManager");
            add("org.apache.xerces.parsers.XML11Configuration");
            add("org.apache.xerces.util.NamespaceSupport");
            add("org.apache.xerces.util.ParserConfigurationSettings");
            add("org.apache.xerces.util.SymbolTable");

            add("org.apache.xml.dtm.ref.DTMManagerDefault");
            add("org.apache.xml.dtm.ref.ExpandedNameTable");
            add("org.apache.xml.dtm.ref.dom2dtm.DOM2DTM");
            add("org.apache.xml.utils.DOM2Helper");
            add("org.apache.xml.utils.DOMHelper");

            add("org.apache.xpath.XPathContext");
            add("org.apache.xpath.objects.XMLStringFactoryImpl");
            add("org.apache.xml.dtm.ref.sax2dtm.SAX2DTM");
        }
    };
    /** Set of field names to ignore, Class + "#" + Field name*/
    @SuppressWarnings("serial")
    public static final Set<String> IGNORE_FIELDS_FDR = new HashSet<String>() {
        {
            add("com.ixderio.config.BaseData#itsConfigMgr");
            add("com.ixderio.config.BaseData#itsInternMap");
            add("org.apache.xerces.dom.ParentNode#ownerDocument");
            add("org.apache.xerces.dom.NodeImpl#ownerNode");
            add("com.ixderio.lg.agent.FlightDataRecord#itsNewer");
            add("com.ixderio.lg.agent.FlightDataRecord#itsOlder");
            add("com.ixderio.soapstation.engine.MsgFieldsDefaultValue#itsConfigMgr");

            add("com.ixderio.util.Resource#itsPool");

            add("com.ixderio.util.Task#itsTaskScheduler");

            add("org.apache.xerces.parsers.AbstractDOMParser#fDocument");
            add("org.apache.xerces.parsers.AbstractDOMParser#fDocumentImpl");

            add("org.apache.xerces.parsers.XML11Configuration#fDocumentHandler");
            add("org.apache.xerces.parsers.XML11Configuration#fDTDContentModelHandler");
            add("org.apache.xerces.parsers.XML11Configuration#fDTDHandler");
            add("org.apache.xerces.impl.XMLNSDocumentScannerImpl#fDocumentHandler");

            add("org.apache.xerces.impl.XMLEntityScanner#fErrorReporter");
            add("org.apache.xerces.impl.XMLEntityScanner#fEntityManager");
            add("org.apache.xerces.impl.XMLEntityScanner#fCurrentEntity");

            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fDTDContentModelHandler");
            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fDTDHandler");

            add("org.apache.xerces.impl.dtd.XMLNSDTDValidator#fSymbolTable");

            add("org.apache.xerces.impl.XMLVersionDetector#fSymbolTable");

            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fSymbolTable");

            add("org.apache.xerces.impl.XMLEntityManager#fValidationManager");

            add("org.apache.xerces.impl.dtd.XMLNSDTDValidator#fValidationManager");

            add("org.apache.xerces.impl.XMLNSDocumentScannerImpl#fValidationManager");
            add("org.apache.xerces.impl.dtd.XMLNSDTDValidator#fDatatypeValidatorFactory");
            add("org.apache.xerces.impl.XMLNSDocumentScannerImpl#fDTDValidator");
            add("org.apache.xerces.impl.XMLErrorReporter#fLocator");

            add("org.apache.xerces.impl.XMLEntityScanner#fSymbolTable");
            add("org.apache.xerces.impl.XMLEntityManager#fSymbolTable");
            add("org.apache.xerces.impl.XMLDTDScannerImpl#fSymbolTable");
            add("org.apache.xerces.impl.XMLEntityManager#fErrorReporter");
            add("org.apache.xerces.impl.XMLNSDocumentScannerImpl#fErrorReporter");
            add("org.apache.xerces.impl.dtd.XMLNSDTDValidator#fErrorReporter");
            add("org.apache.xerces.impl.XMLVersionDetector#fErrorReporter");

            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fErrorReporter");
            add("org.apache.xerces.impl.XMLDTDScannerImpl#fErrorReporter");

            add("org.apache.xerces.parsers.XML11Configuration#fDTDProcessor");

            add("org.apache.xerces.impl.XMLDTDScannerImpl#fDTDContentModelHandler");
            add("org.apache.xerces.impl.XMLDTDScannerImpl#fDTDHandler");
            add("org.apache.xerces.impl.XMLDTDScannerImpl#fDTDContentModelHandler");

            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fValidator");

            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fDTDSource");
            add("org.apache.xerces.impl.dtd.XMLDTDProcessor#fDTDContentModelSource");
            add("org.apache.xerces.impl.XMLEntityManager$RewindableInputStream#fInputStream");

            add("org.apache.xerces.impl.XMLEntityManager#fEntityHandler");
            add("org.apache.xerces.impl.XMLVersionDetector#fEntityManager");
            add("org.apache.xerces.impl.XMLDTDScannerImpl#fEntityManager");
            add("org.apache.xerces.impl.XMLEntityManager#fEntityHandler");
            add("org.apache.xerces.impl.XMLNSDocumentScannerImpl#fEntityManager");

            add("org.apache.xml.dtm.ref.DTMManagerDefault#m_expandedNameTable");
            add("org.apache.xml.dtm.ref.DTMManagerDefault#m_xsf");
            add("org.apache.xpath.XPathContext#m_dtmManager");
            add("org.apache.xpath.XPathContext#m_primaryReader");

            add("org.apache.xml.dtm.ref.dom2dtm.DOM2DTM#m_root");

            add("javax.xml.transform.dom.DOMSource#node");
            add("javax.xml.transform.sax.SAXSource#inputSource");
            add("org.apache.xerces.util.ErrorHandlerWrapper#fErrorHandler");

            add("org.apache.xerces.parsers.XML11Configuration#fCurrentDTDScanner");
            add("org.apache.xerces.parsers.XML11Configuration#fDTDScanner");
        }
    };
}
