/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.ixderio.classloader;

class DynamicClassLoaderEnvironment$1 {}
