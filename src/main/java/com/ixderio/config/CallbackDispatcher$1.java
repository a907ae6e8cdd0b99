/*
 * Declares an empty package-private class with no fields, methods or constructors.
 */
package com.ixderio.config;

class CallbackDispatcher$1 {}
