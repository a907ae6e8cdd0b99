/*
 * Helps the HTML GUI show a byte array reached from a BaseData through a dotted property path,
 * written either as a hex dump or as text. Lookup problems are reported as red HTML messages on
 * the same writer rather than as exceptions.
 */
package com.ixderio.config;

import com.ixderio.io.HexadecimalOutput;

import java.io.Writer;
import java.util.StringTokenizer;

class Utils {

	public static void displayBytes(Writer out, BaseData aBaseData, String aFieldName, boolean isAsHex) throws Exception {
		byte[] aData = getBytes(out, aBaseData, aFieldName);
		if (aData != null) {
			if (isAsHex) {
				HexadecimalOutput aHexaOutput = new HexadecimalOutput();
				aHexaOutput.write(aData);
				out.write("<pre>");
				out.write(Serializer.escape(aHexaOutput.toString(), false));
				out.write("</pre>");
			} else {
				// new String(byte[]) decodes the bytes with the platform default charset.
				out.write(Serializer.escape(new String(aData), false));
			}
		}
	}

	/**
	 * For "a.b" it reads property a on aBaseData, then b on that result, and returns the last
	 * value only if it is a byte[]. Any missing, write-only or null step writes a message and
	 * yields null.
	 */
	public static byte[] getBytes(Writer aOut, BaseData aBaseData, String aFieldName) throws Exception {
		StringTokenizer aST = new StringTokenizer(aFieldName, ".");
		Object aCurrentObject = aBaseData;
		Object aData = null;
		IPropertyDescriptor aProperty = null;
		String aPropertyName = null;
		// walk the dotted path, each property being read on the object returned by the previous one
		while (aST.hasMoreTokens()) {
			aPropertyName = aST.nextToken();
			aProperty = getProperty(aCurrentObject.getClass(), aPropertyName);
			if (aProperty == null) {
				aOut.write("<b><font color=red>Property ");
				aOut.write(Serializer.escape(aPropertyName, false));
				aOut.write(" does not exist on class ");
				aOut.write(aCurrentObject.getClass().getName());
				aOut.write(".</font></b>");
				return null;
			}
			if (!aProperty.isReadable()) {
				aOut.write("<b><font color=red>Property ");
				aOut.write(Serializer.escape(aPropertyName, false));
				aOut.write(" on class ");
				aOut.write(aCurrentObject.getClass().getName());
				aOut.write(" is a write only property.</font></b>");
				return null;
			}
			aData = aProperty.get(aCurrentObject);
			aCurrentObject = aData;
			if (aCurrentObject == null) {
				aOut.write("<b><font color=red>");
				aOut.write(Serializer.escape(aPropertyName, false));
				aOut.write(" is null.</font></b>");
				return null;
			}
		}
		if (aData instanceof byte[]) {
			return (byte[]) aData;
		} else {
			// Reached only when aFieldName yields no tokens, such as a name made only of dots,
			// because null steps already return inside the loop.
			if (aData == null) {
				aOut.write("<b><font color=red>The byte[] is null.</font></b>");
			} else {
				aOut.write("<b><font color=red>Object is not a byte[].</font></b>");
			}

			return null;
		}
	}

	/**
	 * Searches Util.getProperties linearly by exact name, and returns null when the class has no
	 * descriptors or none matches.
	 */
	static IPropertyDescriptor getProperty(Class<?> aClass, String aPropertyName) throws Exception {
		IPropertyDescriptor aDescriptors[] = Util.getProperties(aClass);
		if (aDescriptors == null) {
			return null;
		}
		int aLength = aDescriptors.length;
		for (int i = 0; i < aLength; ++i)
			if (aDescriptors[i].getName().equals(aPropertyName)) {
				return aDescriptors[i];
			}
		return null;
	}

	/**
	 * Escapes the text and wraps it in a pre block; null becomes an empty string without the
	 * block.
	 */
	static String escape(String aStr, boolean aFlag) {
		if (aStr == null) {
			return "";
		}
		return "<pre>" + Serializer.escape(aStr, aFlag) + "</pre>";
	}
}
