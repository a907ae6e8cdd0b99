/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixderio.config;

class StatisticPersistor$1
{
}
