/*
 * An empty package-private class with no fields or methods.
 */
package com.ixderio.config.expressions;

class MatcherOperator$1 {}
