/*
 * Serves an HTML editor for configuration objects held by a config manager. Each call to service
 * builds a Request from the request parameters, applies one POST action or GET link, and then
 * writes the whole page. State carries over between requests on the editor instance: a
 * most-recently-used list of Recent entries, the last find results, the last class chosen, and a
 * list of class names that may be kept in a file. Each Recent holds an object and a breadcrumb
 * trail of nested values the user drilled into. Fields of the current crumb are addressed by
 * integer index into its sorted property array, or by element position when the crumb is a Vector.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.AccessControlState;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.catalog.UiMessages;
import com.ixderio.util.Hex;
import com.ixderio.util.Shared;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class does the heavy lifting of the configmgr UI.
 */
class ConfigMgrHtmlGuiEdit extends ConfigMgrHtmlGui
{
    /**
     * Names of the image submit buttons. A browser posts an image input as name.x and name.y, so
     * processPostActions and updateCurrent test for the name with ".x" appended.
     */
    public static final String ACTION_NEW = "a_new";

    public static final String ACTION_GET = "a_get";

    public static final String ACTION_FIND_ALL = "a_find_all";

    /**
     * Names of link parameters written by slink and ilink. Their value is an index into the
     * current crumb's properties or elements, or a key ID for l_get.
     */
    public static final String LINK_RECENT = "l_recent";

    public static final String LINK_CRUMB = "l_crumb";

    public static final String ACTION_FIND = "a_find";

    public static final String ACTION_SET = "a_set";

    public static final String ACTION_DELETE = "a_delete";

    public static final String ACTION_RELOAD = "a_reload";

    public static final String LINK_DRILLDOWN = "l_drilldown";

    public static final String LINK_SEPARATE = "l_separate";

    public static final String LINK_CLEAR = "l_clear";

    public static final String ACTION_RETYPE = "a_retype";

    public static final String ACTION_RESET = "a_reset";

    public static final String ACTION_ADD = "a_add";

    public static final String ACTION_NEXT = "a_next";

    public static final String ACTION_PREV = "a_prev";

    /**
     * Names of form inputs that carry text rather than triggering an action. FIELD_KEY serves both
     * as the key for a get and as a typed class name when VALUE_USER is chosen.
     */
    public static final String FIELD_RETYPE = "f_retype";

    public static final String FIELD_CLASS = "f_class";

    public static final String FIELD_KEY = "f_key";

    /**
     * PARAM_WORK holds the ID of the Recent the page was built for. PARAM_DEPTH holds the
     * breadcrumb count at that time. Request.service compares both against current state before
     * acting on anything posted.
     */
    public static final String PARAM_WORK = "_work";

    public static final String PARAM_DEPTH = "_depth";

    /** SOAP WSDL is enabled? */
    private static boolean itCanDisplayWsdl;

    static {
        // Loading the class by name needs it only at run time. When it is absent, writeProps
        // leaves out the Display WSDL link.
        try {
            Class.forName("com.ixderio.soapstation.server.WsdlFileServlet");
            itCanDisplayWsdl = true;
        } catch (final ClassNotFoundException e) {
            itCanDisplayWsdl = false;
        }
    }

    /**
     * Checkbox names written by writeCode and read back by updateCode. An unchecked box is not
     * submitted at all, so a missing parameter means the flag is off.
     */
    public static final String CODE_PUBLISHED = "c_published";

    public static final String CODE_DUMMY = "c_dummy";

    public static final String CODE_LEAF = "c_leaf";

    public static final String CODE_NULL = "c_null";

    public static final String CODE_EXPLICIT_NULL = "c_explicit_null";

    public static final String CODE_VECTOR_ADD = "c_vector_add";

    public static final String CODE_VECTOR_REMOVE = "c_vector_remove";

    public static final String CODE_VECTOR_IGNORE = "c_vector_ignore";

    /**
     * VALUE_NULL is the enum option meaning no value, and updateCurrent stores null for it.
     * VALUE_USER is the class option meaning take the class name from the FIELD_KEY text box
     * instead.
     */
    public static final String VALUE_NULL = "(null)";

    public static final String VALUE_USER = "(user)";

    /**
     * Codes returned by typeOf that decide how a value is shown and edited. BASEDATA and OBJECT
     * are drilled into property by property, ENUM gets a select, VECTOR and RECORDSET list their
     * elements, and VALUE is edited as text through textValue and valueFromText.
     */
    public static final int TYPE_BASEDATA = 0;

    public static final int TYPE_OBJECT = 1;

    public static final int TYPE_ENUM = 2;

    public static final int TYPE_VECTOR = 3;

    public static final int TYPE_RECORDSET = 4;

    public static final int TYPE_VALUE = 5;

    /*--------------------------------------------------------------------------*/

    /**
     * Item in breadcrumb.
     */
    static class Crumb
    {
        /** Index of this object. */
        int itsIndex;

        /** Name of the field, or null to use the name of the value. */
        String itsName;

        /** Value of the field. */
        Object itsValue;

        /**
         * Create a new crumb.
         * 
         * @param index
         *            Index of field.
         * @param name
         *            Name of field.
         * @param value
         *            Value of field.
         */
        Crumb(final int index, final String name, final Object value)
        {
            // index is the property index in the parent crumb's itsProps, or the element position
            // when the parent is a Vector. The root crumb uses 0.
            itsIndex = index;
            itsName = name;
            itsValue = value;
        }

        /** Get name. */
        String getName()
        {
            // A null name falls back to the value's display name. That cast only works when the
            // value is a BaseData.
            if (itsName == null) {
                return nameOf((BaseData) itsValue);
            } else {
                return itsName;
            }
        }
    }

    /*--------------------------------------------------------------------------*/

    /**
     * Represents a "current" object that the user has selected for consideration.
     */
    static class Recent
    {
        /** The object that the user is working on. */
        BaseData itsObject;

        /** The contents of the object have been modified. */
        boolean itIsModified;

        /** Unique ID for multiplexing user data. */
        int itsID;

        /** Breadcrumb list into the object. */
        Vector<Crumb> itsCrumbs;

        /** Properties of the current crumb. */
        IPropertyDescriptor[] itsProps;

        /**
         * Choose a new object.
         * 
         * @param object
         *            The object to choose.
         */
        Recent(final BaseData object)
        {
            // The crumb list starts empty. resetCurrent pushes the root crumb right after building
            // a new entry.
            itsObject = object;
            itIsModified = false;
            // IDs come from a static counter under a static lock, so entries from every editor
            // instance in the JVM get distinct, increasing IDs. RecentComparator relies on that
            // order to list the newest first.
            synchronized (itsRecentIDLock) {
                itsID = itsRecentID++;
            }
            itsCrumbs = new Vector<Crumb>();
        }

        /**
         * Get root BaseData by this breadcrumb trail.
         * 
         * @return Root object.
         */
        BaseData root()
        {
            // The first crumb is the object given to resetCurrent, so the cast to BaseData holds
            // for trails built there.
            if (itsCrumbs.size() != 0) {
                return (BaseData) itsCrumbs.get(0).itsValue;
            }
            return null;
        }

        /**
         * Get current object at this breadcrumb trail.
         * 
         * @return Current object.
         */
        Object current()
        {
            if (itsCrumbs.size() != 0) {
                // The last crumb is the value being displayed and edited. Every index-based
                // accessor in Request works against it.
                Object o = itsCrumbs.get(itsCrumbs.size() - 1).itsValue;
                return o;
            }
            return null;
        }

        /**
         * Get current index at this breadcrumb trail.
         * 
         * @return Current index, or 0 if no breadcrumb trail.
         */
        int currentIndex()
        {
            if (itsCrumbs.size() != 0) {
                // Gives the index under which the current value sits in its parent. updateCurrent
                // needs it to put a retyped value back in the same slot.
                int i = itsCrumbs.get(itsCrumbs.size() - 1).itsIndex;
                return i;
            }
            return 0;
        }

        /**
         * Reset breadcrumb trail.
         * 
         * @param size
         *            Reduce trail to this number of items.
         */
        void reset(final int size)
        {
            // Removes crumbs from the end down to size. For example, with four crumbs reset(2)
            // removes positions 3 and 2. A size equal to or above the current count changes
            // nothing.
            for (int i = itsCrumbs.size() - 1; i >= size; i--) {
                itsCrumbs.remove(i);
            }
        }
    }

    /** Max number of "recent" BaseData objects we'll keep around. */
    public static final int MAX_RECENT = 10;

    /** Maximum array elements for RecordSets we'll display at a time. */
    public static final int MAX_RECORDS = 20;

    /** Fields of BaseData we display specially (in this order). */
    public static final String BD_FIELDS[] =
        { "code", "keyName", "keyID", "RDBKey", "baseOwner", "baseGroup", "accessBits", "version" };

    /** Name of file containing the list of classes we have hard coded values for. */
    public static final String CLASS_FILE = ProductInfo.getConfigDir() + File.separator + "classnames.txt";

    /**
     * Guards itsRecentID, which is static and so shared by every instance.
     */
    private static Object itsRecentIDLock = new Object();

    private static int itsRecentID = 0;

    /** List of recently accessed BaseData objects. */
    private final Vector<Recent> itsRecent = new Vector<Recent>();

    /** List of found BaseData objects. */
    private List<BaseData> itsFound = new BaseData.VectorOf();

    /**
     * Static, so it serialises reading and writing of CLASS_FILE across all editor instances, even
     * though each instance has its own itsClasses list.
     */
    private static Object itsClassLock = new Object();

    /** List of classes recently used, and saved to CLASS_FILE. */
    private VectorOfString itsClasses = null;

    /** If true, then itsClasses is fixed, and can't be appended, and won't be written back. */
    private boolean itsClassesPredefined = false;

    /** The last class that was retrieved or found. */
    private String itsLastClass = "";

    /** Timestamp of last read. */
    private long itsReadTime = 0;

    /** User has hit the find all button before. */
    private boolean itHasFoundAll = false;

