package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.Cryptor;
import com.ixderio.IndexedVector;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;
import com.ixderio.MultiCollection;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.util.B64Code;
import com.ixderio.util.Reflection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes configuration objects out as XML.
 */
public class Serializer {

    public static final String
        HISTORY_ELEMENT = "history";

    /**
     * Attribute names used when writing out the ID of a RecordSet.
     */
    static final String
        RECORD_SET_INSTANCE = "instance",
        RECORD_SET_FLOWMAP = "flowmap";

    private static String itsSchemaNumber = "";

    private static String itsPlatform = "Java";

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    }

    public static SimpleDateFormat getCalendarFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS:Z");
    }

    /**
     * Format a Calendar value. Callers should construct
     * and hang onto a SimpleDateFormat object to avoid
     * repeated construction.
     *
     * @param value value
     * @param format format to use to write (retrieve time from)
     *               <code>value</code>.
     *
     * @return A string representation of the value.
     */
    public static String formatCalendar(Calendar value,
                                        SimpleDateFormat format) {
        // Pass calendar value, and formatter with timezone set to value's timezone
        format.setTimeZone(value.getTimeZone());
        return format.format(value.getTime());
    }

    public static Calendar parseCalendar(Class<? extends Calendar> clazz,
                                         String text,
                                         SimpleDateFormat format) throws Exception {
        // clazz needs an accessible no-arg constructor. Only the instant is copied, so the result
        // keeps that new instance's default time zone, not the offset in the text.
        Calendar result = clazz.newInstance();
        java.util.Date date = format.parse(text);
        result.setTime(date);
        return result;
    }

    /**
     * Cache things that don't support a toString(String)
     * ctor, so we don't have to reflect each time.
     */
    private static Map<Class<?>, Boolean> SupportsToStringCache = new Hashtable<>(); // Unordered

    /**
     * This method checks for the existence of a <code>String</code>
     * ctor, and not toString().
     */
    static boolean supportsToString(Class<?> clazz) {
        Boolean value = SupportsToStringCache.get(clazz);
        // The first lookup for a class reflects once and caches the answer. Two threads racing
        // store the same value. Any exception, not just a missing constructor, counts as
        // unsupported.
        if (value == null) {
            try {
                clazz.getConstructor(new Class[] { String.class});
                value = Boolean.TRUE;
            } catch (Exception e) {
                value = Boolean.FALSE;
            }
            SupportsToStringCache.put(clazz, value);
        }
        return value.booleanValue();
    }

    /**
     * Raised if a DB from an incompatible version of the product
     * is attempted to be read.
     */
    public static class ProductVersionException extends APIException {
        public ProductVersionException(String found,
                                       String expected,
                                       String name) {
            super(CfgmgrMessages.DB_VERSION_MISMATCH, found, expected, name);
        }
    }

    private final SimpleDateFormat itsCalendarFormat = getCalendarFormat();

    private final SimpleDateFormat itsDateFormat = getDateFormat();

    private static boolean itsSortOutputDefault = (Boolean.getBoolean("com.ixderio.ConfigMgr.sortDB"));

    private boolean itsSerializeBackrefs;

    private boolean itsDumpSerializeInfo;

    private boolean itsSortOutput;

    private boolean itsReuseCrypto;

    private boolean itsDetailInfo;

    private boolean itsWriteBlanks;

    private boolean itsCompactStructs;

    private final boolean itsCompactStructsDefault =
        !( Boolean.getBoolean("com.ixderio.ConfigMgr.disableCompactStructs") );

    private String itsCryptorKey;

    private Cryptor itsCryptor;

    private static String itsReuseKey =
        System.getProperty("com.ixderio.ConfigMgr.cryptoKey");

    /**
     * Reuse is on by default when a fixed key is set by system property or the reuse flag is set.
     */
    private static boolean itsReuseCryptoDefault =
        itsReuseKey != null || Boolean.getBoolean("com.ixderio.configMgr.reuseCryptoKey");

    private static Cryptor itsReuseCryptor;

    private Writer itsOut;

    /**
     * This is used while serializing objects.
     */
    private Collection<BaseData> itsMissing;

    private final boolean itTracksVisited;

    private final boolean itIsForDeploy;

    /**
     * BaseData's already written or queued for writing.
     * Referenced BaseData's not found in here are added
     * to the missing list.
     */
    private Map<BaseData, BaseData> itsVisited; // Unordered

    /**
     * Used while writing out missing objects after
     * an intern run -- these objects weren't found
     * in the InternMap, and can be potential bugs.
     * <p>
     * Holds the results of {@link BaseData#getKeyID()}
     * for the missing objects of the previous run.
     * <p>
     * This should be set to null to start with. If a
     * debug missing check is done at all during an export,
     * it will be initialized for that run.
     */
    private Set<String> itsDebugMissing; // Unordered


    public Serializer() {
        // Defaults to tracking visited entities, for intern-map use, and not deploying.
        this(true, false);
    }

    public Serializer(boolean isForInternMap, boolean forDeploy) {
        itsReuseCrypto = itsReuseCryptoDefault;
        itsCompactStructs = itsCompactStructsDefault;
        itTracksVisited = isForInternMap;
        itIsForDeploy = forDeploy;
    }

    public boolean getDumpSerializeInfo() { return itsDumpSerializeInfo; }
    public void setDumpSerializeInfo(boolean flag) { itsDumpSerializeInfo = flag; }

    private static String buildAttributeValue(String name, String value) {
        // A blank value drops the attribute entirely, leading space included, so the tag shows no
        // empty attribute.
        if (BaseUtil.isBlank(value)) {
            return "";
        } else {
            return " " + name + "='" + value + "'";
        }
    }

    /*-------------------- Writer Syntax Assist Methods --------------------*/

    /**
     * The indent strings for each level are precomputed.
     */
    static int MAX_INDENT_LEVEL = 30;
    static String INDENT_LEVEL[];
    static {
        String indent = "  ";
        String nextLevel = "";
        INDENT_LEVEL = new String[MAX_INDENT_LEVEL];
        // Level n is 2*n spaces: level 0 is empty, level 3 is six spaces.
        for (int i = 0; i < MAX_INDENT_LEVEL; i++) {
            INDENT_LEVEL[i] = nextLevel;
            nextLevel += indent;
        }
    }

    public static String getIndent(int level) {
        // Levels at or beyond MAX_INDENT_LEVEL are clamped to the last entry, 58 spaces, so deep
        // nesting never indexes past the table.
        if (level < MAX_INDENT_LEVEL) {
            return INDENT_LEVEL[level];
        } else {
            return INDENT_LEVEL[MAX_INDENT_LEVEL - 1];
        }
    }

    private void indent(int level) throws APIException {
        write(getIndent(level));
    }

    public static Class<?> nonPrimitive(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        } else {
            if (clazz.equals(boolean.class)) {
                return Boolean.class;
            }
            if (clazz.equals(char.class)) {
                return Character.class;
            }
            if (clazz.equals(byte.class)) {
                return Byte.class;
            }
            if (clazz.equals(short.class)) {
                return Short.class;
            }
            if (clazz.equals(int.class)) {
                return Integer.class;
            }
            if (clazz.equals(long.class)) {
                return Long.class;
            }
            if (clazz.equals(float.class)) {
                return Float.class;
            }
            if (clazz.equals(double.class)) {
                return Double.class;
            }
            // Only void is left here, and it is returned unchanged.
            return clazz;
        }
    }

    /**
     * Escape tables for the characters below MAX_ENTRIES,
     * for element values and for attribute values.
     */
    static char MAX_ENTRIES = 0x80;
    static String[] escapeValues;
    static String[] escapeAttributes;

    static {
        escapeValues = buildEscapes(false);
        escapeAttributes = buildEscapes(true);
    }

    private static String[] buildEscapes(boolean isAttribute) {
        String[] table = new String[MAX_ENTRIES];
        for(char x = 0; x < MAX_ENTRIES; x++) {
            if (x == '&') {
                table[x] = "&amp;";
            } else if (x == '<') {
                table[x] = "&lt;";
            } else if (x == '>') {
                table[x] = "&gt;";
            } else if ((isAttribute) && (x == '"')) {
                table[x] = "&quot;";
            } else if ((x < 0x20)
                       && (x != '\t'
                           && (isAttribute || x != '\n'
                               && x != '\r'))) {
                table[x] = "&#" + (int) x + ';';
            } else {
                table[x] = null;
            }
        }
        return table;
    }

    /**
     * This takes a regular string, and escapes the characters
     * within it so that it can be safely placed within an
     * xml attribute or element value.
     */
    public static String escape(String text, boolean escapeTable) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = null;
        int last = 0;
        String[] table = escapeTable ? escapeAttributes : escapeValues;
        {
            for(int i = 0; i < text.length(); i++) {
                char x = text.charAt(i);
                // Only characters below 0x80 are looked up. Everything above passes through
                // unchanged and the UTF-8 writer encodes it.
                if (x < MAX_ENTRIES && table[x] != null) {
                    if (sb == null) {
                        // The buffer is sized at 1.2 times the input, for example 120 chars for a
                        // 100-char string, to leave room for a few entities without regrowing.
                        sb = new StringBuffer((int) (1.2 * text.length()));
                    }
                    if (last < i) {
                        sb.append(text.substring(last, i));
                    }
                    sb.append(table[x]);
                    last = i + 1;
                }
            }
        }
        
        // When nothing needed escaping, the original string comes back and no buffer is allocated.
        if (last == 0) {
            return text;
        } else if (last < text.length()) {
            sb.append(text.substring(last));
        }
        return sb.toString();
    }

    /**
     * Returns true when the value was written inline, and false when it was written as a nested
     * element on its own lines, so the caller knows to indent its closing tag.
     */
    private boolean writeValue(Object x, int level) throws APIException {
        final Class clazz = x.getClass();
        if (x instanceof byte[]) {
            /*
             * We currently base64 encode the byte array
             */
            write(new String(B64Code.encode((byte[]) x)).toString());
            return true;
            
        } else if (x instanceof Calendar) {
            // Blank dates and calendars write empty content but still count as inline.
            if (!BaseUtil.isBlank(x)) {
                write( formatCalendar((Calendar) x, itsCalendarFormat) );
            }
            return true;
        } else if (x instanceof java.util.Date) {
            if (!BaseUtil.isBlank(x)) {
                write( itsDateFormat.format((java.util.Date) x) );
            }
            return true;
        } else if (Util.isEnumClass(clazz)) {
            write(escape(x.toString(), false));
            return true;
        }
        
        final boolean supportsToString = supportsToString(clazz);
        // A class with a String constructor is written as its toString() so it can be rebuilt
        // through that constructor. Other Serializable classes are written as nested elements, and
        // anything else fails.
        if (supportsToString) {
            write(escape(x.toString(), false));
        } else {
            /*
             * No String ctor, so the value is written out as an
             * object. See if it implements Serializable.
             */
            if (Serializable.class.isAssignableFrom(clazz)) {
                writeln("");
                boolean isReferenceDereference = false;
                writeObject(x, level + 1, isReferenceDereference, true);
            } else {
                throw new APIException(CfgmgrMessages.kSerializeFailed, clazz);
            }
        }
        return supportsToString;
    }

    /**
     * This method will write out a single object as an element
     * named after its class. BaseData's carry their key and name
     * as attributes.
     */
    private void writeObject(Object obj,
                             int level,
                             boolean asReference,
                             boolean totallyWriteObject) throws APIException {
        writeObject(obj, level, asReference, totallyWriteObject, false);
    }

    private void writeObject(Object obj,
                             int level,
                             boolean asReference,
                             boolean totallyWriteObject,
                             boolean bpg_saving) throws APIException {
        BaseData baseDataObject = null;
        
        boolean isBaseData = (obj instanceof BaseData);

        /*
         * Output a <object> beginning, and it's members
         */

        /*
         * In compact mode, structs which aren't BaseData's are
         * written without an enclosing element.
         */
        if (isBaseData || !itsCompactStructs) {
            // Normal mode -- write as per usual
            //
            indent(level);
            write('<');
            write(obj.getClass().getName());

            /*
             * If it's an entity, write out it's
             * keyID and keyName
             */
            if (isBaseData) {

                baseDataObject = (BaseData) obj;
                // The export hook runs only for deploy serializers, and before the key and name
                // are read.
                if (itIsForDeploy) {
                    baseDataObject.onExport();
                }

                final String keyID = getKeyID(baseDataObject);
                if (keyID != null) {
                    write(" key=\"");
                    write(escape(keyID, true));
                    write('"');
                }

                if (baseDataObject.getKeyName() != null) {
                    write(" name=\"");
                    write(escape(baseDataObject.getKeyName(), true));
                    write('"');
                }

                /*
                 * Leaf and null entities are written
                 * without their properties.
                 */
                if (baseDataObject._getIsLeaf() || baseDataObject._getIsNull()) {
                    totallyWriteObject = false;
                    asReference = false;
                }

                if (baseDataObject._getIsNull()) {
                    write(" null='true'");
                }

                if (itsDetailInfo) {
                    StringBuffer mallocedBuffer = new StringBuffer(64);
                    ((BaseData) obj).decodeBaseDataCode(mallocedBuffer);
                    write(" codeStr='");
                    write(mallocedBuffer.toString());
                    write("'");
                }
            }

            if (asReference) {
                write(" direct='true'");
            }

            if (!totallyWriteObject) {
                write(" partial='true'");
            }

            String info = null;
            if (itsDumpSerializeInfo && (baseDataObject != null)) {
                // For debugging, support a mode which allows
                // extra info to get dumped about the serialized
                // instance.
                info = baseDataObject._getSerializeInfo();
            }
            // With a debug comment, '>' is already written, so a partial object needs an explicit
            // closing tag instead of "/>".
            if (itsDumpSerializeInfo && !(BaseUtil.isBlank(info))) {
                writeln('>');
                indent(level + 1);
                writeln("<!--");
                indent(level + 1);

                /*
                 * The info is allowed to have multiple lines
                 */
                writeln(info);
                indent(level + 1);
                writeln("-->");

                if (!totallyWriteObject) {
                    indent(level);
                    write("</");
                    write(obj.getClass().getName());
                    writeln('>');
                    return;
                }
            } else {
                if (totallyWriteObject) {
                    writeln('>');
                } else {
                    writeln("/>");
                    return;
                }
            }

        } else {
            // Compact struct -- properties go at the caller's level
            level--;
        } // End isBaseData || !itsCompact

        IPropertyDescriptor[] props;

        if (bpg_saving) {
            props = Util.getRecordSetProperties(obj.getClass());
        } else {
            props = Util.getWritableProperties(obj.getClass());
        }

        if (props != null) {

            /*
             * For Blob subclasses, we write out the compressed bytes.
             */
            boolean isBlob = obj instanceof Blob;

            for (int i = 0; i < props.length; i++) {
                final IPropertyDescriptor prop = props[i];
                final String propName = prop.getName();
                
                /*
                 * Check for private props.
                 */
                if (isBaseData && (propName.equals("keyID")
                                   || propName.equals("keyName")
                                   || propName.equals("isDirty"))) {
                    continue;
                }

                final Object value;

                /*
                 * Check for Blob byte[].
                 */
                if (isBlob && propName.equals("bytes")) {
                    // Blobs store their compressed bytes, not the uncompressed property value.
                    value = ((Blob) obj)._getCompressedBytes();
                } else {
                    value = prop.get(obj);
                }

                writePropertyValue(level, propName, prop.getType(), value);
            }
        }
             
        /*
         * Write out the backrefs if requested.
         */
        if (itsSerializeBackrefs && isBaseData) {
            final Map itsBackrefs = ((BaseData) obj).itsBackrefs;
            if (!BaseUtil.isBlank(itsBackrefs)) {
                writeMap(level, "backrefBD", itsBackrefs);
            }
        }

        /*
         * If this is a debug dump of an entity, and it currently
         * has a basedataMatcher, write that out
         */
        if (itsDetailInfo && isBaseData) {
            final IBaseDataMatcher matcher = ((BaseData) obj).fetchBaseDataMatcher();
            if (matcher != null) {
                String className = matcher.getClass().getName();
                writePropertyValue(level,
                                   "basedataMatcher",
                                   String.class,
                                   className);
            }
        }

        if (isBaseData || !itsCompactStructs) {
            // Normal mode -- write as per usual
            // 
            indent(level);
            write("</");
            write(obj.getClass().getName());
            writeln('>');
        }
    }

    private void writePropertyValue(int level,
                                    String propName,
                                    Class<?> propClass, 
                                    Object value) throws APIException {
        // Nothing is written for null values
        if (value == null) {
            return;
        }

        /*
         * Unless we're debug dumping DB entries, don't bother
         * dumping out blank entries.
         */
        if (!itsWriteBlanks) {

            /*
             * But, RecordSet's are written out even if
             * they're currently blank.
             */
            if (BaseUtil.isBlank(value)
                && !(value instanceof RecordSet)) {
                return;
            }
        }

        /*
         * Start writing out the setter...
         */
        Class realClass = value.getClass();

        level++;
        indent(level);
        write('<');
        write(propName);

        // A reference is replaced by the entity it points at, and the BaseDataRef attribute
        // records the reference class so a reader can rebuild the reference around it.
        if ((value instanceof BaseData) || !(value instanceof IBaseDataRef)) {
            // We're okay...
        } else {
            /*
             * We write out the referenced BaseData if we're
             * not a full BaseData already. IBaseDataRef-
             * derived instances do not get written out
             * without their referred BaseData, and in such
             * cases we:
             *     - Mark the main part of the
             *       declaration with BaseDataRef
             *     - Pass along the referred BaseData's
             *       value.
             */
            write(" BaseDataRef='");
            write(value.getClass().getName());
            write('\'');

            IBaseDataRef baseDataRef = (IBaseDataRef) value;
            value = baseDataRef.fetchBaseData();

            // We might wind up with null values if the
            // referred BaseData can't be fetched.
            if (BaseUtil.isBlank(value)) {
                write(" keyID=\"");
                write(escape(baseDataRef.getKeyID(), true));
                write("\" null='true'/>\n");
                return;
            }

            realClass = value.getClass();
        }

        /*
         * If the value's got a weak ref... If you see this,
         * you'll need to add some logic in here to get the
         * class type out of the WeakReference.
         */
        assert !(value instanceof WeakReference) : "Unexpected type: " + value.getClass();

        /*
         * If the value's type is different than the declared
         * type, write out our actual type so that we can
         * deserialize it properly.
         */
        if (realClass != nonPrimitive(propClass)) {
            write(" type='");
            write(realClass.getName());
            write('\'');
        }

        /*
         * If the value is a RecordSet with an ID, write
         * out the ID's instance key and flowmap flag.
         */
        if (value instanceof RecordSet) {
            RecordSetID _id = ((RecordSet) value).getID();
            if (_id != null) {
                write(' ');
                write(RECORD_SET_INSTANCE);
                write("='");
                write(_id.getRDBKey());
                write("' ");
                write(RECORD_SET_FLOWMAP);
                write("='");
                write(Boolean.toString(_id._getIsFlowMap()));
                write('\'');
                if (itsDetailInfo) {
                    write(" RecordSetIDDetails='");
                    write(_id.debugInfo());
                    write('\'');
                }
            }
        }
        write('>');

        /*
         * We encrypt EncryptedString's
         */
        if (value instanceof EncryptedString) {
            // itsCryptor is set by startWrite, so EncryptedString values can only be written
            // inside a startWrite/completeWrite pair.
            write(itsCryptor.encrypt(((EncryptedString) value)._getClearValue()));
        } else if (value instanceof Set) {
            final Set valueSet = (Set) value;
            final Object[] valueArray = new Object[valueSet.size()];
            valueSet.toArray(valueArray);

            // Sorting makes set output repeatable. If the elements cannot be compared, the
            // exception is logged and the elements are written in whatever order the array holds
            // afterwards.
            try {
                Arrays.sort(valueArray);
            } catch (Exception e) {
                Log.log(ApplicationMessages.EXCEPTION, e);
            }

            /*
             * This is similar to the array writing section
             * below, except that the items are declared
             * as Object.
             */
            writeln("");
            level++;
            for (int i = 0; i < valueArray.length; i++) {
                Object fld = valueArray[i];
                writeListItem(level, fld, Object.class);
            }
            level--;
            indent(level);
            
        } else if (value instanceof Collection) {
            /*
             * A Vector.
             */
            final Collection vector = (Collection) value;
            // Items whose class equals the collection's declared element type need no type
            // attribute. Plain collections declare Object, so every item carries its type.
            final Class moreGeneralClass = Util.getVecType(realClass);
            final Class vecClass;
            if (moreGeneralClass != null) {
                vecClass = moreGeneralClass;
            } else {
                // Plain-old Vector
                vecClass = Object.class;
            }

            /*
             * Regular Vector writing
             */
            writeln("");
            level++;
            final Iterator itor = vector.iterator();
            while (itor.hasNext()) {
                writeListItem(level, itor.next(), vecClass);
            }
            level--;
            indent(level);
        } else if (realClass.isArray() && !(value instanceof byte[])) {
            /*
             * It's an Array -- but byte[]'s are
             * are special ones which we encode
             * as String values.
             */
            writeln("");
            level++;

            final Class itemClass = realClass.getComponentType();
            final int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                final Object item = Array.get(value, i);
                writeListItem(level, item, itemClass);
            }

            level--;
            indent(level);

        } else {
            // Plain-old object or BaseData

            /*
             * If we're a BaseData, dump only the keyID
             * as our value, and queue it to be written
             * if it hasn't been visited yet.
             *
             * Otherwise, write out the value itself.
             */
            if (value instanceof BaseData) {
                BaseData baseData = (BaseData) value;
                // Entities are written by key only. The first reference also queues the entity so
                // it is written in full later in the document.
                addVisited(baseData);
                write(escape(getKeyID(baseData), false));
            } else {
                // When writeValue nests an object on new lines, the closing tag needs its own
                // indentation.
                if (!writeValue(value, level)) {
                    // The value was written out as a nested object
                    indent(level);
                }
            }
        }

        write("</");
        write(propName);
        writeln('>');
    }

    /*
     * Writes one <item> of a list; the item's type is written
     * if it differs from the declared item type.
     */
    private void writeListItem(int level,
                               Object value,
                               Class valueClass) throws APIException {

        indent(level);

        write("<item");
        Class realClass;
        boolean isBaseData;

        if (value != null) {
            if ((value instanceof BaseData) || !(value instanceof IBaseDataRef)) {
                // We're okay...
            } else {
                /*
                 * We write out the referenced BaseData if we're
                 * not a full BaseData already. IBaseDataRef-
                 * derived instances do not get written out
                 * without their referred BaseData, and in such
                 * cases we:
                 *     - Mark the main part of the
                 *       declaration with BaseDataRef
                 *     - Pass along the referred BaseData's
                 *       value.
                 */
                write(" BaseDataRef='");
                write(value.getClass().getName());
                write('\'');

                IBaseDataRef baseDataRef = (IBaseDataRef) value;
                value = baseDataRef.fetchBaseData();

                // We might wind up with null values if the
                // referred BaseData can't be fetched.
                if (BaseUtil.isBlank(value)) {
                    write(" keyID=\"");
                    write(escape(baseDataRef.getKeyID(), true));
                    write("\" null='true'/>\n");
                    return; // ==========>
                }
            }

            /*
             * If the value's got a weak ref... If you see this,
             * you'll need to add some logic in here to get the
             * class type out of the WeakReference.
             */
            assert !(value instanceof WeakReference) : "Unexpected type: " + value.getClass();

            realClass = value.getClass();
            isBaseData = BaseData.class.isAssignableFrom(realClass);
        } else {
            realClass = null;
            isBaseData = false;
        }

        // A null item and an entity flagged null are both written as a self-closed null item with
        // no type.
        if ((value == null) || (isBaseData && ((BaseData) value)._getIsNull())) {
            write(" null='true'/>");
        } else {
            /*
             * If the value's type is different
             * than the declared item type,
             * write out our type so that we
             * can deserialize it properly.
             */
            if (realClass != nonPrimitive(valueClass)) {
                write(" type='");
                write(realClass.getName());
                write('\'');
            }

            write(">");

            if (isBaseData) {
                /*
                 * If we're a BaseData, dump only the keyID
                 * as our value.
                 */
                BaseData baseData = (BaseData) value;
                write(escape(getKeyID(baseData), false));
                addVisited(baseData); // Queue for writing if not yet visited
            } else {
                if (!writeValue(value, level)) {
                    // The value was written out as a nested object
                    indent(level);
                }
            }

            writeln("</item>");
        }
    }

    /**
     * This method is used to dump map instances.
     */
    private void writeMap(int level, String fieldName, Map<?, ?> hash) throws APIException {
        // Null and empty maps write no element at all, so a reader sees the field as absent.
        if ((hash == null) || hash.isEmpty()) {
            return; // =====================================>
        }

        level++;
        indent(level);
        write('<');
        write(fieldName);
        //
        // We write the type of the map so that the
        // same type can be restored.
        //
        write(" type='");
        final String impClassName = hash.getClass().getName();
        write(impClassName);
        write("'");

        final Set entrySet = hash.keySet();
        if (entrySet == null || entrySet.isEmpty()) {
            writeln("/>");
            return; // =====================================>
        }
        writeln('>');

        Object[] keys = new Object[entrySet.size()];
        entrySet.toArray(keys);
        try {
            // Keys are sorted for repeatable output. Keys that cannot be compared are logged and
            // left in their current order.
            Arrays.sort(keys);
        } catch (Exception e) {
            Log.log(ApplicationMessages.EXCEPTION, e);
        }

        level++;
        for (int i = 0; i < keys.length; i++) {
            Object entryKey = keys[i];
            Object value = hash.get(entryKey);

            indent(level);

            /*
             * Each entry is written as an item holding
             * a key and a value.
             */
            writeln("<item>");
            writePropertyValue(level, "key", Object.class, entryKey);

            // MultiSet values are written as the collection of their values, not the wrapper
            // object.
            if (value instanceof MultiSet) {
                final MultiSet multiSet = (MultiSet) value;
                final Object multiSetValues = multiSet.getMultiSetValues();
                writePropertyValue(level, "value", Object.class, multiSetValues);
            } else {
                writePropertyValue(level, "value", Object.class, value);
            }

            indent(level);
            writeln("</item>");
        }
        level--;
        indent(level);

        write("</");
        write(fieldName);
        writeln('>');
    }

    private void writeFieldInfos(int level,
                                 Collection<Class<? extends BaseData>> bdClasses) throws APIException {
        if (BaseUtil.isBlank(bdClasses)) {
            return;
        }

        final Iterator<Class<? extends BaseData>> itor = bdClasses.iterator();
        while (itor.hasNext()) {
            writeFieldInfos(level, itor.next());
        }
    }

    private void writeFieldInfos(int level,
                                 Class<? extends BaseData> bdClass) throws APIException {

        String className = bdClass.getName();
        Field[] fields = bdClass.getDeclaredFields();

        boolean hadEntries = false;

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Class<?> fieldClass = field.getType();
            if (!FieldInfo.class.isAssignableFrom(fieldClass)) {
                continue; // Next field...
            }
            Util.setAccessible(field, true);
            // A null target reads the field statically, so only static FieldInfo fields of the
            // class are dumped.
            FieldInfo fieldInfo = (FieldInfo) Reflection.getField(field, null);
            Map uniqueTable = fieldInfo._getUniqueTable();
            Map indexTable = fieldInfo._getIndexTable();
            if ((uniqueTable != null) || (indexTable != null)) {
                // The enclosing <BaseData> element opens only at the first field that has a unique
                // or index table. A class with none writes nothing. The level goes up twice: once
                // for the wrapper and once for its children.
                if (!hadEntries) {
                    level++;
                    indent(level);
                    write("<BaseData name='");
                    write(className);
                    writeln("'>");
                    hadEntries = true;

                    level++;
                }

                indent(level);
                write("<FieldInfo name='");
                write(field.getName()); // We don't write out field.getType()
                writeln("'>");

                writeMap(level, "unique",  uniqueTable);
                writeMap(level, "index", indexTable);

                indent(level);
                writeln("</FieldInfo>");
            }
        }

        if (hadEntries) {
            level--;
            indent(level);
            writeln("</BaseData>");
            level--;
        }
    }

    /**
     * See if all the entries of the fields' unique and
     * index tables are present in the InternMap.
     */
    private void verifyFieldInfos(List<Class<? extends BaseData>> sortedClasses,
                                  ConfigDBRoot root) throws APIException {
        int length = BaseUtil.size(sortedClasses);
        for (int n = 0; n < length; n++) {
            Util.FieldInfoEx fieldInfoEx = Util.getAllFieldInfo(sortedClasses.get(n));
            Field[] fields = fieldInfoEx.itsFields;
            FieldInfo[] fieldInfos = fieldInfoEx.itsFieldInfos;

            // Keyed by identity because several fields may share one FieldInfo instance. Equal but
            // distinct instances are each checked.
            Map<FieldInfo, Void> itsVisited = new IdentityHashMap<>();
            int _length = fieldInfos.length;
            for (int i = 0; i < _length; i++) {
                // fields and fieldInfos are parallel arrays: fields[i] is the field that
                // fieldInfos[i] describes.
                Field field = fields[i];
                FieldInfo fieldInfo = fieldInfos[i];

                /*
                 * Several fields may share the same field
                 * info. Just sniff each fieldInfo once...
                 */
                if (itsVisited.containsKey(fieldInfo)) {
                    continue;
                }

                verifyMapEntriesInInternMap(field, fieldInfo._getUniqueTable(), root);
                verifyMapEntriesInInternMap(field, fieldInfo._getIndexTable(), root);

                itsVisited.put(fieldInfo, null);
            }
        }
    }

    private void verifyMapEntriesInInternMap(Field field,
                                             Map<Object, ?> map,
                                             ConfigDBRoot root) throws APIException {
        if (BaseUtil.isBlank(map)) {
            return;
        }

        Set<? extends Map.Entry<Object,?>> entrySet = map.entrySet();
        Iterator<? extends Map.Entry<Object,?>> itor = entrySet.iterator();
        while (itor.hasNext()) {
            Map.Entry<Object,?> entry = itor.next();
            Object refOrExpected = entry.getKey();
            Object found = entry.getValue();

            Object expected = refOrExpected;
            if (refOrExpected instanceof IBaseDataRef) {
                expected = ((IBaseDataRef) refOrExpected).fetchBaseData();
                // An index key whose referenced entity can no longer be fetched is skipped, not
                // reported.
                if (expected == null) {
                    continue;
                }
            }

            // An index value is either a set of references (index tables) or a single reference
            // (unique tables). Anything else is an internal error.
            if (found instanceof Set) {
                Set<IBaseDataRef> actualSet = (Set<IBaseDataRef>) found;
                Iterator<IBaseDataRef> setItor = actualSet.iterator();
                while (setItor.hasNext()) {
                    IBaseDataRef actual = setItor.next();
                    verifyInternMapContains(field, expected, actual, root);
                }
            } else if (found instanceof IBaseDataRef) {
                IBaseDataRef actual = (IBaseDataRef) found;
                verifyInternMapContains(field, expected, actual, root);
            } else {
                throw new InternalErrorException("Unexpected type: " + found.getClass().getName());
            }
        }
    }

    private void verifyInternMapContains(Field field,
                                         Object expected,
                                         IBaseDataRef actualRef,
                                         ConfigDBRoot root) throws APIException {
        BaseData actualBD = actualRef.fetchBaseData();
        if (actualBD == null) {
            throw new InternalErrorException("Found BD in index, but not in value: " + getKeyID(actualRef));
        }
        String actualKey = actualBD.getKeyID();

        Map internMapMap = ((InternMap) root.globIntern)._getMap();

        IBaseDataRef internRef = (IBaseDataRef) internMapMap.get(actualKey);
        BaseData internBD = null;
        if (internRef != null) {
            internBD = internRef.fetchBaseData();
        }

        // This compares by reference. The index must point at the very instance held by the
        // InternMap, not just an equal copy.
        if (internBD == actualBD) {
            // Check value of expected param against field of BD
            final boolean found;
            Object fieldValue = Reflection.getField(field, internBD);
            // For collection-valued fields the index key only has to be one of the elements.
            if (fieldValue instanceof Collection) {
                found = ((Collection) fieldValue).contains(expected);
            } else {
                found = BaseUtil.equals(expected, fieldValue);
            }
            if (!found) {
                /*
                 * We've got the same instance, but the
                 * key doesn't match the field's actual
                 * value.
                 */
                throw new InternalErrorException("Field value (" + fieldValue
                                                 + ") in BaseData (" + getKeyID(internBD)
                                                 + ") does not match "
                                                 + "index key: " + expected);
            }

        } else if (internBD == null) {
            throw new InternalErrorException("Found BaseData in index, but not in InternMap: "
                                             + getKeyID(actualBD));
        } else {
            throw new InternalErrorException("BaseData instance in index (" + getKeyID(actualBD)
                                             + ") is not the same as the one in InternMap: "
                                             + getKeyID(internBD));
        }
    }

    /**
     * See if all the field values in the BaseData's
     * in the given collection are also present in
     * the appropriate index.
     */
    private void verifyBDInIndexes(Collection<BaseData> bdCollection) throws APIException {
        if (BaseUtil.isBlank(bdCollection)) {
            return;
        }

        Iterator<BaseData> bdItor = bdCollection.iterator();
        while (bdItor.hasNext()) {
            BaseData bd = bdItor.next();

            Util.FieldInfoEx fieldInfoEx = Util.getAllFieldInfo(bd.getClass());
            Field[] fields = fieldInfoEx.itsFields;
            FieldInfo[] fieldInfos = fieldInfoEx.itsFieldInfos;

            int length = fieldInfos.length;
            for (int i = 0; i < length; i++) {
                Field field = fields[i];
                FieldInfo fieldInfo = fieldInfos[i];
                Object value = Reflection.getField(field, bd);
                if (value instanceof Collection) {
                    Iterator<Object> valueItor = ((Collection) value).iterator();
                    while (valueItor.hasNext()) {
                        Object obj = valueItor.next();
                        verifyBDFieldInIndex(bd, field, obj, fieldInfo);
                    }
                } else if (value != null) {
                    verifyBDFieldInIndex(bd, field, value, fieldInfo);
                }
            }
        }
    }

    /**
     * Validate every IndexedVector field value of the
     * BaseData's in the given collection.
     */
    private void verifyIndexedVectors(Collection<BaseData> bdCollection) throws APIException {
        if (BaseUtil.isBlank(bdCollection)) {
            return;
        }

        Iterator<BaseData> bdItor = bdCollection.iterator();
        while (bdItor.hasNext()) {
            BaseData bd = bdItor.next();

            Field[] fields = Util.getAllFields(bd.getClass());
            final int fieldCount = BaseUtil.length(fields);
            for (int i = 0; i < fieldCount; i++) {
                Field field = fields[i];
                Object value = Reflection.getField(field, bd);
                if (!InternMap.isIndexedVector(value)) {
                    continue; // ===================>
                }
                try {
                    ((IndexedVector) value).validate(true);
                } catch (Exception e) {
                    throw new InternalErrorException("Field (" + field.getName()
                                                     + ") in BaseData (" + getKeyID(bd)
                                                     + ") with a value of (" + value
                                                     + ") is an IndexedVector, with a problem: ", e);
                }
            }
        }
    }

    /**
     * Given a BaseData, a field, its value, and the field's
     * field info, see if the field value is in the appropriate
     * unique and/or index tables if need be.
     */
    private void verifyBDFieldInIndex(BaseData bd,
                                      Field field,
                                      Object value,
                                      FieldInfo fieldInfo) throws APIException {
        if (fieldInfo._getIsUnique()) {
            Map _uniqueTable = fieldInfo._getUniqueTable();
            boolean isIndexed = fieldInfo._getIsIndexed();
            // A field that is both unique and indexed keeps its entries in the index table only,
            // so its unique table must be empty.
            if (isIndexed) {
                if (!BaseUtil.isBlank(_uniqueTable)) {
                    throw new InternalErrorException("Field (" + field.getName()
                                                     + ") in BaseData (" + getKeyID(bd)
                                                     + ") with a value of (" + value
                                                     + ") is index, so the unique table should be empty: " + _uniqueTable);
                }
            } else {
                // A unique-only field must map its value back to this same entity in the unique
                // table.
                Object found = _uniqueTable.get(value);
                if (!BaseUtil.equals(found, bd)) {
                    String foundStr;
                    if (found == null) {
                        foundStr = "<null>";
                    } else if (found instanceof BaseData) {
                        foundStr = getKeyID((BaseData) found);
                    } else {
                        foundStr = found.toString();
                    }
                    throw new InternalErrorException("Field (" + field.getName()
                                                     + ") in BaseData (" + getKeyID(bd)
                                                     + ") with a value of (" + value
                                                     + ") does not match BaseData found in unique index: " + foundStr);
                }
            }
        }

        if (fieldInfo._getIsIndexed()) {
            Map _indexTable = fieldInfo._getIndexTable();
            // For indexed fields the table maps each value to a set, which must contain this
            // entity.
            Set foundVector = (Set) _indexTable.get(value);
            if (foundVector == null || !foundVector.contains(bd)) {
                throw new InternalErrorException("Field (" + field.getName()
                                                 + ") in BaseData (" + getKeyID(bd)
                                                 + ") with a value of (" + value
                                                 + ") does not appear in the index: " + foundVector);
            }
        }
    }

    /**
     * Check making sure all BD's in the given collection are in
     * the clean state. If we find a dirty one, raise!
     */
    private void verifyBDClean(Collection<BaseData> missingBDs) throws APIException {
        if (BaseUtil.isBlank(missingBDs)) {
            return;
        }

        Iterator<BaseData> bdItor = missingBDs.iterator();
        while (bdItor.hasNext()) {
            BaseData bd = bdItor.next();
            if (bd._getIsDirty()) {
                throw new InternalErrorException("BaseData (" + getKeyID(bd) +")"
                                                 + " in config manager should "
                                                 + "not be flagged as dirty.");
            }
        }
    }

    /**
     * This is used ONLY to dump out the intern map
     *
     * The root is the name to be used for the surrounding tag.
     * The calls to startWrite and completeWrite wrap the
     * content of this method...
     */
    void writeObjects(String rootName,
                      OutputStream out,
                      ConfigDBRoot root) throws APIException {
        // These debug modes stay on only for this dump; the finally block switches them off and
        // puts reuse back to its default. The reused cryptor means one provider key serves all
        // intern-map dumps in this JVM.
        itsSerializeBackrefs = true;
        itsSortOutput = true;
        itsReuseCrypto = true;
        itsDetailInfo = true;
        try {
            startWrite(rootName, toWriter(out), true, true);

            /*
             * Get the interned vals, and mark them as
             * visited so that we can catch missing
             * items later
             */
            Collection<BaseData> _objs = prepareBaseDatas(root.globIntern.getValues());

            /*
             * Write out the intern map's last change stamp.
             */
            writePropertyValue(0,
                               "ChangeStamp",
                               Long.class,
                               new Long(root.globIntern.lastChanged()));

            /*
             * Write out the interned map
             */
            writeMap(0, "InternMap", ((InternMap) root.globIntern)._getMap());

            /*
             * Write out the interned values.
             *
             * Any BaseData's referenced by them, but not
             * interned themselves, end up in the missing list.
             */
            indent(1);
            writeln("<InternMap_Contents>");
            writeObjects(_objs, 2, true, true);
            indent(1);
            writeln("</InternMap_Contents>");

            /*
             * Write out the root partition.
             */
            writeMap(0, "RootPartition", root.rootPartition);

            /*
             * For debugging, dump out the field index tables
             */
            indent(1);
            writeln("<FieldInfo>");
            // The checks below cover interned entities and entities that were referenced but not
            // interned, taken together.
            MultiCollection missingBDs = new MultiCollection<>();
            missingBDs.addCollection(_objs);
            missingBDs.addCollection(itsMissing);
            Collection<Class<? extends BaseData>> uniqueClasses = Util.locateBDClasses(missingBDs);
            Class<? extends BaseData>[] tmp = new Class[uniqueClasses.size()];
            uniqueClasses.toArray(tmp);
            // Classes are sorted by name so the FieldInfo section comes out in a stable order.
            Arrays.sort(tmp, Util.COMPARATOR_CLASS_NAME);
            List<Class<? extends BaseData>> sortedClasses = Arrays.asList(tmp);
            writeFieldInfos(1, sortedClasses);
            indent(1);
            writeln("</FieldInfo>");

            /*
             * For debugging, dump out missing
             */
            if (!BaseUtil.isBlank(itsMissing)) {
                indent(1);
                writeln("<Missing>");
                writeObjects(itsMissing, 1, false, false);
                indent(1);
                writeln("</Missing>");

                /*
                 * We also see if we've had these misses
                 * before, and raise if there's a new one.
                 */
                boolean hadNewStuff = false;
                Set oldMisses = itsDebugMissing;
                itsDebugMissing = new HashSet<>();
                Iterator itor = itsMissing.iterator();
                while (itor.hasNext()) {
                    BaseData bd = (BaseData) itor.next();
                    String key = getKeyID(bd);
                    // itsDebugMissing survives between runs on this instance. Only keys not
                    // reported by the previous run count as new, and every current key replaces
                    // the old set.
                    if ((oldMisses == null) || !oldMisses.contains(key)) {
                        hadNewStuff = true;
                    }
                    itsDebugMissing.add(key);
                }
                // The exception comes after the <Missing> section is written, so the dump already
                // lists the entities that caused it.
                if (hadNewStuff) {
                    throw new InternalErrorException("Objects missing from the main InternMap.");
                }
            }

            // The verification steps run after all output is written. The first failure throws,
            // skips the rest, and leaves the dump intact for inspection.
            verifyFieldInfos(sortedClasses, root);
            verifyBDInIndexes(missingBDs);
            verifyIndexedVectors(missingBDs);
            verifyBDClean(missingBDs);
        } finally {
            completeWrite(rootName);
            itsSerializeBackrefs = false;
            itsSortOutput = false;
            itsReuseCrypto = itsReuseCryptoDefault;
            itsDetailInfo = false;
        }
    }

    private class FindDuplicates extends BaseDataTraversal {
        /**
         * Used to track duplicate instances of BaseDatas
         * in the entities that are getting dumped.
         * <p>
         * If duplicates were found, call
         * <code>getDuplicateMsg()</code>.
         */
        private final List<String> itsDuplicateKeys = new ArrayList<>();
    
        private final Map<String, List<BaseData>> itsSeenInstances = new HashMap<>();
    
        @Override
        public void reset() {
            itsDuplicateKeys.clear();
            itsSeenInstances.clear();
        }
    
        @Override
        protected void processBaseData(BaseData bd) throws APIException {
            super.processBaseData(bd);
            String key = bd.getKeyID();
            // Entities with a blank key cannot be compared by key, so they are never reported as
            // duplicates.
            if (BaseUtil.isBlank(key)) {
                /*
                 * Entities without a key are ignored.
                 */
                return; // ====================>
            }
            // The first sighting of a key creates its list. The second sighting records the key
            // once as a possible duplicate; getDuplicateMsg decides whether the instances
            // actually differ.
            List<BaseData> instances = itsSeenInstances.get(key);
            if (instances == null) {
                instances = new ArrayList<>();
                itsSeenInstances.put(key, instances);
            } else {
                if (instances.size() == 1) {
                    /*
                     * If we see what looks like a duplicate instance,
                     * add this to a list of duplicates. After we're done
                     * (in getDuplicateMsg), we go in and check which of
                     * them actually differ.
                     */
                    itsDuplicateKeys.add(key);
                }
            }
            instances.add(bd);
        }
    
        public String getDuplicateMsg() throws APIException {
            if (BaseUtil.isBlank(itsDuplicateKeys)) {
                return null; // ===================>
            }
            /*
             * Instances sharing a keyID are only reported
             * if they differ from the first instance seen.
             */
            StringBuffer result = null;
            int length = BaseUtil.size(itsDuplicateKeys);
            for (int i = 0; i < length; i++) {
                List<BaseData> instances = itsSeenInstances.get(itsDuplicateKeys.get(i));
                boolean wroteFirst = false;
                BaseData first = null;
                int instCount = BaseUtil.size(instances);
                for (int n = 0; n < instCount; n++) {
                    BaseData inst = instances.get(n);
                    if (first == null) {
                        // Remember this one so that we can
                        // test the rest against it...
                        first = inst;
                    } else if(!isEqual(first, inst)) {
                        /*
                         * Some difference -- start adding
                         * to the duplicate buffer...
                         */
                        if (result == null) {
                            result = new StringBuffer(1024);
                            result.append("Found Duplicate instances of BaseData's:\n");
                        }
                        // Once an instance differs from the first one, the first instance and
                        // every later one for that key are listed, including later ones equal to
                        // the first.
                        if (!wroteFirst) {
                            /*
                             * Write out the first one,
                             * if we didn't do it already.
                             */
                            result.append("- ").append(Serializer.this.getKeyID(first)).append("\n");
                            wroteFirst = true;
                        }
                    }
                    if (wroteFirst) {
                        result.append("- ").append(Serializer.this.getKeyID(inst)).append("\n");
                    }
                }
            }
            // Null means no key had instances that differed.
            return result == null ? null : result.toString();
        }

        private boolean isEqual(BaseData bd1, BaseData bd2) throws APIException {
            Class class1 = bd1.getClass();
            Class class2 = bd2.getClass();
            if (!class1.equals(class2)) {
                return false; // ===>
            }

            // Instances count as equal only when they share a class and every field has the same
            // value class and BaseUtil-equal values. Two nulls match; one null does not.
            Field[] fields = Util.getAllFields(class1, true, true, true);
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                Object value1 = Reflection.getField(field, bd1);
                Object value2 = Reflection.getField(field, bd2);
                if ((value1 == null) && (value2 == null)) {
                    continue; // Next field...
                }

                if ((value1 == null) || (value2 == null)) {
                    return false; // ===>
                }

                if (!value1.getClass().equals(value2.getClass())) {
                    return false; // ===>
                }

                if (!BaseUtil.equals(value1, value2)) {
                    return false; // ===>
                }
            }

            return true;
        }
    }; // End class: FindDuplicates
    
    public void writeObjectsDebug(String rootName,
                                  OutputStream out,
                                  Object obj) throws APIException {
        writeObjectsDebug(rootName, toWriter(out), obj, true, true, true, true);
    }

    public void writeObjectsDebug(String rootName,
                                  Writer out,
                                  Object obj,
                                  boolean addDebugInfo,
                                  boolean writeProductInfo,
                                  boolean writeKey,
                                  boolean catchDuplicates) throws APIException {

        itsSortOutput = true;
        itsReuseCrypto = true;
        itsDetailInfo = true;
        itsCompactStructs = true;
        itsWriteBlanks = true;
        
        /*
         * Use a fresh visited table for this dump, and
         * restore the old one afterwards.
         */
        Map savedVisited = null;
        if (itTracksVisited) {
            savedVisited = itsVisited;
            // A per-dump identity table means two distinct instances that are equal are each
            // treated as unvisited and both get written. The caller's table is put back in the
            // finally block.
            itsVisited = new IdentityHashMap();
        }
        
        try {
            startWrite(rootName, out, writeProductInfo, writeKey);
            
            writePropertyValue(0,
                               "Arg1",
                               Object.class,
                               obj);

            /*
             * Write out the referenced BaseData's, until
             * no new ones turn up.
             */
            if (!BaseUtil.isBlank(itsMissing)) {
                indent(1);
                writeln("<refs>");
                // Writing one batch of referenced entities can queue further ones. Each pass swaps
                // in a fresh list so the batch being iterated is never modified, and the loop ends
                // when a pass queues nothing.
                while (!BaseUtil.isBlank(itsMissing)) {
                    Collection missing = itsMissing;
                    itsMissing = new ArrayList<>();
                    writeObjects(missing, 2, true, true);
                }
                indent(1);
                writeln("</refs>");
            }

            /*
             * Check for duplicate BaseData instances
             * in the dumped object.
             */
            String duplicateMsg = null;
            if (catchDuplicates) {
                FindDuplicates ugly = new FindDuplicates();
                ugly.traverse(obj);

                duplicateMsg = ugly.getDuplicateMsg();
                writePropertyValue(0,
                                   "DuplicateInstances",
                                   String.class,
                                   duplicateMsg);
            }
            
            /*
             * Write out the call stack, to aid in
             * debugging where calls come from.
             */
            if (addDebugInfo) {
                String callStack = APIException.stackDump(new Exception());
                writePropertyValue(0,
                                   "CallStack",
                                   String.class,
                                   callStack);
            }

            // The duplicate exception is raised only after the whole dump, including the duplicate
            // list and call stack, has been written, so the output is complete when it fails.
            if (!BaseUtil.isBlank(duplicateMsg)) {
                throw new InternalErrorException(duplicateMsg);
            }
        } finally {
            // completeWrite runs even when a write or check throws, so the root element is always
            // closed and the stream flushed.
            completeWrite(rootName);
            itsSortOutput = false;
            itsReuseCrypto = itsReuseCryptoDefault;
            itsDetailInfo = false;
            itsWriteBlanks = false;
            // Compact mode goes back to the system-property default, not to whatever value it held
            // before this call.
            itsCompactStructs = itsCompactStructsDefault;
            /*
             * Restore the old visited table.
             */
            if (itTracksVisited) {
                itsVisited = savedVisited;
            }
        }
    }

    public void writeObjects(String rootName,
                             OutputStream out,
                             Collection<BaseData> objs) throws APIException {
        writeObjects(rootName, out, objs, itsSortOutputDefault);
    }

    public void writeObjects(String rootName,
                             OutputStream out,
                             Collection<BaseData> objs,
                             boolean sorted) throws APIException {
        try {
            itsSortOutput = sorted;
            startWrite(rootName, toWriter(out), true, true);
            writeObjects(prepareBaseDatas(objs), 1, true, true);

            /*
             * Write out the missing objects -- if any.
             */
            writeObjects(itsMissing, 1, false, false);
        } finally {
            completeWrite(rootName);
        }
    }

    /**
     * Writes the objects using the given cryptor key.
     */
    public void writeObjects(String rootName,
                             OutputStream out,
                             Collection<BaseData> objs,
                             String providerInfo) throws APIException {
        // The key is swapped in only for this one write and restored even on failure. Output is
        // always sorted on this path.
        String oldKey = itsCryptorKey;
        itsCryptorKey = providerInfo;
        try {
            writeObjects(rootName, out, objs, true);
        } finally {
            itsCryptorKey = oldKey;
        }
    }

    private void startWrite(String rootName,
                            Writer out,
                            boolean writeProductInfo,
                            boolean writeKey) throws APIException {
        itsOut = out;

        // Each document starts with empty visited and missing tables so entities from an earlier
        // write are not taken as already written.
        if (itTracksVisited) {
            if (itsVisited == null) {
                itsVisited = new HashMap<>();
            } else {
                itsVisited.clear();
            }
        }

        if (itsMissing == null) {
            itsMissing = new ArrayList<>();
        } else {
            itsMissing.clear();
        }

        /*
         * Set up a cryptor -- use the explicit key if one
         * was given, else the shared cryptor if reusing,
         * else make a new one. The provider key is written
         * as an attribute of the root tag.
         */
        final String cryptoProviderInfo;
        // An explicit provider key wins. Otherwise reuse mode shares one static provider and
        // cryptor across all serializers in the JVM, created lazily on first use. Otherwise each
        // document gets a new provider.
        if (itsCryptorKey != null) {
            cryptoProviderInfo = itsCryptorKey;
            itsCryptor = new Cryptor(itsCryptorKey);
        } else {
            if (itsReuseCrypto) {
                synchronized (Serializer.class) {
                    if (itsReuseKey == null) {
                        itsReuseKey = Cryptor.createProvider();
                    }
                    if (itsReuseCryptor == null) {
                        itsReuseCryptor = new Cryptor(itsReuseKey);
                    }
                    cryptoProviderInfo = itsReuseKey;
                    itsCryptor = itsReuseCryptor;
                }
            } else {
                cryptoProviderInfo = Cryptor.createProvider();
                itsCryptor = new Cryptor(cryptoProviderInfo);
            }
        }

        if (writeProductInfo) {
            // The declared encoding has to match toWriter, which always encodes UTF-8.
            writeln("<?xml version='1.0' encoding='UTF-8' ?>");
        }

        write("<");
        write(rootName);

        if (writeProductInfo) {
            write(buildAttributeValue("ProductName", ProductInfo.getProductName()));
            write(buildAttributeValue("DisplayVersion", ProductInfo.getProductVersion()));
            write(buildAttributeValue("ProductVersion", ProductInfo.getLogicalProductVersion()));
            write(buildAttributeValue("BuildNumber", ProductInfo.getBuildNumber()));
            write(buildAttributeValue("SchemaNumber", itsSchemaNumber));
            write(buildAttributeValue("Platform", itsPlatform));
        }

        // The provider key goes on the root tag so a reader can build the same Cryptor to decrypt
        // EncryptedString values. A document written without it cannot be decrypted from its own
        // contents.
        if (writeProductInfo || writeKey) {
            write(" key='");
            write(cryptoProviderInfo);
            write('\'');
        }

        writeln('>');
    }

    private Writer toWriter(OutputStream out) throws APIException
    {
        try {
            return new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new APIException(e, ApplicationMessages.UNSUPPORTED_ENCODING_EX);
        }
    }

    public void startWriteHistory(OutputStream out)
       throws APIException
    {
        startWrite(HISTORY_ELEMENT, toWriter(out), true, true);
    }

    private void completeWrite(String rootName) throws APIException {
        write("</");
        write(rootName);
        writeln('>');
        // Both tracking tables are emptied after every document, so a later write starts with no
        // references queued or counted as written.
        itsMissing.clear();
        if (itTracksVisited) {
            itsVisited.clear();
        }

        // Flushes but does not close, so the caller still owns the stream. itsOut is null
        // afterwards, so any write before the next startWrite throws NullPointerException.
        flush();
        itsOut = null;
    }
    
    public void completeWriteHistory() throws APIException
    {
        completeWrite(HISTORY_ELEMENT);
    }

    /**
     * If we need to do so, sort 'objs' into
     * 'allObjs', and mark each of the items as
     * visited.
     */
    private Collection<BaseData> prepareBaseDatas(Collection<BaseData> objs)
    {
        if (objs != null)
        {
            final Collection<BaseData> allObjs;
            if (itsSortOutput)
            {
                final BaseData[] sortedObjs = new BaseData[objs.size()];
                objs.toArray(sortedObjs);
                // Sorting by key ID makes the output order independent of the source collection's
                // iteration order.
                Arrays.sort(sortedObjs, BaseData.COMPARATOR_KEYID);
                allObjs = Arrays.asList(sortedObjs);
            } else
            {
                /*
                 * The main objects that user's passed in.
                 * Mark them all as visited so that they
                 * will go out in the XML as a keyID reference
                 * in other objects
                 */
                allObjs = objs;
            }

            // Marking the main objects visited before anything is written keeps references to them
            // from being queued as missing and written a second time.
            addAllVisited(allObjs);
            return allObjs;
        } else
        {
            // A null collection passes through unchanged; writeObjects treats null as nothing to
            // write.
            return objs;
        }
    }

    private void addVisited(BaseData bd)
    {
        // Serializers built with isForInternMap false never queue referenced entities, so
        // itsMissing stays empty for them.
        if (!itTracksVisited)
        {
            return;
        }
        if (itsVisited != null)
        {
            if (!itsVisited.containsKey(bd))
            {
                // The first reference to an entity not yet visited queues it for writing and marks
                // it visited. Later references find it in the table and are not queued again.
                itsMissing.add(bd);
                itsVisited.put(bd, bd);
            }
        }
    }
    
    private void addAllVisited(Collection<BaseData> objs) {
        if (!itTracksVisited) {
            return;
        }
        Iterator<BaseData> itor = objs.iterator();
        while (itor.hasNext()) {
            BaseData obj = itor.next();
            // Assumes startWrite already created itsVisited; this method has no null check, unlike
            // addVisited. The entities are only marked visited so references to them are written
            // as a key.
            itsVisited.put(obj, obj);

            // Do not add objs to itsMissing, as their values will be written out
        }
    }

    /**
     * Assist in debugging BaseDataRefs that have different
     * references to the same named entity: in detail mode,
     * the identity hash code is appended to the keyID.
     */
    private String getKeyID(IBaseDataRef baseDataRef) {
        String keyID = baseDataRef.getKeyID();
        if (!itsDetailInfo) {
            return keyID;
        } else {
            // The identity hash tells apart different reference objects that share a key ID.
            return keyID + " {" + System.identityHashCode(baseDataRef) + "}";
        }
    }

    private void writeObjects(Collection<BaseData> bDs,
                              int level,
                              boolean asReference,
                              boolean totallyWriteObject) throws APIException {
        if (bDs != null) {
            final Iterator itor = bDs.iterator();
            while (itor.hasNext()) {
                writeObject(itor.next(), level, asReference, totallyWriteObject);
            }
        }
    }

    public void writeHistoryObjects(BaseData baseData)
       throws APIException
    {
        if (BaseUtil.isBlank(baseData))
        {
            return;
        }
        boolean writeAsReference = true;
        boolean totallyWriteObject = true;
        boolean bpg_saving = true;
        // History objects take their properties from the record-set property list, not the
        // writable-property list used elsewhere.
        writeObject(baseData, 1, writeAsReference, totallyWriteObject, bpg_saving);

        // Then write out the referenced objects that were missing
        Collection<BaseData> missing = itsMissing;
        // References found while writing the missing entities go into the fresh list and are not
        // written by this call. completeWrite clears them.
        itsMissing = new ArrayList<>();
        writeAsReference = false;
        totallyWriteObject = true;
        writeObjects(missing, 1, writeAsReference, totallyWriteObject);
    }

    private void write(char text) throws APIException {
        try {
            itsOut.write(text);
        } catch (IOException e) {
            throw new APIIOException(e);
        }
    }

    private void write(String text) throws APIException {
        try {
            // A null string writes nothing; the writeln variant still writes the newline.
            if (text != null) {
                itsOut.write(text);
            }
        } catch (IOException e) {
            throw new APIIOException(e);
        }
    }

    private void writeln(char text) throws APIException {
        try {
            itsOut.write(text);
            itsOut.write('\n');
        } catch (IOException e) {
            throw new APIIOException(e);
        }
    }

    private void writeln(String text) throws APIException {
        try {
            if (text != null) {
                itsOut.write(text);
            }
            itsOut.write('\n');
        } catch (IOException e) {
            throw new APIIOException(e);
        }
    }
 
    private void flush() throws APIException {
        try {
            itsOut.flush();
        } catch (IOException e) {
            throw new APIIOException(e);
        }
    }
}
