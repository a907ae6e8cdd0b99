/*
 * Appends value to sb count times while holding sb's lock and returns sb; a zero or negative count
 * leaves sb untouched.
 */
package com.ixderio;

public class StringUtil {
    public static StringBuffer fill(StringBuffer sb, String value, int count) {
        if (count <= 0)
            return sb;

        synchronized (sb) {
            for (int i = 0; i < count; i++) {
                sb.append(value);
            }
        }

        return sb;
    }
}