    /** Format for Calendar. */
    private final SimpleDateFormat itsCalendarFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    /** Format for time. */
    private final SimpleDateFormat itsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
        Locale.US);

    /** Smallest date this system cares about. */
    private final Long itsMinimumDateMS;

    /**
     * Constructor.
     */
    public ConfigMgrHtmlGuiEdit()
    {
        // Builds the threshold textValue uses to decide whether a Long is shown as a date. clear()
        // drops the current time of day first, so only the fields passed to set, in the default
        // time zone, make up the value.
        super();
        // Initialize the minimum date for which we will print a date value.
        java.util.Calendar c;
        c = java.util.Calendar.getInstance();
        c.clear();
        c.set(1990, 1, 1);
        itsMinimumDateMS = new Long(c.getTime().getTime());
    }

    /**
     * Escape a string for protecting HTML special characters from interpretation.
     * 
     * @param str
     *            The string to convert.
     * @return A new string in protected form.
     */
    static String escape(final String str)
    {
        return Serializer.escape(str, true);
    }

    /**
     * Find and activate a "recent" object by ID.
     * 
     * @param index
     *            ID of the recent object, or null.
     * @return The recent object identified, or null.
     */
    Recent findRecent(final String index)
    {
        // A blank ID gives null. Text that is not a number throws NumberFormatException out of the
        // request. A match is moved to the front of itsRecent before it is returned.
        if (Util.isBlank(index)) return null;
        int search = Integer.parseInt(index);

        for (int i = 0; i < itsRecent.size(); i++) {
            Recent r = itsRecent.get(i);
            if (r.itsID == search) {
                reorderRecent(i);
                return r;
            }
        }
        /* no match... */
        return null;
    }

    /**
     * Reorder recent so that index goes to front of list.
     * 
     * @param index
     *            Index in itsRecent to reorder.
     */
    void reorderRecent(final int index)
    {
        // Moves one entry to the front and keeps the order of the rest. For example, [A,B,C] with
        // index 2 becomes [C,A,B]. Since findRecent and resetCurrent both call this,
        // itsRecent.get(0) is the active entry, and the save, reload and delete actions remove
        // that slot.
        Recent r = itsRecent.get(index);
        if (index != 0) {
            itsRecent.remove(index);
            itsRecent.add(0, r);
        }
    }

    /**
     * Fetch abbreviated class name of object.
     * 
     * @param obj
     *            Object to get class name of.
     * @return Abbreviated class name.
     */
    static String classOf(final BaseData obj)
    {
        return nameOf((Class<?>) obj.getClass());
    }

    /**
     * Fetch abbreviated class name.
     * 
     * @param cls
     *            Class to get abbreviated name of.
     * @return Abbreviated class name.
     */
    static String nameOf(final java.lang.Class<?> cls)
    {
        // Keeps only the part after the last dot and turns nested-class separators into dots. For
        // example, a.b.Outer$Inner becomes Outer.Inner. A name with no dot is returned whole.
        final String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
    }

    /**
     * Fetch escaped keyName or traditional text value of object.
     * 
     * @param bd
     *            BaseData to fetch key name of.
     * @return Escaped HTML string.
     */
    static String nameOf(final BaseData bd)
    {
        // The result is HTML. A key name is escaped. Without one, an italic placeholder tells an
        // object never saved (no key ID) apart from a saved one that has no name.
        if (!Util.isBlank(bd.getKeyName())) {
            return escape(bd.getKeyName());
        } else if (Util.isBlank(bd.getKeyID())) {
            return "<i>(unsaved " + classOf(bd) + ")</i>";
        } else {
            return "<i>(unnamed " + classOf(bd) + ")</i>";
        }
    }

    /**
     * Fetch escaped keyID or traditional text value of object.
     * 
     * @param bd
     *            BaseData to fetch key name of.
     * @return Escaped HTML string.
     */
    static String keyOf(final BaseData bd)
    {
        // Used as link title text. An object with no key ID gets a fixed message instead.
        if (!Util.isBlank(bd.getKeyID())) {
            return escape(bd.getKeyID());
        } else {
            return "Object does not have a key ID";
        }
    }

    /**
     * Translate a field name of BaseData into a number.
     * 
     * @param fname
     *            Field name to translate.
     * @return int corresponding to field, or number of fields if unrecognized.
     */
    static int fieldPos(final String fname)
    {
        // Any name not in BD_FIELDS gets BD_FIELDS.length, which is 8, so all other properties
        // sort after the listed ones.
        for (int i = 0; i < BD_FIELDS.length; i++) {
            if (fname.equals(BD_FIELDS[i])) return i;
        }
        return BD_FIELDS.length;
    }

    /**
     * This comparator sorts properties with writeable properties first.
     */
    static class PropComparator implements Comparator<IPropertyDescriptor>
    {
        /**
         * True for BaseData crumbs, which puts the BD_FIELDS properties first.
         */
        boolean itIsBD;

        PropComparator(final boolean b)
        {
            itIsBD = b;
        }

        public boolean equals(final Object o)
        {
            if (o instanceof PropComparator && ((PropComparator) o).itIsBD == itIsBD) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Orders by BD_FIELDS position when itIsBD, then writable before read-only, then
         * case-insensitive name. For example, keyName (1) comes before version (7), which comes
         * before an unlisted property (8). Two unlisted properties both get 8 and fall through to
         * the later tests. For BaseData this puts code first when that property exists, and
         * writeProps and updateCurrent skip index 0 for that reason.
         */
        public int compare(final IPropertyDescriptor o1, final IPropertyDescriptor o2)
        {
            final String n1 = o1.getName();
            final String n2 = o2.getName();

            // If itIsBD, the BaseData fields come first, in BD_FIELDS order.
            if (itIsBD) {
                int d1 = fieldPos(n1);
                int d2 = fieldPos(n2);
                if (d1 != d2) {
                    return d1 < d2 ? -1 : 1;
                }
            }

            final boolean w1 = o1.isWriteable();
            final boolean w2 = o2.isWriteable();

            if (w1 && !w2) return -1;
            if (w2 && !w1) return 1;

            return n1.toLowerCase().compareTo(n2.toLowerCase());
        }
    }

    /**
     * Sort BaseData by class, then name, then keyID.
     */
    static class BDComparator implements Comparator<BaseData>
    {
        public int compare(final BaseData r1, final BaseData r2)
        {
            // Orders by short class name, then lower-cased key name, then key ID. A blank name or
            // ID compares as an empty string, so such objects sort before named ones of the same
            // class.
            int cmp = classOf(r1).compareTo(classOf(r2));
            if (cmp != 0) return cmp;

            String n1 = "", n2 = "";

            if (!Util.isBlank(r1.getKeyName())) n1 = r1.getKeyName().toLowerCase();
            if (!Util.isBlank(r2.getKeyName())) n2 = r2.getKeyName().toLowerCase();

            cmp = n1.compareTo(n2);
            if (cmp != 0) return cmp;

            n1 = "";
            n2 = "";

            if (!Util.isBlank(r1.getKeyID())) n1 = r1.getKeyID();
            if (!Util.isBlank(r2.getKeyID())) n2 = r2.getKeyID();

            return n1.compareTo(n2);
        }
    }

    /**
     * Sort recent by reverse order of ID.
     */
    static class RecentComparator implements Comparator<Recent>
    {
        public int compare(final Recent r1, final Recent r2)
        {
            // Reverses numeric ID order, so the most recently created entry comes first.
            if (r1.itsID < r2.itsID) return 1;
            if (r1.itsID > r2.itsID) return -1;
            return 0;
        }
    }

    /**
     * Handle a request, writing the page to output.
     */
    @Override
    public synchronized void service(final Writer output, final Map<?, ?> params, final boolean isPost)
            throws IOException
    {
        // The method is synchronized on the editor, so one request at a time changes the shared
        // recent, found and class state. On any failure the exception and stack dump are written
        // into the page before rethrowing: an IOException as itself, and anything else wrapped in
        // RuntimeException.
        synchronized (output) {
            try {
                final Request r = new Request(output, params, isPost);
                r.service();
            } catch (Throwable t) {
                output.write("<pre>");
                output.write(t.toString());
                output.write(APIException.stackDump(t));
                output.write("</pre>\n");
                if (t instanceof IOException) {
                    throw (IOException) t;
                } else {
                    throw new RuntimeException(t);
                }
            }
        }
    }

    /**
     * For the sake of brevity, it is convenient to eliminate one parameter to most methods, which is itsOutput. This
     * request class keeps track of both itsOutput and current object or index.
     */
    class Request
    {
        /** Output stream. */
        Writer itsOutput;

        /** Parameter list. */
        Map<?, ?> itsParams;

        /** This is a post operation. */
        boolean itIsPost;

        /** Our config mgr instance. */
        IConfigMgr itsConfigMgr;

        /** Current object we are working on. */
        Recent itsWork;

        /**
         * Create a new request object.
         * 
         * @param output
         *            Write stream to send output to.
         * @param params
         *            Parameter map.
         * @param isPost
         *            Is this a POST?
         */
        Request(final Writer output, final Map<?, ?> params, final boolean isPost) throws Exception
        {
            // A design-time config manager is looked up again for every request.
            itsOutput = output;
            itsParams = params;
            itIsPost = isPost;
            itsConfigMgr = Shared.designConfigMgr();
        }

        /**
         * Generate entire page.
         */
        void service() throws Exception
        {
            // doIt turns false when the page's _work entry has been evicted from the recent list,
            // or when the trail has fewer crumbs than the page expected. The posted indexes would
            // then point at the wrong fields, so no action runs, but the page is still written.
            boolean doIt = true;

            // Restore crumb trail from indexes.
            itsWork = null;
            final String w = getParameter(PARAM_WORK);
            if (!Util.isBlank(w)) {
                // findRecent also moves the entry to the front, which the reload, set and delete
                // actions depend on.
                itsWork = findRecent(w);
                if (itsWork == null) doIt = false;
            }
            final String d = getParameter(PARAM_DEPTH);
            // The form action records the crumb count at render time. For example, with trail
            // depth 3 and a posted depth of 2, the trail is cut to 2 and the properties rebuilt,
            // so posted field indexes match the page the user saw. With no active entry crumbs()
            // is 0, so any positive depth skips the action.
            if (d != null) {
                final int depth = Integer.parseInt(d);
                if (crumbs() < depth) {
                    doIt = false;
                } else if (crumbs() > depth) {
                    resetCrumbs(depth);
                    prepareCrumb();
                }
            }
            if (doIt) {
                // POSTs go to processPostActions, which may still reach processLinks. GETs only
                // handle links.
                if (itIsPost) {
                    processPostActions();
                } else if (!itIsPost) {
                    processLinks();
                }
            }
            // Writing the page last means it shows the result of whatever action ran.
            writePage();
        }

        /**
         * Fetch current object at current breadcrumb.
         * 
         * @return Current breadcrumb object, or null.
         */
        Object currentCrumb()
        {
            // All of the Request accessors return null or 0 when no Recent is active. Callers
            // therefore need no check of their own before asking.
            if (itsWork != null) {
                Object o = itsWork.current();
                return o;
            }
            return null;
        }

        /**
         * Fetch current index at current breadcrumb.
         * 
         * @return Current breadcrumb index, or 0.
         */
        int currentCrumbIndex()
        {
            if (itsWork != null) {
                int i = itsWork.currentIndex();
                return i;
            }
            return 0;
        }

        /**
         * Get root BaseData being considered.
         * 
         * @return Root object.
         */
        BaseData rootCrumb()
        {
            if (itsWork != null) {
                return itsWork.root();
            }
            return null;
        }

        /**
         * Fetch size of breadcrumbs trail.
         * 
         * @return Number of breadcrumbs.
         */
        int crumbs()
        {
            if (itsWork != null) {
                return itsWork.itsCrumbs.size();
            }
            return 0;
        }

        /**
         * Remove all crumbs from size.
         * 
         * @param size
         *            New number of crumbs to preserve.
         */
        void resetCrumbs(final int size)
        {
            if (itsWork != null) {
                itsWork.reset(size);
            }
        }

        /**
         * Reset current object without regards to breadcrumbs.
         * 
         * @param o
         *            Top of breadcrumbs list.
         */
        void resetCurrent(final BaseData o) throws Exception
        {
            // Reuses an existing entry when it holds the same instance, or the same non-empty key
            // ID without unsaved edits. A modified entry with the same key is kept apart, so
            // loading a fresh copy does not overwrite pending changes. A reused entry keeps its
            // trail. A null object leaves itsWork unchanged.
            if (o == null) return;
            for (int i = 0; i < itsRecent.size(); i++) {
                final Recent r = itsRecent.get(i);

                String l1 = r.itsObject.getKeyID();
                String l2 = o.getKeyID();
                if (l1 == null) l1 = "";
                if (l2 == null) l2 = "";
                if (r.itsObject == o || (l1.length() != 0 && l1.equals(l2) && !r.itIsModified)) {
                    reorderRecent(i);
                    itsWork = r;
                    return;
                }
            }
            // A new entry goes to the front. Past MAX_RECENT (10) the last one, which is the least
            // recently used, is dropped.
            final Recent r = new Recent(o);
            itsRecent.add(0, r);
            if (itsRecent.size() > MAX_RECENT) {
                itsRecent.remove(itsRecent.size() - 1);
            }
            itsWork = r;
            // Only a new entry gets its root crumb here. Its name is the object's display name, so
            // Crumb.getName never needs its fallback for the root.
            addCrumb(0, nameOf(o), o);
        }

        /**
         * Parse link commands.
         */
        void processLinks() throws Exception
        {
            // Only one link is handled per request, tested in this order. A key that findByKey
            // cannot resolve gives null, which resetCurrent ignores.
            if (getParameter("l_get") != null) {
                resetCurrent(itsConfigMgr.findByKey(getParameter("l_get")));
            } else if (getParameter(LINK_CRUMB) != null) {
                // Keeps crumbs 0 through i and rebuilds properties for crumb i. An index at or
                // beyond the trail length is ignored.
                final int i = Integer.parseInt(getParameter(LINK_CRUMB));
                if (i < crumbs()) {
                    resetCrumbs(i + 1);
                    prepareCrumb();
                }
            } else if (getParameter(LINK_DRILLDOWN) != null) {
                // A null field or element is first filled with a new instance of its declared
                // type, made with the no-argument constructor, and stored back. This is what the
                // "click to create" links depend on. For a Vector the declared type is the element
                // type.
                final int i = Integer.parseInt(getParameter(LINK_DRILLDOWN));
                if (validIndex(i)) {
                    Object o = getValueByIndex(i);
                    if (o == null) {
                        o = typeOfIndex(i).newInstance();
                        setValueByIndex(i, o);
                    }
                    addCrumb(i, o);
                }
            } else if (getParameter(LINK_SEPARATE) != null) {
                // Opens a nested BaseData as its own Recent entry, which then becomes the active
                // object.
                final int i = Integer.parseInt(getParameter(LINK_SEPARATE));
                if (validIndex(i)) {
                    Object o = getValueByIndex(i);
                    if (o instanceof BaseData) resetCurrent((BaseData) o);
                }
            } else if (getParameter(LINK_CLEAR) != null) {
                // Removes a Vector element, or sets a property to null.
                clearValueByIndex(Integer.parseInt(getParameter(LINK_CLEAR)));
            } else if (getParameter(LINK_RECENT) != null) {
                // An unknown ID leaves itsWork null, and the page then shows that no object is
                // selected.
                itsWork = findRecent(getParameter(LINK_RECENT));
            }
        }

        /**
         * Parse POST actions.
         */
        void processPostActions() throws Exception
        {
            final BaseData root = rootCrumb();
            Object o;

            // Figure out what clicked... don't go to this object if the user
            // is just tweaking fields.
            if (root != null
                    && (getParameter(ACTION_RESET + ".x") == null && getParameter(ACTION_RELOAD + ".x") == null))
            {
                updateCurrent();
            }

            // The class comes from the select, or from the key box when VALUE_USER is chosen. A
            // typed class is added to the list and saved. The instance is made with its
            // no-argument constructor and must be a BaseData.
            if (getParameter(ACTION_NEW + ".x") != null) {
                String classname = getParameter(FIELD_CLASS);
                if (classname.equals(VALUE_USER)) {
                    classname = getParameter(FIELD_KEY);
                    if (!itsClasses.contains(classname)) {
                        itsClasses.add(classname);
                        saveClasses();
                    }
                }
                itsLastClass = classname;
                resetCurrent((BaseData) Class.forName(classname).newInstance());
            } else if (getParameter(ACTION_FIND_ALL + ".x") != null) {
                // Query by example with a blank instance of the class. Results are sorted with
                // BDComparator, so writeFind can group them by class. After the first use, the
                // confirm prompt on this button is dropped.
                String classname = getParameter(FIELD_CLASS);
                if (classname.equals(VALUE_USER)) {
                    classname = getParameter(FIELD_KEY);
                    if (!itsClasses.contains(classname)) {
                        itsClasses.add(classname);
                        saveClasses();
                    }
                }
                itsLastClass = classname;
                o = (BaseData) Class.forName(classname).newInstance();
                itsFound = itsConfigMgr.find((BaseData) o);
                if (itsFound != null) {
                    Collections.sort(itsFound, new BDComparator());
                }
                itHasFoundAll = true;
            } else if (getParameter(ACTION_GET + ".x") != null) {
                resetCurrent(itsConfigMgr.findByKey(getParameter(FIELD_KEY)));
            } else if (getParameter(ACTION_FIND + ".x") != null) {
                // Uses the root object with its edited fields as the template. These results are
                // not sorted.
                itsFound = itsConfigMgr.find(root);
            } else if (getParameter(ACTION_RELOAD + ".x") != null) {
                // Removes slot 0, the active entry, before resetCurrent. The reloaded object then
                // becomes a fresh entry with a one-crumb trail instead of matching the old entry
                // by key.
                BaseData updated = itsConfigMgr.findByKey(root.getKeyID());
                itsRecent.remove(0);
                resetCurrent(updated);
            } else if (getParameter(ACTION_SET + ".x") != null) {
                /* set baseOwner default if object is new. */
                if (Util.isBlank(root.getKeyID()) && Util.isBlank(root.getBaseOwner())) {
                    root.setBaseOwner(AccessControlState.getUserName());
                }

                /* set baseOwner of underlying field */
                o = currentCrumb();
                if (o instanceof BaseData) {
                    final BaseData oBd = (BaseData) o;
                    if (Util.isBlank(oBd.getKeyID()) && Util.isBlank(oBd.getBaseOwner())) {
                        oBd.setBaseOwner(AccessControlState.getUserName());
                    }
                }

                // The whole root, with any nested edits, is saved. The returned object replaces
                // the active entry, and the trail starts again at its root.
                BaseData saved = itsConfigMgr.set(root);
                itsRecent.remove(0);
                resetCurrent(saved);
            } else if (getParameter(ACTION_DELETE + ".x") != null) {
                // After a delete no object is active until the user picks another.
                itsConfigMgr.delete(root.getKeyID());
                itsRecent.remove(0);
                itsWork = null;
            } else if (getParameter(ACTION_ADD + ".x") != null) {
                // Appends a new instance of the element type. A BaseData or bean element is
                // drilled into at once. A value element appears as an empty text box.
                o = currentCrumb();
                if (o instanceof Vector) {
                    final Vector tmp = (Vector) o;
                    final Class<?> c = Util.getVecType(o.getClass());
                    final Object v = c.newInstance();
                    final int type = typeOf(c);
                    tmp.add(v);
                    if (type == TYPE_BASEDATA || type == TYPE_OBJECT) {
                        addCrumb(tmp.size() - 1, v);
                    }
                    itsWork.itIsModified = true;
                }
            } else if (getParameter(ACTION_NEXT + ".x") != null) {
                // Moves forward only when the shown page was full. For example, index1 goes from 0
                // to 20. Clearing the loaded elements and length makes writeCurrentRS's
                // loadByIndex fetch the page at the new index.
                o = currentCrumb();
                if (o instanceof RecordSet) {
                    final RecordSet r = (RecordSet) o;
                    if (r.getLen() == MAX_RECORDS) {
                        r.setIndex1(r.getIndex1() + MAX_RECORDS);
                        // drop the page shown, so loadByIndex loads the one at the new index
                        r.clear();
                        r.setLen(0);
                    }
                }
            } else if (getParameter(ACTION_PREV + ".x") != null) {
                o = currentCrumb();
                if (o instanceof RecordSet) {
                    RecordSet r = (RecordSet) o;
                    // Steps back one page. At index 0 nothing changes.
                    if (r.getIndex1() >= MAX_RECORDS) {
                        r.setIndex1(r.getIndex1() - MAX_RECORDS);
                        r.clear();
                        r.setLen(0);
                    }
                }
            } else {
                // The submitCurrent script posts the form with a link parameter appended to its
                // action. Such link clicks therefore arrive here after the field values were
                // applied.
                processLinks();
            }
        }

        /**
         * Update code fields of BaseData.
         * 
         * @param bd
         *            Object to update.
         */
        void updateCode(final BaseData bd)
        {
            // if we got this far, we might want to embed the nonull codes
            bd._setExplicitNull(true);
            // The explicit-null flag is set whether or not its checkbox was ticked. The remaining
            // flags follow their checkboxes, and a missing parameter clears the flag.
            if (getParameter(CODE_PUBLISHED) != null)
                bd._setIsPublished(true);
            else
                bd._setIsPublished(false);
            if (getParameter(CODE_DUMMY) != null)
                bd._setDummy(true);
            else
                bd._setDummy(false);

            if (getParameter(CODE_LEAF) != null)
                bd._setIsLeaf(true);
            else
                bd._setIsLeaf(false);
            if (getParameter(CODE_NULL) != null)
                bd._setIsNull(true);
            else
                bd._setIsNull(false);

            if (getParameter(CODE_VECTOR_ADD) != null)
                bd._setVectorAdd(true);
            else
                bd._setVectorAdd(false);
            if (getParameter(CODE_VECTOR_REMOVE) != null)
                bd._setVectorRemove(true);
            else
                bd._setVectorRemove(false);
            if (getParameter(CODE_VECTOR_IGNORE) != null)
                bd._setVectorIgnore(true);
            else
                bd._setVectorIgnore(false);
        }

        /**
         * Get instance of value requested.
         * 
         * @param cls0
         *            Type of value to create.
         * @param x
         *            Text value of object.
         * @return Instance created.
         */
        Object valueFromText(final java.lang.Class<?> cls0, final String x) throws Exception
        {
            // Primitive types are boxed first. Empty or null text gives null, which callers treat
            // as clearing the value.
            Object o;
            final Class<?> cls = nonPrimitive(cls0);

            // See if a null string was translated...
            if (BaseUtil.length(x) == 0) return null;

            // See if it is a Calendar
            if (java.util.Calendar.class.isAssignableFrom(cls)) {
                java.util.Calendar c;
                // The date formats are shared by the editor and are not thread-safe, and textValue
                // changes the calendar format's time zone. Every use is therefore locked on the
                // format.
                synchronized (itsCalendarFormat) {
                    Date d = itsCalendarFormat.parse(x, new ParsePosition(0));
                    if (d == null) return null;
                    // The new calendar takes whatever time zone the shared format holds at this
                    // point.
                    c = new GregorianCalendar(itsCalendarFormat.getTimeZone());
                    c.setTime(d);
                }
                return c;
            }

            // See if it is a Date
            if (Date.class.isAssignableFrom(cls)) {
                Date d;
                synchronized (itsDateFormat) {
                    // The ParsePosition form returns null instead of throwing when the text does
                    // not match.
                    d = itsDateFormat.parse(x, new ParsePosition(0));
                }
                return d;
            }

            // See if it is a byte[]
            if (byte[].class.isAssignableFrom(cls)) return Hex.decode(x);

            // See if it is a Long given as a formatted date.
            if (Long.class.isAssignableFrom(cls)) {
                // Text with a dash is first tried as a date, and its milliseconds become the Long.
                // For example, "-5" fails to parse as a date and falls through to the String
                // constructor, giving -5.
                if (x.indexOf('-') >= 0) {
                    Date d;
                    synchronized (itsDateFormat) {
                        d = itsDateFormat.parse(x, new ParsePosition(0));
                    }
                    if (d != null) return new Long(d.getTime());
                }
            }

            // It is just a primitive type, probably.
            Constructor<?> ctor;
            // All other value types are built through a constructor taking one String, such as
            // Integer("12"). Text the constructor rejects makes the call throw.
            ctor = cls.getConstructor(new Class[] { String.class });
            o = ctor.newInstance(new Object[] { x });

            return o;
        }

        /**
         * Update the current primitive value.
         */
        void updateCurrent() throws Exception
        {
            // Requires a current crumb. processPostActions only calls this when a root exists.
            Object o, v;
            Class<?> vt;
            int type;
            String t;

            o = currentCrumb();
            type = typeOf(o.getClass());

            // Update field values with anything coming in via POST...
            if (getParameter(ACTION_RETYPE + ".x") != null) {
                // Retyping builds the chosen class and puts it in the parent at the same index.
                // The current crumb is popped, the parent's properties are rebuilt, and the new
                // value is set and pushed. Returning here means other posted field values are not
                // applied.
                t = getParameter(FIELD_RETYPE);
                if (t != null && !t.equals(o.getClass().getName())) {
                    v = Class.forName(t).newInstance();
                    final int ci = currentCrumbIndex();
                    resetCrumbs(crumbs() - 1);
                    prepareCrumb();
                    setValueByIndex(ci, v);
                    addCrumb(ci, v);
                    return;
                }
            }
            // BaseData property 0 is handled by updateCode's checkboxes instead. Each property's
            // parameter is named after the property. An enum is only touched when its select was
            // posted, and VALUE_NULL gives null. A text value missing from the post parses to
            // null. Read-only properties are ignored inside setValueByIndex.
            if (type == TYPE_BASEDATA || type == TYPE_OBJECT) {
                final int i0;
                if (type == TYPE_BASEDATA) {
                    i0 = 1;
                    updateCode((BaseData) o);
                } else {
                    i0 = 0;
                }
                for (int i = i0; i < itsWork.itsProps.length; i++) {
                    final IPropertyDescriptor pd = itsWork.itsProps[i];
                    final Class<?> tmp = nonPrimitive(pd.getType());
                    final String val = getParameter(pd.getName());
                    v = null;
                    type = typeOf(tmp);
                    if (type == TYPE_ENUM && val != null) {
                        if (!val.equals(VALUE_NULL)) {
                            v = com.ixderio.Enum.fromValue((Class) tmp, val);
                        }
                        setValueByIndex(i, v);
                    } else if (type == TYPE_VALUE) {
                        v = valueFromText(tmp, val);
                        // blanking a string field that had a value sets it to an empty string
                        if ((String.class.isAssignableFrom(tmp) || EncryptedString.class.isAssignableFrom(tmp))
                                && BaseUtil.isBlank(val) && getValueByIndex(i) != null) {
                            v = EncryptedString.class.isAssignableFrom(tmp) ? new EncryptedString("") : "";
                        }
                        setValueByIndex(i, v);
                    }
                }
            } else if (type == TYPE_VECTOR) {
                // Vector elements of value or enum type are posted as i0, i1 and so on. The loop
                // runs from the end, so removing an element does not shift ones not yet read. For
                // example, with three elements and i1 blank in a non-string vector, element 1 is
                // removed after element 2 was already set. String vectors keep a blank element as
                // an empty string.
                vt = Util.getVecType(o.getClass());
                type = typeOf(vt);
                final Vector tmp = (Vector) o;
                boolean isString = false;
                if (type == TYPE_ENUM || type == TYPE_VALUE) {
                    if (String.class.isAssignableFrom(vt) || EncryptedString.class.isAssignableFrom(vt)) {
                        isString = true;
                    }
                    for (int i = tmp.size() - 1; i >= 0; i--) {
                        t = getParameter("i" + i);
                        v = valueFromText(vt, t);
                        if (isString && t.length() == 0) {
                            v = EncryptedString.class.isAssignableFrom(vt) ? new EncryptedString("") : "";
                        }
                        if (v == null) {
                            tmp.remove(i);
                        } else {
                            tmp.set(i, v);
                        }
                    }
                }
            }
        }

        /**
         * Write entire page/form.
         */
        void writePage() throws Exception
        {
            // The form action carries _work and _depth for the next request. The left column holds
            // the controls, recent list and find results, and the right column holds the current
            // object.
            writeScripts();

            String tmp = "";

            if (itsWork != null) {
                tmp += itsWork.itsID;
            }
            itsOutput.write("<form action='?edit=true&" + PARAM_WORK + "=" + tmp + "&" + PARAM_DEPTH + "="
                    + crumbs() + "' name='configmgr' method='post'>");
            itsOutput.write("<table cellspacing='0' cellpadding='0'><tr valign='top'>");
            itsOutput.write("<td style='padding:0 0 0 0;' >");

            // Write control block
            itsOutput.write("<table cellspacing='0' cellpadding='0'>");
            itsOutput.write("<tr bgcolor='#4040a0'>");
            itsOutput.write("<td style='color:white;'><b>Configuration Explorer</b><div><a style='color:white;'");
            // When the current crumb is a BaseData, the summary link opens it by key. Otherwise it
            // goes to the summary start.
            Object o = currentCrumb();
            if (o != null && typeOf(o.getClass()) == TYPE_BASEDATA) {
                itsOutput.write("href='?keyID=" + escape(((BaseData) o).getKeyID()) + "'>");
            } else {
                itsOutput.write("href='?'>");
            }
            itsOutput.write("Goto Summary View</a></div></td></tr>");
            itsOutput.write("<tr><td>");
            writeControl();
            itsOutput.write("</td></tr>");

            // Write recent block
            itsOutput.write("<tr bgcolor='#4040a0'>");
            itsOutput.write("<td style='color:white;'><b>Recent Objects</b></td></tr>");
            itsOutput.write("<tr><td>");
            writeRecent();
            itsOutput.write("</td></tr>");

            // Write found block
            itsOutput.write("<tr bgcolor='#4040a0'>");
            itsOutput.write("<td style='color:white;'><b>Found Objects</b></td></tr>");
            itsOutput.write("<tr><td>");
            writeFind();
            itsOutput.write("</td></tr></table>");

            itsOutput.write("</td>");
            itsOutput.write("<td style='padding:0 0 0 0;' width='1' bgcolor='#4040a0'/>");

            // Write current object
            itsOutput.write("<td>");
            writeCurrent();
            itsOutput.write("</td></tr>");
            itsOutput.write("<tr height='1'>");
            itsOutput.write("<td style='padding:0 0 0 0;' colspan='2' bgcolor='#4040a0'/>");
            itsOutput.write("</tr></table>");
            itsOutput.write("</form>");
        }

        /**
         * Write javascript functions used by this page.
         */
        void writeScripts() throws Exception
        {
            // submitCurrent appends the link to the form action and posts the form, so link clicks
            // keep unsaved field edits. resetCurrent reverts the form in the browser and returns
            // false, so the click sends no request.
            itsOutput.write("<script language='javascript'>\n");
            itsOutput.write("  function confirmSave()\n");
            itsOutput.write("  {\n");
            itsOutput
                    .write("       return confirm(\"This will permanently apply the changes.\\n");
            itsOutput.write("Are you sure you want to continue?\");\n");
            itsOutput.write("  }\n");
            itsOutput.write("  function confirmDelete()\n");
            itsOutput.write("  {\n");
            itsOutput.write("       return confirm(\"This will permanently delete the object.\\n");
            itsOutput.write("Are you sure you want to continue?\");\n");
            itsOutput.write("  }\n");
            itsOutput.write("  function confirmFindAll()\n");
            itsOutput.write("  {\n");
            itsOutput.write("        return confirm(\"This operation may take a long time.\\n");
            itsOutput.write("Are you sure you want to continue?\");\n");
            itsOutput.write("  }\n");
            itsOutput.write("  function submitCurrent(link)\n");
            itsOutput.write("  {\n");
            itsOutput.write("        var form = document.forms[\"configmgr\"];\n");
            itsOutput.write("        form.action += \"&\" + link;\n");
            itsOutput.write("        form.submit();\n");
            itsOutput.write("        return false;\n");
            itsOutput.write("  }\n");
            itsOutput.write("  function resetCurrent(link)\n");
            itsOutput.write("  {\n");
            itsOutput.write("        document.forms[\"configmgr\"].reset();\n");
            itsOutput.write("        return false;\n");
            itsOutput.write("  }\n");
            itsOutput.write(CONTEXT_URL_SCRIPT);
            itsOutput.write("</script>");
        }

        /**
         * Read the list of classes we have seen before.
         */
        void readClasses() throws Exception
        {
            // On the first call the resource bundle's keys, plus BaseData itself, become a fixed
            // sorted list, and CLASS_FILE is then never read or written. When the bundle is
            // missing, the list starts empty and is filled from the file.
            synchronized (itsClassLock) {
                // Look first in our resource bundle to see if we have any list
                // of types that we ought to present.
                if (itsClasses == null) {
                    itsClasses = new VectorOfString();
                    try {
                        final ResourceBundle rb = ResourceBundle.getBundle("com.ixderio.BaseDatas");
                        itsClasses.add("com.ixderio.config.BaseData");
                        for (Enumeration<?> e = rb.getKeys(); e.hasMoreElements();) {
                            itsClasses.add((String) e.nextElement());
                        }
                        Collections.sort(itsClasses);
                        itsClassesPredefined = true;
                    } catch (final MissingResourceException e) {
                        Log.debug(CfgmgrMessages.CATALOG, "Could not find predefined class list");
                    }
                }

                if (itsClassesPredefined) return;
                try {
                    // If it has changed behind our back, update our list.
                    long lm = new File(CLASS_FILE).lastModified();
                    // The file is re-read only when it has changed since the last read. A missing
                    // file reports 0, which is not newer than the initial itsReadTime of 0. Each
                    // whitespace-separated word becomes one class name, and the sorted result
                    // replaces the list.
                    if (lm > itsReadTime) {
                        itsClasses = new VectorOfString();
                        itsReadTime = lm;
                        final Reader reader = new BufferedReader(new FileReader(CLASS_FILE));
                        final StreamTokenizer st = new StreamTokenizer(reader);
                        int token = st.nextToken();
                        while (token != StreamTokenizer.TT_EOF) {
                            itsClasses.add(st.sval);
                            token = st.nextToken();
                        }
                        reader.close();
                        Collections.sort(itsClasses);
                    }
                } catch (final IOException e) {
                    Log.debug(CfgmgrMessages.CATALOG, "Could not read ", CLASS_FILE);
                }
            }
        }

        /**
         * Sort and write the list of classes we have seen.
         */
        void saveClasses() throws Exception
        {
            // The list is sorted even when predefined, because writeClasses needs the packages
            // contiguous. Otherwise the file is rewritten with one name per line. Write failures
            // are only logged at debug level.
            synchronized (itsClassLock) {
                Collections.sort(itsClasses);
                // If this list is from the predefined list, then don't write it
                // back out.
                if (itsClassesPredefined) return;
                try {
                    FileWriter fw = new FileWriter(CLASS_FILE);
                    for (int i = 0; i < itsClasses.size(); i++) {
                        fw.write(itsClasses.typedGet(i) + "\n");
                    }
                    fw.close();
                } catch (final IOException e) {
                    Log.debug(CfgmgrMessages.CATALOG, "Could not write ", CLASS_FILE);
                }
            }
        }

        /**
         * Write options out for classes we know. The caller reads the class list first.
         * 
         * @param withUser
         *            Allow user entries (not for retype).
         * @param selected
         *            Selected item or null.
         */
        void writeClasses(final boolean withUser, final String selected) throws Exception
        {
            // Expects a sorted list whose names each contain a dot. A new optgroup opens whenever
            // the package part changes. For example, a.b.X, a.b.Y and a.c.Z give two groups. The
            // typed-class option is offered only when the list is not predefined and the caller
            // allows it.
            String sv, sp;
            String prior = null;

            if (withUser && !itsClassesPredefined) {
                itsOutput.write("<option value='" + VALUE_USER + "'>(classname entered above)</option>");
            }

            for (int i = 0; i < itsClasses.size(); i++) {
                sv = itsClasses.typedGet(i);
                sp = sv.substring(sv.lastIndexOf('.') + 1);
                final String parent = sv.substring(0, sv.lastIndexOf('.'));

                // Open a new group when the package changes, otherwise keep adding
                // options to the current group.
                if (prior == null) itsOutput.write("<optgroup label='" + escape(parent) + "'>");
                else if (!prior.equals(parent)) itsOutput.write("</optgroup><optgroup label='" + escape(parent) + "'>");

                itsOutput.write("<option value='" + escape(sv) + "'");
                if (sv.equals(selected)) {
                    itsOutput.write(" selected");
                }
                itsOutput.write(">" + escape(sp) + "</option>");
                prior = parent;
            }
            itsOutput.write("</optgroup>");
        }

        /**
         * Write control panel.
         */
        void writeControl() throws Exception
        {
            itsOutput.write("<table cellspacing='0' cellpadding='0'><tr>");
            itsOutput
                    .write("<td><input type='text' name='" + FIELD_KEY + "' size='32'/></td>");
            itsOutput
                    .write("<td><input type='image' name='"
                            + ACTION_GET
                            + "' src='../images/config_get.gif' alt='Get object by key'/></td>");
            itsOutput.write("</tr>");
            itsOutput.write("<tr>");
            itsOutput.write("<td><select name='" + FIELD_CLASS + "'>");
            // The list is refreshed from its source right before the options are written.
            readClasses();
            writeClasses(true, itsLastClass);
            itsOutput.write("</select></td><td>");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_NEW
                            + "' src='../images/config_new.gif' alt='Create new blank object template'/>");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_FIND_ALL
                            + "' src='../images/config_qbe.gif' alt='Find all objects of this type'");
            // Only the first find-all on this editor asks for confirmation.
            if (!itHasFoundAll) {
                itsOutput.write(" onclick='return confirmFindAll();'");
            }
            itsOutput.write("/>");
            itsOutput.write("</td></tr></table>\n");
        }

        /**
         * Write recents list.
         */
        void writeRecent() throws Exception
        {
            // Displays a copy sorted newest-created first, so the order differs from itsRecent's
            // most-recently-used order. A class heading is written whenever the class differs from
            // the previous row, so one class can appear under several headings. The active entry
            // is bold with a star.
            if (itsRecent == null || itsRecent.size() == 0) {
                itsOutput.write("<i>(none)</i><br/>&nbsp;");
                return;
            }

            // Write list of recent objects.
            final List<Recent> r1 = new ArrayList<Recent>(itsRecent);
            Collections.sort(r1, new RecentComparator());

            Class<?> c = Object.class;
            for (int i = 0; i < r1.size(); i++) {
                final Recent recent = r1.get(i);
                final BaseData bd = recent.itsObject;
                if (c != bd.getClass()) {
                    if (i != 0) itsOutput.write("<br/>");
                    itsOutput.write("<u><b>" + classOf(bd) + "</b></u><br/>");
                    c = bd.getClass();
                }
                itsOutput.write("&nbsp;&nbsp;&nbsp;");
                if (recent == itsWork) {
                    itsOutput.write("<b>* ");
                    ilink(LINK_RECENT, recent.itsID, keyOf(bd), nameOf(bd));
                    itsOutput.write("</b>");
                } else {
                    ilink(LINK_RECENT, recent.itsID, keyOf(bd), nameOf(bd));
                }
                if (recent.itIsModified) itsOutput.write("&nbsp;(modified)");
                itsOutput.write("<br/>");
            }
            itsOutput.write("&nbsp;<br/>");
        }

        /**
         * Write find list.
         */
        void writeFind() throws Exception
        {
            // A class heading is written when the class changes from the previous row. Find-all
            // results are sorted by class, so each class shows once. Each row links by key ID
            // through l_get.
            if (itsFound == null || itsFound.size() == 0) {
                itsOutput.write("<i>(none)</i><br/>&nbsp;");
                return;
            }

            Class<?> c = Object.class;
            for (int i = 0; i < itsFound.size(); i++) {
                BaseData r = itsFound.get(i);
                if (c != r.getClass()) {
                    if (i != 0) itsOutput.write("<br/>");
                    itsOutput.write("<u><b>" + classOf(r) + "</b></u><br/>");
                    c = r.getClass();
                }
                itsOutput.write("&nbsp;&nbsp;&nbsp;");
                slink("l_get", r.getKeyID(), keyOf(r), nameOf(r));
                itsOutput.write("<br/>");
            }
            itsOutput.write("&nbsp;<br/>");
        }

        /**
         * Write current object.
         */
        void writeCurrent() throws Exception
        {
            // Only the object, record set and vector views exist here, and any other type of
            // current value writes nothing.
            Object o = currentCrumb();
            if (o == null) {
                itsOutput.write("No object is currently selected");
                return;
            }
            int type = typeOf(o.getClass());
            if (type == TYPE_BASEDATA || type == TYPE_OBJECT) {
                writeCurrentObj();
            } else if (type == TYPE_RECORDSET) {
                writeCurrentRS();
            } else if (type == TYPE_VECTOR) {
                writeCurrentVec();
            }
        }

        /**
         * Write header for all edit screens.
         */
        void writeCurrentHeader() throws Exception
        {
            // Write breadcrumb trail
            final BaseData root = rootCrumb();
            // Needs a root. Reload and delete buttons appear only for an object that has a key ID,
            // since neither makes sense before a save.
            itsOutput.write("<tr><td>");
            itsOutput.write("<h4>" + nameOf(root) + "&nbsp;&nbsp;");
            if (!Util.isBlank(root.getKeyID())) {
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_RELOAD
                                + "' src='../images/config_reload.gif' alt='Reload object from config manager'/>");
            }
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_FIND
                            + "' src='../images/config_qbe.gif' alt='Find matches based on this object template'/>");
            itsOutput.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_SET
                            + "' src='../images/config_set.gif' alt='Persistently save object' onclick='return confirmSave();'/>");
            if (!Util.isBlank(root.getKeyID())) {
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_DELETE
                                + "' src='../images/config_delete.gif' alt='Delete object permanently' onclick='return confirmDelete();'/>");
            }
            itsOutput.write("</h4>");
            itsOutput.write("class: <b>" + root.getClass().getName() + "</b><br/>");
            itsOutput.write("key: <b>" + keyOf(root) + "</b>");
            itsOutput.write("<br/>&nbsp;</td></tr>");
            itsOutput.write("<tr height='1'>");
            itsOutput.write("<td style='padding:0 0 0 0;' bgcolor='#4040a0'/>");
            itsOutput.write("</tr>");
            itsOutput.write("<tr><td>");
            // The trail is shown only below the root. Every crumb but the last is a link that cuts
            // the trail back to it, with the value's class name as the link title.
            if (crumbs() > 1) {
                for (int i = 0; i < crumbs(); i++) {
                    if (i != 0) itsOutput.write(" &gt; ");
                    final Crumb c = itsWork.itsCrumbs.get(i);
                    if (i < crumbs() - 1) ilink(LINK_CRUMB, i, c.itsValue.getClass().getName(), c.getName());
                    else itsOutput.write(c.getName());
                }
            } else itsOutput.write("&nbsp;");
            itsOutput.write("<br/>&nbsp;</td></tr>");
        }

        /**
         * Write current object.
         */
        void writeCurrentObj() throws Exception
        {
            BaseData.VectorOf bdb;
            Object o = currentCrumb();
            if (o instanceof BaseData) ((BaseData) o).acervate();
            itsOutput.write("<table cellspacing='0' cellpadding='0'>");
            writeCurrentHeader();
            itsOutput.write("<tr><td>");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_RESET
                            + "' src='../images/config_cancel.gif' alt='Revert changes to text fields' onclick='return resetCurrent();'/>");
            itsOutput.write("</td></tr>");
            itsOutput.write("<tr><td>");
            final String cn = o.getClass().getName();
            itsOutput.write("<br/>class:&nbsp; <b>" + cn + "</b>");
            // Changing type is offered only for a nested BaseData, because the new value has to be
            // stored in a parent. The current class is added to the list first, so it appears as
            // the selected option.
            if (o instanceof BaseData && crumbs() > 1) {
                if (!itsClasses.contains(cn)) {
                    itsClasses.add(cn);
                    saveClasses();
                }
                itsOutput.write("<br/>Change type:&nbsp;<select name='" + FIELD_RETYPE + "'>");
                readClasses();
                writeClasses(false, cn);
                itsOutput.write("</select>&nbsp;");
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_RETYPE
                                + "' src='../images/config_ok.gif' alt='Change object type'/>");
            }
            itsOutput.write("</td></tr>");
            itsOutput.write("<tr><td>");
            writeProps(o);
            itsOutput.write("</td></tr>");
            itsOutput.write("<tr><td>");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_RESET
                            + "' src='../images/config_cancel.gif' alt='Revert changes to text fields' onclick='return resetCurrent();'/>");
            itsOutput.write("</td></tr></table>");
            // Lists hidden objects referring to this one, already filtered by getBackrefs to those
            // the user may read.
            bdb = getBackrefs();
            if (!Util.isBlank(bdb)) {
                itsOutput.write("<br/><b><u>Undeclared Backrefs</u></b><br/>");
                itsOutput.write("<table cellspacing='0' cellpadding='0'>");
                itsOutput
                        .write("<tr><td><b>Type</b></td><td><b>Name</b></td><td/></tr>");
                for (int i = 0; i < bdb.size(); i++) {
                    final BaseData b = bdb.typedGet(i);
                    itsOutput.write("<tr><td>" + nameOf(b.getClass()) + "</td>");
                    itsOutput.write("<td>" + nameOf(b) + "</td>");
                    itsOutput.write("<td>");
                    slink("l_get", b.getKeyID(), "Get this object by itself", "<img src='../images/config_get.gif'/>");
                    itsOutput.write("</td></tr>");
                }
                itsOutput.write("</table>");
            }
        }

        /**
         * Write current record set.
         */
        void writeCurrentRS() throws Exception
        {
            itsOutput.write("<table cellspacing='0' cellpadding='0'>");
            writeCurrentHeader();
            final RecordSet r = (RecordSet) currentCrumb();
            itsOutput.write("<tr><td>");

            // Loads up to MAX_RECORDS (20) elements from index1. Previous is shown when not on the
            // first page, and Next only when the page came back full, which matches the checks in
            // processPostActions.
            final int start = r.getIndex1();
            r.loadByIndex(start, MAX_RECORDS);

            if (start > 0) {
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_PREV
                                + "' src='../images/config_prev.gif' alt='Move to prev entries record set'/>");
            }
            if (r.getLen() == MAX_RECORDS) {
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_NEXT
                                + "' src='../images/config_next.gif' alt='Move to next entries in record set'/>");
            }
            itsOutput.write("</td></tr>");
            itsOutput.write("<tr><td>");

            itsOutput.write("<br/><table cellspacing='0' cellpadding='0'>");
            itsOutput
                    .write("<tr><td><u><b>Index</b></u></td><td><u><b>Type</b></u></td><td><u><b>Value</b></u></td></tr>");
            for (int i = 0; i < r.size(); i++) {
                final Object o = r.get(i);
                // The displayed index is absolute (start + i), but the drilldown link passes i,
                // the position within the loaded page that getValueByIndex uses. Elements are
                // shown as BaseData.
                itsOutput.write("<tr><td>" + (start + i) + "</td>");
                itsOutput.write("<td>" + nameOf((Class<?>) o.getClass()) + "</td>");
                itsOutput.write("<td>");
                ilink(LINK_DRILLDOWN, i, "Drilldown into element", nameOf((BaseData) o));
                itsOutput.write("</td></tr>");
            }
            itsOutput.write("</table></td></tr>");

            itsOutput.write("<tr><td>");
            if (start > 0) {
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_PREV
                                + "' src='../images/config_prev.gif' alt='Move to prev entries record set'/>");
            }
            if (r.getLen() == MAX_RECORDS) {
                itsOutput
                        .write("<input type='image' name='"
                                + ACTION_NEXT
                                + "' src='../images/config_next.gif' alt='Move to next entries in record set'/>");
            }
            itsOutput.write("</td></tr></table>");
        }

        /**
         * Write submitting link.
         * 
         * @param param
         *            Parameter to submit.
         * @param value
         *            Value to submit.
         * @param title
         *            Title to give link.
         * @param data
         *            Value to display in link.
         */
        void slink(final String param, final String value, final String title, final String data) throws Exception
        {
            // Both paths carry the crumb depth. The onclick path posts to the form action, which
            // also holds _work, and returning false stops the plain href from being followed.
            itsOutput.write("<a href='?edit=true&" + param + "=" + value + "&" + PARAM_DEPTH
                    + "=" + crumbs() + "' title='" + title + "' " + "onclick='return submitCurrent(\"" + param + "="
                    + value + "\");'>");
            itsOutput.write(data + "</a>");
        }

        /**
         * Write clickable link, using integer value.
         * 
         * @param param
         *            Parameter to submit.
         * @param value
         *            Value to submit.
         * @param title
         *            Title to give link.
         * @param data
         *            Value to display in link.
         */
        void ilink(final String param, final int value, final String title, final String data) throws Exception
        {
            slink(param, String.valueOf(value), title, data);
        }

        /**
         * Write clickable image link, using integer value.
         * 
         * @param param
         *            Parameter to submit.
         * @param value
         *            Value to submit.
         * @param title
         *            Title to give link.
         * @param image
         *            Image file to display in link.
         */
        void ilinkImage(final String param, final int value, final String title, final String image) throws Exception
        {
            ilink(param, value, title, "<img src='../images/" + image + "'/>");
        }

        /**
         * Write current vector.
         */
        void writeCurrentVec() throws Exception
        {
            // Value elements become text boxes named i<index>, which updateCurrent reads back.
            // BaseData and bean elements become drilldown links. The type column shows the
            // element's own class, or the declared element type when the element is null.
            itsOutput.write("<table cellspacing='0' cellpadding='0'>");
            writeCurrentHeader();
            final Vector tmp = (Vector) currentCrumb();
            final Class<?> vt = Util.getVecType(tmp.getClass());
            final int type = typeOf(vt);
            itsOutput.write("<tr><td>");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_ADD
                            + "' src='../images/config_add.gif' alt='Add new element to array'/>");
            itsOutput.write("</td></tr>");
            itsOutput.write("<tr><td>");
            itsOutput.write("<br/><table cellspacing='0' cellpadding='0'>");
            itsOutput
                    .write("<tr><td><u><b>Index</b></u></td><td><u><b>Type</b></u></td><td><u><b>Value</b></u></td><td/></tr>");
            for (int i = 0; i < tmp.size(); i++) {
                final Object o = tmp.get(i);
                itsOutput.write("<tr><td>" + i + "</td>");
                if (o != null) {
                    itsOutput.write("<td>" + nameOf((Class<?>) o.getClass()) + "</td>");
                } else {
                    itsOutput.write("<td>" + nameOf(vt) + "</td>");
                }
                itsOutput.write("<td>");
                if (type == TYPE_BASEDATA || type == TYPE_OBJECT) {
                    String tmp2 = "bean object";
                    if (type == TYPE_BASEDATA) {
                        tmp2 = nameOf((BaseData) o);
                    }
                    ilink(LINK_DRILLDOWN, i, "Drilldown into element", tmp2);
                } else {
                    itsOutput.write("<input type='text' name='i" + i + "' size='32'");
                    itsOutput.write("value='" + escape(textValue(vt, o)) + "'/>");
                }
                itsOutput.write("</td>");
                itsOutput.write("<td>");
                ilinkImage(LINK_CLEAR, i, "Remove this element", "config_clear.gif");
                // A get-by-itself link is offered only for elements already saved with a key ID.
                if (type == TYPE_BASEDATA && !Util.isBlank(((BaseData) o).getKeyID())) {
                    ilinkImage(LINK_SEPARATE, i, "Get this element by itself", "config_get.gif");
                }
                itsOutput.write("</td></tr>");
            }
            itsOutput.write("</table></td></tr>");
            itsOutput.write("<tr><td>");
            itsOutput
                    .write("<input type='image' name='"
                            + ACTION_ADD
                            + "' src='../images/config_add.gif' alt='Add new element to array'/>");
            itsOutput.write("</td></tr></table>");
        }

        /**
         * Try to fetch an index as a property.
         * 
         * @param index
         *            Index to look up.
         * @return Property descriptor, or null if could not get.
         */
        IPropertyDescriptor getProp(final int index) throws Exception
        {
            // Gives null when the current crumb has no properties, such as a Vector, or when the
            // index is past the end.
            if (itsWork == null || itsWork.itsProps == null) {
                return null;
            }
            if (index < itsWork.itsProps.length) {
                final IPropertyDescriptor pd = itsWork.itsProps[index];
                return pd;
            } else {
                return null;
            }
        }

        /**
         * Test current index for validity.
         * 
         * @param index
         *            Index number to test.
         * @return true or false.
         */
        boolean validIndex(final int index) throws Exception
        {
            // A Vector bounds the index by its size, and any other crumb by its property count.
            if (crumbs() == 0) {
                return false;
            }
            final Object o1 = currentCrumb();
            if (o1 instanceof Vector) {
                if (index < ((Vector) o1).size()) {
                    return true;
                } else {
                    return false;
                }
            }
            if (index < itsWork.itsProps.length) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Get type of value of a given index.
         * 
         * @param index
         *            Index number to get type of.
         * @return Class found.
         */
        Class<?> typeOfIndex(final int index) throws Exception
        {
            Object o1 = currentCrumb();

            if (o1 == null) return null;
            if (o1 instanceof Vector) return Util.getVecType(o1.getClass());

            final IPropertyDescriptor pd = getProp(index);
            if (pd == null) return null;
            return pd.getType();
        }

        /**
         * Get value of an index.
         * 
         * @param index
         *            Index number to get value of.
         * @return Value found, or null.
         */
        Object getValueByIndex(final int index) throws Exception
        {
            // A getter that throws is logged and treated as null, so one unreadable property does
            // not break the page.
            Object o1 = currentCrumb();
            if (o1 == null) return null;

            if (o1 instanceof Vector) {
                Vector tmp = (Vector) o1;
                if (index >= tmp.size()) {
                    return null;
                }
                return tmp.get(index);
            } else {
                final IPropertyDescriptor pd = getProp(index);
                if (pd == null) {
                    return null;
                } else {
                    try {
                        return pd.get(o1);
                    } catch (final Exception e) {
                        Log.debug(UiMessages.CATALOG, e);
                        return null;
                    }
                }
            }
        }

        /**
         * Clear out a value by index.
         * 
         * @param index
         *            Index number to clear.
         */
        void clearValueByIndex(final int index) throws Exception
        {
            // A Vector element is removed, which shifts every later element down by one. A
            // property is set to null through setValueByIndex.
            final Object o1 = currentCrumb();
            if (o1 == null) return;

            if (o1 instanceof Vector) {
                final Vector tmp = (Vector) o1;
                if (index >= tmp.size()) {
                    return;
                } else {
                    tmp.remove(index);
                }
            } else {
                setValueByIndex(index, null);
            }
        }

        /**
         * Set value of an index.
         * 
         * @param index
         *            Index number to set.
         * @param value
         *            Value to set index to.
         */
        void setValueByIndex(final int index, final Object value) throws Exception
        {
            // For a Vector, an index at or past the end appends. Otherwise the element is
            // replaced, and the entry is marked modified only when the value actually changes,
            // with null handled on either side. For example, setting "a" over "a" leaves the flag
            // as it was.
            final Object o1 = currentCrumb();
            if (o1 == null) return;

            if (o1 instanceof Vector) {
                final Vector tmp = (Vector) o1;
                if (index >= tmp.size()) {
                    tmp.add(value);
                    itsWork.itIsModified = true;
                    return;
                } else {
                    if (value == null) {
                        if (tmp.get(index) != null) {
                            itsWork.itIsModified = true;
                        }
                    } else if (tmp.get(index) == null) {
                        itsWork.itIsModified = true;
                    } else if (!value.equals(tmp.get(index))) {
                        itsWork.itIsModified = true;
                    }
                    tmp.set(index, value);
                    return;
                }
            } else {
                final IPropertyDescriptor pd = getProp(index);
                if (pd == null) return;

                // The explicit-null flag is set even when the property then turns out to be
                // read-only. A null for a primitive property is ignored, since it cannot be
                // stored.
                if (o1 instanceof BaseData) ((BaseData) o1)._setExplicitNull(true);
                if (!pd.isWriteable()) return;
                if (value == null) {
                    if (pd.getType().isPrimitive()) return;
                }

                Object old = null;
                try {
                    old = pd.get(o1);
                } catch (final Exception e) {
                    // This is OK, It just means that we cant read this field.
                    Log.debug(UiMessages.CATALOG, e);
                }

                // Same change test as for vectors. An old value that could not be read counts as
                // null.
                if (value == null) {
                    if (old != null) {
                        itsWork.itIsModified = true;
                    }
                } else if (old == null) {
                    itsWork.itIsModified = true;
                } else if (!value.equals(old)) {
                    itsWork.itIsModified = true;
                }

                pd.set(o1, value);
            }
        }

        /**
         * Write a checkbox.
         * 
         * @param name
         *            HTML name of checkbox.
         * @param title
         *            Title to display next to checkbox.
         * @param checked
         *            The checkbox is checked by default.
         */
        void writeCheck(final String name, final String title, final boolean checked) throws Exception
        {
            itsOutput.write("<input type='checkbox' name='" + name + "'");
            if (checked) itsOutput.write(" checked");
            itsOutput.write(">" + title + "</input>&nbsp;&nbsp;");
        }

        /**
         * Write code flags of object to a form.
         * 
         * @param o
         *            Object to write code flags of.
         */
        void writeCode(final BaseData o) throws Exception
        {
            // Each checkbox takes the object's current flag as its starting state, and updateCode
            // reads the same names back.
            writeCheck(CODE_PUBLISHED, "Published", o._getIsPublished());
            writeCheck(CODE_DUMMY, "Dummy", o._getDummy());
            itsOutput.write("<br/>");
            writeCheck(CODE_LEAF, "Leaf", o._getIsLeaf());
            writeCheck(CODE_NULL, "Null", o._getIsNull());
            writeCheck(CODE_EXPLICIT_NULL, "Explicit Null", o._getExplicitNull());
            writeCheck(CODE_VECTOR_ADD, "Vector Add", o._getVectorAdd());
            writeCheck(CODE_VECTOR_REMOVE, "Vector Remove", o._getVectorRemove());
            writeCheck(CODE_VECTOR_IGNORE, "Vector Ignore", o._getVectorIgnore());
            itsOutput.write("<br/>");
        }

        /**
         * Write properties of object to a form.
         * 
         * @param inspect
         *            Object to write properties of.
         */
        void writeProps(final Object inspect) throws Exception
        {
            int index, i0;
            String vn;
            final BaseData o;

            Class<?> c, vt;
            int type;
            boolean needSave = false;

            // A row shows the name, short declared type, a value control and action links. The
            // control is chosen from the value's actual class when it is not null, so a subclass
            // value is shown as its own kind. BaseData classes met along the way are added to the
            // class list, which is saved once at the end.
            final String cn = inspect.getClass().getName();
            o = (inspect instanceof BaseData) ? (BaseData) inspect : null;

            // For SOAP WSDLs, provide a link to display the WSDL
            if (itCanDisplayWsdl && "com.ixderio.soapstation.db.WsdlFile".equals(cn)) {
                itsOutput.write("<br/>");
                itsOutput.write("<a href='../wsdlfile.asvc?keyid=");
                itsOutput.write(o.getKeyID());
                itsOutput.write("' target='_blank'>Display WSDL</a>");
                itsOutput.write("<br/>");
            }

            if (o != null) {
                itsOutput.write("<br/>");
                writeCode(o);
                itsOutput.write("<br/>");
            }

            itsOutput.write("<table cellspacing='0' cellpadding='0'>");
            itsOutput
                    .write("<tr><td><u><b>Name</b></u></td><td><u><b>Type</b></u></td><td><u><b>Value</b></u></td><td/></tr>");

            // Index 0 of a BaseData, its code property when present, is shown as the checkboxes
            // above instead.
            i0 = 0;
            if (o != null) i0 = 1;
            for (index = i0; index < itsWork.itsProps.length; index++) {
                final IPropertyDescriptor pd = itsWork.itsProps[index];
                // When all eight BD_FIELDS are present they take indexes 0 to 7, so an empty row
                // here separates them from the object's own properties.
                if (o != null && index == BD_FIELDS.length) {
                    itsOutput.write("<tr><td>&nbsp</td><td>&nbsp</td><td>&nbsp</td></tr>");
                }
                itsOutput.write("<tr>");
                itsOutput.write("<td>" + pd.getName() + "</td>");
                itsOutput.write("<td>" + nameOf((Class<?>) pd.getType()) + "</td>");
                c = pd.getType();
                vt = nonPrimitive(c);
                Object v = null;
                boolean canRead = true;

                try {
                    v = pd.get(inspect);
                } catch (final Exception e) {
                    Log.debug(UiMessages.CATALOG, e);
                    canRead = false;
                }
                if (v != null) vt = v.getClass();
                final boolean writeable = pd.isWriteable();
                type = typeOf(vt);
                if (!canRead) {
                    itsOutput.write("<td>");
                    itsOutput.write("<i>(unreadable)</i>");
                    itsOutput.write("</td>");
                    itsOutput.write("<td>");
                    itsOutput.write("</td>");
                } else if (type == TYPE_VECTOR || type == TYPE_RECORDSET) {
                    final Class<?> vt0 = Util.getVecType(vt);
                    if (BaseData.class.isAssignableFrom(vt0)) {
                        vn = vt0.getName();
                        if (!itsClasses.contains(vn)) {
                            itsClasses.add(vn);
                            needSave = true;
                        }
                    }
                    final Vector tmp = (Vector) v;
                    String s = "0 elements";
                    if (tmp == null) {
                        if (writeable) {
                            s = "<i>(null)</i>";
                        } else {
                            s = "<i>(null)</i>";
                        }
                    } else if (type == TYPE_RECORDSET) {
                        s = "historical data";
                    } else if (!Util.isBlank(tmp)) {
                        if (tmp.size() == 1) {
                            s = "1 element";
                        } else {
                            s = "" + tmp.size() + " elements";
                        }
                    }
                    itsOutput.write("<td>");
                    if (!writeable && Util.isBlank(tmp)) {
                        itsOutput.write(s);
                    } else {
                        if (tmp == null) {
                            itsOutput.write(s + "&nbsp;");
                            s = "<i>click to create</i>";
                        }
                        ilink(LINK_DRILLDOWN, index, "Drilldown into contents of this field", s);
                    }
                    itsOutput.write("</td>");
                    itsOutput.write("<td>");
                    if (writeable && tmp != null) {
                        ilinkImage(LINK_CLEAR, index, "Clear contents of this field", "config_clear.gif");
                    }
                    if (!writeable) {
                        itsOutput.write("&nbsp;<i>(computed)</i>");
                    }
                    itsOutput.write("</td>");
                } else if (type == TYPE_BASEDATA) {
                    if (v != null) {
                        vn = v.getClass().getName();
                        if (!itsClasses.contains(vn)) {
                            itsClasses.add(vn);
                            needSave = true;
                        }
                    }
                    final BaseData tmp = (BaseData) v;
                    String s = "<i>(null)</i>";

                    if (tmp != null) {
                        s = nameOf(tmp);
                    }
                    itsOutput.write("<td>");
                    if (!writeable && tmp == null) {
                        itsOutput.write(s);
                    } else {
                        if (tmp == null) {
                            itsOutput.write(s + "&nbsp;");
                            s = "<i>click to create</i>";
                        }
                        ilink(LINK_DRILLDOWN, index, "Drilldown into contents of this field", s);
                    }
                    itsOutput.write("</td>");
                    itsOutput.write("<td>");
                    if (writeable & tmp != null) {
                        ilinkImage(LINK_CLEAR, index, "Clear contents of this field", "config_clear.gif");
                    }
                    if (tmp != null && !Util.isBlank(tmp.getKeyID())) {
                        ilinkImage(LINK_SEPARATE, index, "Get this object by itself", "config_get.gif");
                    }
                    if (!writeable) {
                        itsOutput.write("&nbsp;<i>(computed)</i>");
                    }
                    itsOutput.write("</td>");
                } else if (type == TYPE_OBJECT) {
                    String s = "<i>(null)</i>";
                    if (v != null) {
                        s = "bean object";
                    }
                    itsOutput.write("<td>");
                    if (!writeable && v == null) {
                        itsOutput.write(s);
                    } else {
                        if (v == null) {
                            itsOutput.write(s + "&nbsp;");
                            s = "<i>click to create</i>";
                        }
                        ilink(LINK_DRILLDOWN, index, "Drilldown into contents of this field", s);
                    }
                    itsOutput.write("</td>");
                    itsOutput.write("<td>");
                    if (writeable & v != null) {
                        ilinkImage(LINK_CLEAR, index, "Clear contents of this field", "config_clear.gif");
                    }
                    if (!writeable) {
                        itsOutput.write("&nbsp;<i>(computed)</i>");
                    }
                    itsOutput.write("</td>");
                } else if (type == TYPE_ENUM) {
                    final Collection<?> e = com.ixderio.Enum.getValues((Class) vt);
                    final com.ixderio.Enum tmp = (com.ixderio.Enum) v;
                    itsOutput.write("<td>");
                    if (writeable) {
                        itsOutput.write("<select name='" + pd.getName() + "'>");
                        itsOutput.write("<option value='" + VALUE_NULL + "'");
                        if (tmp == null) itsOutput.write(" selected");
                        itsOutput.write("><i>(null)</i></option>");
                        for (final Iterator<?> j = e.iterator(); j.hasNext();) {
                            final com.ixderio.Enum k = (com.ixderio.Enum) j.next();
                            itsOutput.write("<option value='" + k.toString() + "'");
                            if (v != null && k.equals(tmp)) {
                                itsOutput.write(" selected");
                            }
                            itsOutput.write(">" + k.toString() + "</option>");
                        }
                        itsOutput.write("</select>");
                    } else {
                        if (tmp == null) itsOutput.write("<i>(null)</i>");
                        else itsOutput.write(tmp.toString());
                    }
                    itsOutput.write("</td>");
                    itsOutput.write("<td>");
                    if (writeable && tmp != null) {
                        ilinkImage(LINK_CLEAR, index, "Clear contents of this field", "config_clear.gif");
                    }
                    if (!writeable) {
                        itsOutput.write("&nbsp;<i>(computed)</i>");
                    }
                    itsOutput.write("</td>");
                } else /* TYPE_VALUE */{
                    itsOutput.write("<td>");
                    if (writeable) {
                        itsOutput.write("<input type='text' name='" + pd.getName() + "' size='32'");
                        if (v != null) {
                            itsOutput.write("value='" + escape(textValue(vt, v)) + "'");
                        }
                        itsOutput.write("/>");
                    } else {
                        if (v == null) itsOutput.write("<i>(null)</i>");
                        else itsOutput.write(escape(textValue(vt, v)));
                    }
                    itsOutput.write("</td>");
                    itsOutput.write("<td>");
                    if (writeable && v != null) {
                        if (!c.isPrimitive()) {
                            ilinkImage(LINK_CLEAR, index, "Clear contents of this field", "config_clear.gif");
                        }
                    }
                    // Byte array fields get a download link built from the root's key and the
                    // property name.
                    if (v instanceof byte[]) {
                        final String reloadKey = keyOf(rootCrumb());
                        final String fieldName = pd.getName();
                        final String urlBase = DownloadBytesServlet.generateUrlBase(reloadKey, fieldName, null, null);

                        itsOutput.write(" <a href=\"#");
                        itsOutput.write(urlBase);
                        itsOutput.write("\" onclick=\"location.href=contextUrl('");
                        itsOutput.write(urlBase);
                        itsOutput.write("');\">");
                        itsOutput
                                .write("<img title='Download contents of this field' src='../images/config_download.gif'/>");
                        itsOutput.write("</a>");
                    }
                    if (!writeable) {
                        itsOutput.write("&nbsp;<i>(computed)</i>");
                    }
                    itsOutput.write("</td>");
                }
                itsOutput.write("</td>");
                itsOutput.write("</tr>");
            }
            itsOutput.write("</table>");
            if (needSave) {
                saveClasses();
            }
        }

        /**
         * Determine the type of object.
         * 
         * @param c
         *            Decide the form of control necessary.
         * @return int from TYPE_.
         */
        int typeOf(final java.lang.Class<?> c) throws Exception
        {
            /* A null value can still be edited as a BaseData */
            if (BaseData.class.isAssignableFrom(c)) {
                // The order matters. BaseData wins over other tests, and RecordSet is tested
                // before the general element-type test, so record sets are paged. After dates and
                // byte arrays, any class whose boxed form has a String constructor, such as int
                // through Integer, counts as a value. Everything else is treated as a bean.
                return TYPE_BASEDATA; /* not necessarily leaf object */
            } else if (Util.isEnumClass(c)) {
                return TYPE_ENUM;
            } else if (RecordSet.class.isAssignableFrom(c)) {
                return TYPE_RECORDSET;
            } else if (Util.getVecType(c) != null) {
                return TYPE_VECTOR;
            }
            // See if it is a primitive type that we can handle.
            else if (java.util.Calendar.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c)
                    || byte[].class.isAssignableFrom(c)) {
                return TYPE_VALUE;
            } else {
                // See if the non-primitive equiv is a class we can handle.
                try {
                    nonPrimitive(c).getConstructor(new Class[] { String.class });
                    return TYPE_VALUE;
                } catch (final Exception e) {
                    // Was not a primitive type we know about. Just assume that
                    // it is a "generic" object whose properties can be examined.
                    return TYPE_OBJECT;
                }
            }
        }

        /**
         * Display a textual value.
         * 
         * @param cls
         *            Type to display.
         * @param o
         *            Object to display.
         * @return Text version of o.
         */
        String textValue(final Class<?> cls, final Object o) throws Exception
        {
            String tmpstr;

            // textValue is the inverse of valueFromText. Setting the calendar format's zone to the
            // value's zone keeps the zone in the text, so it can be parsed back.
            if (o == null) return "";

            /* Calendar objects. */
            if (Calendar.class.isAssignableFrom(cls)) {
                final java.util.Calendar cal = (java.util.Calendar) o;
                synchronized (itsCalendarFormat) {
                    itsCalendarFormat.setTimeZone(cal.getTimeZone());
                    tmpstr = itsCalendarFormat.format(cal.getTime());
                }
            }
            /* Date objects. */
            else if (Date.class.isAssignableFrom(cls)) {
                synchronized (itsDateFormat) {
                    tmpstr = itsDateFormat.format((Date) o);
                }
            }
            /* Long objects, shown as dates when not below the minimum date. */
            else if (Long.class.isAssignableFrom(cls)) {
                /* minimum date for which we print a date. */
                if (BaseUtil.compareLong(itsMinimumDateMS, (Long) o) <= 0) {
                    final Date d = new Date(((Long) o).longValue());
                    synchronized (itsDateFormat) {
                        tmpstr = itsDateFormat.format(d);
                    }
                } else {
                    tmpstr = o.toString();
                }
            } else if (byte[].class.isAssignableFrom(cls)) {
                tmpstr = Hex.encode((byte[]) o);
            } else {
                tmpstr = o.toString();
            }
            return tmpstr;
        }

        /**
         * Add a crumb to list.
         * 
         * @param index
         *            Index to assume.
         * @param v
         *            Value to add.
         */
        void addCrumb(final int index, final Object v) throws Exception
        {
            // The crumb name is "element N" under a Vector, and otherwise the property name, which
            // requires a valid property index.
            if (currentCrumb() instanceof Vector) {
                addCrumb(index, "element " + index, v);
            } else {
                addCrumb(index, getProp(index).getName(), v);
            }
        }

        /**
         * Add a crumb to list.
         * 
         * @param index
         *            Index to assume.
         * @param name
         *            Name of field.
         * @param v
         *            Value to add.
         */
        void addCrumb(final int index, final String name, final Object v) throws Exception
        {
            // prepareCrumb runs after the push, so itsProps describes the new current crumb.
            if (itsWork != null) {
                itsWork.itsCrumbs.add(new Crumb(index, name, v));
            }
            prepareCrumb();
        }

        /**
         * Setup properties of a breadcrumb.
         */
        void prepareCrumb() throws Exception
        {
            // Only BaseData and bean crumbs get properties, and any other crumb gets null, which
            // getProp and validIndex rely on. The array is one shorter than the full list, which
            // requires exactly one "class" property to drop. The sort order fixed here is what
            // every index in links and posted fields refers to.
            final Object o = currentCrumb();
            if (o == null) {
                return;
            }
            int type = typeOf(o.getClass());
            if (type != TYPE_BASEDATA && type != TYPE_OBJECT) {
                itsWork.itsProps = null;
                return;
            }

            final IPropertyDescriptor[] propsAll = Util.getProperties(o.getClass());
            int ii = 0;
            itsWork.itsProps = new IPropertyDescriptor[propsAll.length - 1];
            for (int i = 0; i < propsAll.length; i++) {
                if (!propsAll[i].getName().equals("class")) {
                    itsWork.itsProps[ii++] = propsAll[i];
                }
            }
            if (type == TYPE_BASEDATA) {
                Arrays.sort(itsWork.itsProps, new PropComparator(true));
            } else {
                Arrays.sort(itsWork.itsProps, new PropComparator(false));
            }
        }

        /**
         * Fetch request parameter.
         * 
         * @param name
         *            Name of parameter.
         * @return String value found.
         */
        String getParameter(final String name)
        {
            // Parameter values are String arrays, and only the first is used. A missing or empty
            // array gives null.
            final String[] tmp = (String[]) itsParams.get(name);
            if (tmp == null) return null;
            if (tmp.length == 0) return null;
            String val = tmp[0];
            return val;
        }

        /**
         * Translate primitive types into their non-primitive equivalents.
         * 
         * @param c
         *            Type to translate.
         * @return Non-primitive version of c.
         */
        java.lang.Class<?> nonPrimitive(final java.lang.Class<?> c)
        {
            // Maps each primitive to its wrapper so typeOf and valueFromText can look up a String
            // constructor. Other classes pass through unchanged.
            if (!c.isPrimitive()) return c;
            if (c.equals(boolean.class)) return Boolean.class;
            if (c.equals(char.class)) return Character.class;
            if (c.equals(byte.class)) return Byte.class;
            if (c.equals(short.class)) return Short.class;
            if (c.equals(int.class)) return Integer.class;
            if (c.equals(long.class)) return Long.class;
            if (c.equals(float.class)) return Float.class;
            if (c.equals(double.class)) return Double.class;
            return c;
        }

        /**
         * Get a list of all hidden objects holding an undeclared backref to the current object.
         * 
         * @return List of BaseDatas using the current object as a backref. Null if current object is not a basedata.
         */
        BaseData.VectorOf getBackrefs() throws Exception
        {
            // The hidden users are fetched as superuser, and the finally block always ends the
            // impersonation. Each result is then checked with canRead as the real user, and
            // unreadable ones are removed. A non-BaseData current crumb gives null.
            BaseData.VectorOf bdb;
            final Object o = currentCrumb();

            if (!(o instanceof BaseData)) return null;
            final BaseData bd = (BaseData) o;

            AccessControlState.startImpersonateSuperuser();
            try {
                bdb = itsConfigMgr.findHiddenUsers(bd.getKeyID());
            } finally {
                AccessControlState.endImpersonate();
            }
            if (BaseUtil.size(bdb) > 0) {
                for (final Iterator<BaseData> it = bdb.iterator(); it.hasNext();) {
                    final BaseData u = it.next();
                    if (!itsConfigMgr.canRead(u, null, -1)) {
                        it.remove();
                    }
                }
            }
            return bdb;
        }
    }
}
