/*
 * A URL class loader that turns the usual delegation around. Classes and resources are looked up
 * in its own URLs first and only then in the parent. Names under a fixed list of XML, management,
 * messaging, transaction and logging package prefixes go to the parent first instead. Both
 * loadClass and getResource decide the order through isParentFirst, so classes and resources
 * follow the same rule. Debug messages need both the system property and Log.debugOn.
 */
package com.ixderio.classloader;

import com.ixderio.Log;
import com.ixderio.catalog.ClzloaderMessages;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader which lets the parent try to locate a class last, except for
 * a fixed set of packages which are always delegated to the parent first.
 *
 */
public class ParentLastClassLoader extends URLClassLoader {

    /**
     * Read once when the class is initialised; Boolean.getBoolean is true only when the property
     * equals "true", ignoring case, so later property changes have no effect.
     */
    static private boolean itsDebugOn = Boolean
            .getBoolean("com.ixderio.ParentLastClassLoader.debug");

    /**
     * Constructor.
     */
    public ParentLastClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Loads a class from this loader's URLs before asking the parent, unless
     * the class belongs to a package that is delegated to the parent first.
     */
    @Override
    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // A class this loader already holds is returned at once, so findClass is never asked to
        // define the same name twice.
        Class c = findLoadedClass(name);
        if (c != null)
            return c;

        // Turns the binary name into the path form isParentFirst checks, e.g. "org.w3c.dom.Node"
        // becomes "org/w3c/dom/Node.class", which matches the "org/w3c/dom/" prefix.
        boolean parentDelegation = isParentFirst(name
                .replace('.', '/')
                + ".class");
        ClassLoader parent = getParent();

        // With a null parent, both parent steps are skipped and only findClass is tried.
        if (parentDelegation && (parent != null)) {
            try {
                Class pc = parent.loadClass(name);

                if (debugOn())
                    Log.debug(ClzloaderMessages.CATALOG, "Class ", name, " loaded by ", parent
                            .getClass().getName(), " class loader (", this,
                            " gave precedence to parent)");

                return pc;
            } catch (ClassNotFoundException ex) {
                // fall back to this loader
            }
        }

        // Reached for parent-last names, or for parent-first names the parent could not find;
        // findClass searches only this loader's URLs.
        try {
            c = findClass(name);

            if (resolve)
                resolveClass(c);

            if (debugOn())
                Log.debug(ClzloaderMessages.CATALOG, "Class ", name, " loaded by ", getClass()
                        .getName(), " class loader (", this, ")");

            return c;
        } catch (ClassNotFoundException ex) {
            // Parent-first names are not retried here because the parent already failed; a
            // ClassNotFoundException from this parent call propagates to the caller.
            if (!parentDelegation && (parent != null)) {
                Class pc = parent.loadClass(name);

                if (debugOn())
                    Log.debug(ClzloaderMessages.CATALOG, "Class ", name, " loaded by ", parent
                            .getClass().getName(), " class loader (", this,
                            " let the parent)");

                return pc;
            }

            if (debugOn())
                Log
                        .debug(ClzloaderMessages.CATALOG, "Failed to locate class ", name, " using ",
                                getClass().getName(), " class loader");

            // The new exception carries only the name, not the cause from findClass.
            throw new ClassNotFoundException(name);
        }
    }

    /**
     * Resource lookup with the same delegation order as class loading.
     */
    @Override
    public URL getResource(String name) {
        // Resource names are already slash-separated, so no conversion is needed before the prefix
        // check.
        boolean parentDelegation = isParentFirst(name);
        ClassLoader parent = getParent();
        URL url = null;

        if (parentDelegation && (parent != null)) {
            url = parent.getResource(name);

            if (url != null)
                return url;
        }

        url = findResource(name);
        if (url != null)
            return url;

        if (!parentDelegation && (parent != null)) {
            url = parent.getResource(name);

            if (url != null)
                return url;
        }

        // url is null at this point, so a resource found nowhere returns null.
        return url;
    }

    /**
     * Plain prefix matching, so subpackages match too; a name matching none of the nine prefixes
     * is loaded parent-last.
     */
    private boolean isParentFirst(String name) {
        if (name.startsWith("javax/xml/parsers/"))
            return true;

        if (name.startsWith("javax/xml/transform/"))
            return true;

        if (name.startsWith("javax/management/"))
            return true;

        if (name.startsWith("javax/jms/"))
            return true;

        if (name.startsWith("javax/transaction/"))
            return true;

        if (name.startsWith("org/apache/xmlcommons/"))
            return true;

        if (name.startsWith("org/w3c/dom/"))
            return true;

        if (name.startsWith("org/xml/sax/"))
            return true;

        if (name.startsWith("org/apache/commons/logging/impl/"))
            return true;

        return false;
    }

    /**
     * Log.debugOn is checked on every call, so logging follows its current setting whenever the
     * property is on.
     */
    static private boolean debugOn() {
        return itsDebugOn && Log.debugOn();
    }

}
